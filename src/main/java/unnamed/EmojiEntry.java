package unnamed;

import java.util.Arrays;
import java.util.List;

/**
 * One emoji: its character sequence and the variants of it (skin tones and the like), each of which
 * is an emoji of its own without further variants.
 */
public final class EmojiEntry {
    public final String unicode;
    public final List<EmojiEntry> variants;

    public EmojiEntry(String unicode, String... variants) {
        this.unicode = unicode;
        EmojiEntry[] entries = new EmojiEntry[variants.length];
        for (int i = 0; i < variants.length; i++) {
            entries[i] = new EmojiEntry(variants[i]);
        }
        this.variants = Arrays.asList(entries);
    }
}
