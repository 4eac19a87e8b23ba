package unnamed;

import java.util.Arrays;
import java.util.List;

/**
 * The emoji that the app knows, in the eight categories that it reads. Skin tone variants follow
 * their base emoji; joined sequences (U+200D) and presentation selectors (U+FE0F) are written as
 * escapes.
 */
public final class EmojiCatalog {
    private static final String[] TONES = {"🏻", "🏼", "🏽", "🏾", "🏿"};

    private final Category[] categories = {
            // Smileys and people
            new Category(new EmojiEntry("😀"), new EmojiEntry("😂"), new EmojiEntry("😍"), new EmojiEntry("🙂"),
                    toned("👍"), toned("👋"), toned("👨"), new EmojiEntry("👨\u200D💻")),
            // Animals and nature
            new Category(new EmojiEntry("🐶"), new EmojiEntry("🐱"), new EmojiEntry("🌲"), new EmojiEntry("🌸")),
            // Food and drink
            new Category(new EmojiEntry("🍎"), new EmojiEntry("🍕"), new EmojiEntry("🍔"), new EmojiEntry("☕")),
            // Activities
            new Category(new EmojiEntry("⚽"), new EmojiEntry("🏀"), new EmojiEntry("🎮"), toned("🏃")),
            // Travel and places
            new Category(new EmojiEntry("🚗"), new EmojiEntry("✈\uFE0F"), new EmojiEntry("🏠"), new EmojiEntry("🌍")),
            // Objects
            new Category(new EmojiEntry("📱"), new EmojiEntry("💻"), new EmojiEntry("💡"), new EmojiEntry("🔒")),
            // Symbols
            new Category(new EmojiEntry("❤\uFE0F"), new EmojiEntry("✅"), new EmojiEntry("⭐"), new EmojiEntry("❌")),
            // Flags
            new Category(new EmojiEntry("🏳\uFE0F"), new EmojiEntry("🏳\uFE0F\u200D🌈"), new EmojiEntry("🇺🇸"), new EmojiEntry("🇩🇪")),
    };

    public Category[] getCategories() {
        return categories;
    }

    private static EmojiEntry toned(String unicode) {
        String[] variants = new String[TONES.length];
        for (int i = 0; i < TONES.length; i++) {
            variants[i] = unicode + TONES[i];
        }
        return new EmojiEntry(unicode, variants);
    }

    /** One category of the catalog: its emojis in display order. */
    public static final class Category {
        private final List<EmojiEntry> emojis;

        Category(EmojiEntry... emojis) {
            this.emojis = Arrays.asList(emojis);
        }

        public List<EmojiEntry> getEmojis() {
            return emojis;
        }
    }
}
