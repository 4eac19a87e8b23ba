package unnamed;

public abstract class TextUtil extends TextUtilBase {
    /**
     * Returns the index of the first '.' at or after startIndex, or -1. Strings use indexOf. Other
     * sequences are scanned one char at a time, with a negative start treated as 0.
     */
    public static final int indexOfDot(CharSequence text, int startIndex) {
        if (!(text instanceof String)) {
            int length = text.length();
            if (startIndex < 0) {
                startIndex = 0;
            }
            byte step = 1;
            int textLength = text.length();
            if (length > textLength) {
                length = textLength;
            }
            // The scan stops at intRange.last, and a start beyond it returns -1 without reading.
            // Example: for "a.b" as a StringBuilder, start 0 gives 1 and start 2 gives -1.
            IndexRange intRange = new IndexRange(startIndex, length, 1);
            boolean isString = text instanceof String;
            int last = intRange.last;
            if (isString) {
                if (startIndex <= last) {
                    while (true) {
                        if (".".regionMatches(0, (String) text, startIndex, 1)) {
                            break;
                        } else if (startIndex == last) {
                            startIndex = -1;
                            break;
                        } else {
                            startIndex += step;
                        }
                    }
                    return startIndex;
                }
                return -1;
            } else if (startIndex <= last) {
                while (true) {
                    if (startIndex >= 0 && startIndex <= text.length() - step && ".".charAt(0) == text.charAt(startIndex)) {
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
