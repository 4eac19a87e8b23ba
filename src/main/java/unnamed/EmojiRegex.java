package unnamed;

import java.util.regex.Pattern;

/**
 * The compiled alternation of every known emoji sequence, used to find emojis in text.
 */
public final class EmojiRegex {
    public final Pattern pattern;

    public EmojiRegex(String regex) {
        this.pattern = Pattern.compile(regex);
    }
}
