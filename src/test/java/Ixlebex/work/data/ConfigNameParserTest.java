/*
 * Checks ConfigNameParser's naming and country-code inference under Robolectric, which supplies
 * android.util.Base64 and a plain Application. One test covers display names, one the order in
 * which country sources win, and one how parse treats premium and free lists.
 */
package Ixlebex.work.data;

import static Ixlebex.work.data.ConfigNameParser.displayName;
import static Ixlebex.work.data.ConfigNameParser.freeDisplayName;
import static Ixlebex.work.data.ConfigNameParser.inferFreeCountryCode;
import static org.junit.Assert.assertEquals;

import android.util.Base64;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConfigNameParserTest {

    @Test
    public void namesFromFragmentVmessHostAndFreeLabels() {
        assertEquals("My Server", displayName("vless://u@h.example:443#My%20Server"));
        assertEquals("Tokyo", displayName("vmess://" + Base64.encodeToString("{\"ps\":\"Tokyo\"}".getBytes(), 0)));
        assertEquals("TROJAN · host.example", displayName("trojan://p@host.example:443#"));
        // The index is zero-based but printed one-based in three digits, so 0 gives 001. An empty
        // name falls back to the country code, and "de" becomes Germany.
        assertEquals("Germany Vless 001", freeDisplayName("vless", "", "de", 0));
        // An unrecognised code such as "xx" keeps the given name.
        assertEquals("Narnia Trojan 002", freeDisplayName("trojan", "Narnia", "xx", 1));
        // An empty code gives Global even when a name is supplied.
        assertEquals("Global SS 005", freeDisplayName("ss", "Côte d'Ivoire", "", 4));
    }

    @Test
    public void freeCountryInferenceOrder() {
        String plain = "vless://u@h:443";
        // A recognised last argument wins over all others. In the next case "zz" is not
        // recognised, so "Japan" decides.
        assertEquals("us", inferFreeCountryCode(plain + "#Germany", "[fr]", "Japan", "US"));
        assertEquals("jp", inferFreeCountryCode(plain + "#Germany", "[fr]", "Japan", "zz"));
        assertEquals("fr", inferFreeCountryCode(plain + "#[nl]", "[fr] [zz]", "", ""));
        assertEquals("de", inferFreeCountryCode(plain + "#%F0%9F%87%A9%F0%9F%87%AA", "Server US", "", ""));
        assertEquals("fr", inferFreeCountryCode(plain, "Germany FR", "", ""));
        // A country named in the text beats the host's top-level domain.
        assertEquals("de", inferFreeCountryCode("vless://u@h.nl:443", "Germany server", "", ""));
        // Only the last host label counts, so this host gives nl, not fr.
        assertEquals("nl", inferFreeCountryCode("vless://u@a.fr.example.nl:443", "x", "", ""));
        // "DE" glued inside "FooDE" is not matched, and ".zz" is unknown, so the result is empty.
        assertEquals("", inferFreeCountryCode("vless://u@h.zz:443", "FooDE", "", ""));
    }

    @Test
    public void parseKeepsPremiumNamesAndRenamesFree() {
        List<String> configs = Arrays.asList("vless://u@h:443#%F0%9F%87%AF%F0%9F%87%B5%20Tokyo", "ss://x@h.example:1");
        SubscriptionRepository.Subscription subscription = new SubscriptionRepository.Subscription("S", "P", "u", configs,
                Collections.singletonList(new SubscriptionRepository.ConfigInfo("1", "Berlin 1", "Germany", "de", "fi", configs.get(0))),
                SubscriptionRepository.Usage.unknown());
        List<ServerConfig> premium = ConfigNameParser.parse(subscription, true);
        // The premium parse takes the name and code from the matching ConfigInfo, so the code is
        // fi, not de.
        assertEquals("Berlin 1", premium.get(0).name);
        assertEquals("fi", premium.get(0).countryCode);
        List<ServerConfig> free = ConfigNameParser.parse(configs, false);
        assertEquals("Japan Vless 001", free.get(0).name);
        // Free names are numbered by list position, so the second entry is 002.
        assertEquals("Global SS 002", free.get(1).name);
        assertEquals("jp", ConfigNameParser.parse(configs, true).get(0).countryCode);
    }
}
