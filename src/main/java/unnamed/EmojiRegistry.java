package unnamed;

import java.util.LinkedHashMap;

/**
 * The shared emoji lookup data that the application builds at start: the catalog and its categories,
 * every emoji and variant by sequence, and the pattern that finds them in text. Written and read
 * under {@link #lockHolder}'s lock.
 */
public final class EmojiRegistry {
    public static final LinkedHashMap<String, EmojiEntry> emojiMap = new LinkedHashMap<>();
    public static final LockHolder lockHolder = new LockHolder();
    public static EmojiCatalog.Category[] categories;
    public static EmojiCatalog provider;
    public static EmojiRegex emojiPattern;

    private EmojiRegistry() {
    }
}
