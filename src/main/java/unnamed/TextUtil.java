/*
 * Finds the first '.' at or after startIndex. A String uses indexOf directly, while any other
 * CharSequence is scanned one char at a time up to the range's last index, with a negative start
 * clamped to 0. The result is -1 when no dot is found.
 */
package unnamed;

public abstract class TextUtil extends TextUtilBase {
    public static final int indexOfDot(CharSequence text, int startIndex) {
        if (!(text instanceof String)) {
            int length = text.length();
            if (startIndex < 0) {
                startIndex = 0;
            }
            byte step = 1;
            IndexRange intRange = new IndexRange(startIndex, length, 1);
            int last = intRange.last;
            if (startIndex <= last) {
                while (true) {
                    if (startIndex >= 0 && startIndex <= text.length() - step && text.charAt(startIndex) == '.') {
                        break;
                    } else if (startIndex == last) {
                        startIndex = -1;
                        break;
                    } else {
                        startIndex += step;
                    }
                }
                return startIndex;
            } else {
                return -1;
            }
        }
        return ((String) text).indexOf(".", startIndex);
    }
}
