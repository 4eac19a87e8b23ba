/*
 * Gathers every emoji of the catalog's eight categories together with its variants, sorts them
 * with SelectorComparator, and joins them, quoted, into one alternation for EmojiRegex. It then
 * checks that scanning a text that holds them all yields each emoji once and in catalog order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public final class EmojiCatalogTest {
    /**
     * Built as MidasApplication builds it, from the first eight categories: every emoji of the
     * catalog, flags included, is found whole, a longer one before its prefix.
     */
    @Test
    public void patternFindsEveryEmojiWhole() {
        List<String> unicodes = new ArrayList<>();
        EmojiCatalog.Category[] categories = new EmojiCatalog().getCategories();
        assertEquals(8, categories.length);
        for (int categoryIndex = 0; categoryIndex < 8; categoryIndex++) {
            for (EmojiEntry emoji : categories[categoryIndex].getEmojis()) {
                unicodes.add(emoji.unicode);
                for (EmojiEntry variant : emoji.variants) {
                    unicodes.add(variant.unicode);
                }
            }
        }
        List<String> sorted = new ArrayList<>(unicodes);
        Collections.sort(sorted, new SelectorComparator(new SelectorFunction(3)));
        StringBuilder regex = new StringBuilder();
        for (String unicode : sorted) {
            regex.append(Pattern.quote(unicode)).append('|');
        }
        regex.deleteCharAt(regex.length() - 1);
        // Each emoji sits between plain letters and spaces, as in "a X b Y c", so a match that
        // took only a prefix or ran into a neighbour would make found differ from unicodes.
        Matcher matcher = new EmojiRegex(regex.toString()).pattern.matcher("a " + String.join(" b ", unicodes) + " c");
        List<String> found = new ArrayList<>();
        while (matcher.find()) {
            found.add(matcher.group());
        }
        assertEquals(unicodes, found);
        // Flag emoji, both those built with a variation selector and joiner and those made of two
        // regional letters, must be among the tested ones.
        assertTrue(unicodes.containsAll(Arrays.asList("🏳\uFE0F", "🏳\uFE0F\u200D🌈", "🇺🇸", "🇩🇪")));
    }
}
