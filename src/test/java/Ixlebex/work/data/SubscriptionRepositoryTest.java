/*
 * Tests SubscriptionRepository in two ways. Its static helpers (list parsing, link normalization,
 * the premium-activity rule) get fixed inputs and a fixed clock. Its stored list is kept in
 * Robolectric's application SharedPreferences and read back through savedAll and saved. Only the
 * fetch and import test talks to StandInServer; the others run offline. The storage tests include
 * the one-time move of older single-entry keys into the list.
 */
package Ixlebex.work.data;

import static Ixlebex.work.data.SubscriptionRepository.normalizeMidasUrl;
import static Ixlebex.work.data.SubscriptionRepository.parse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SubscriptionRepositoryTest {
    /**
     * MAY_10 is, in epoch milliseconds, midnight UTC of the day the expiry strings below name.
     * HOUR lets active() place the clock a whole number of hours after it.
     */
    static final long MAY_10 = 1715299200000L, HOUR = 3600000L; // 2024-05-10T00:00:00Z

    /**
     * Builds one entry whose url is also its third constructor argument, with one vless config and
     * a matching ConfigInfo. Only the usage figures and the expiry vary between tests.
     */
    static SubscriptionRepository.Subscription entry(String url, long used, long total, long remaining, String expires) {
        return new SubscriptionRepository.Subscription(url, "P", url, Collections.singletonList("vless://u@h:1"),
                Collections.singletonList(new SubscriptionRepository.ConfigInfo("1", "", "", "", "", "vless://u@h:1")),
                new SubscriptionRepository.Usage(used, total, remaining, expires, ""));
    }

    /**
     * Evaluates the premium rule at MAY_10 plus the given hours, so 23 is the last hour of that
     * day and 24 is the next midnight.
     */
    static boolean active(String expires, long used, long total, long remaining, long hours) {
        return SubscriptionRepository.isActivePremiumService(entry("a", used, total, remaining, expires), MAY_10 + hours * HOUR);
    }

    @Test
    public void parseReadsPlainAndBase64Lists() {
        // A leading space and CRLF endings are tolerated, and the junk line is dropped; the two
        // config lines survive in order.
        assertEquals(Arrays.asList("vless://a", "ss://b"), parse(" vless://a\r\njunk\nss://b\n"));
        // Flag 0 is Base64.DEFAULT, so parse must recognise the encoded blob, decode it and split
        // it like a plain list.
        assertEquals(Arrays.asList("trojan://c", "vmess://d"), parse(Base64.encodeToString("trojan://c\nvmess://d".getBytes(), 0)));
        assertTrue(parse("%%% not a list").isEmpty());
    }

    @Test
    public void normalizeMidasUrlKeepsOnlyTokenLinksOfTheHost() throws Exception {
        // A bare path, a host with no scheme but with a query and fragment, and an upper-case host
        // with a port all reduce to the same canonical https link.
        for (String link : new String[] {"/sub/abc", " aurora.example/sub/abc?x=1#f ", "https://AURORA.example:8443/sub/abc"}) {
            assertEquals("https://aurora.example/sub/abc", normalizeMidasUrl(link));
        }
        // Null, plain http, another host, an empty token, a token containing a slash and a path
        // without the sub segment each give null. Passing the link as the assertion message names
        // the input that failed.
        for (String link : new String[] {null, "http://aurora.example/sub/abc", "https://service.example/sub/abc",
                "https://aurora.example/sub/", "https://aurora.example/sub/a/b", "https://aurora.example/abc"}) {
            assertNull(link, normalizeMidasUrl(link));
        }
    }

    @Test
    public void linksWithoutSupportedConfigsFailAndSaveNothing() throws Exception {
        // The server is started here rather than in a @BeforeClass, since only this test in the
        // class needs it.
        StandInServer.start();
        SubscriptionRepository repository = new SubscriptionRepository(RuntimeEnvironment.getApplication());
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        SubscriptionRepository.Callback callback = new SubscriptionRepository.Callback() {
            @Override public void onSuccess(SubscriptionRepository.Subscription subscription) { results.add(String.valueOf(subscription)); }
            @Override public void onError(Exception error) { results.add(error); }
        };
        // This token is one whose links fail in fetchFrom with an IOException, delivered through
        // onError.
        repository.fetchFrom("https://aurora.example/sub/7d0c4b1a-empty", callback);
        assertTrue(results.poll(10, TimeUnit.SECONDS) instanceof IOException);
        // The import falls back from the metadata to the plain list, which is empty too.
        repository.importFrom("https://aurora.example/sub/7d0c4b1a-empty", callback);
        assertTrue(results.poll(10, TimeUnit.SECONDS) instanceof IOException);
        // Neither failure may leave anything in storage.
        assertTrue(repository.savedAll().isEmpty());
    }

    @Test
    public void activePremiumNeedsServersTrafficAndTime() {
        // A date-only expiry lasts through the whole day: 23 hours after midnight is still active,
        // 24 hours is not.
        assertTrue(active("2024-05-10", -1, -1, -1, 23));
        assertFalse(active("2024-05-10", -1, -1, -1, 24));
        // The +02:00 offset puts the noon expiry at 10:00 UTC, so 11:00 UTC is already past. The
        // offset-free form of the same time is still active at 11:00 UTC.
        assertFalse(active("2024-05-10T12:00:00+02:00", -1, -1, -1, 11));
        assertTrue(active("2024-05-10 12:00:00", -1, -1, -1, 11));
        // An unparsable expiry does not end the service on its own, and 5 of 10 bytes used still
        // leaves traffic.
        assertTrue(active("soon", 5, 10, -1, 0));
        // Used equal to total, or a reported remaining of zero, counts as out of traffic even with
        // an empty expiry.
        assertFalse(active("", 10, 10, -1, 0));
        assertFalse(active("", 1, 10, 0, 0));
        // An entry with no configs and unknown usage is inactive even at time zero.
        assertFalse(SubscriptionRepository.isActivePremiumService(new SubscriptionRepository.Subscription("e", "P", "e",
                Collections.emptyList(), Collections.emptyList(), SubscriptionRepository.Usage.unknown()), 0));
    }

    @Test
    public void replaceTakesTheEarliestPlaceOfOldOrNewUrl() {
        // The three saves with an empty old URL build a, b, c. Replacing b with a new c puts it at
        // index 1, the earlier of b's and c's places, and leaves no other b or c. Replacing the
        // absent x appends d. The result is a, c (usedBytes 1), d.
        SubscriptionRepository repository = new SubscriptionRepository(RuntimeEnvironment.getApplication());
        for (String url : new String[] {"a", "b", "c"}) {
            repository.replace("", entry(url, -1, -1, -1, ""));
        }
        repository.replace("b", entry("c", 1, 2, 1, ""));
        repository.replace("x", entry("d", -1, -1, -1, ""));
        List<SubscriptionRepository.Subscription> saved = repository.savedAll();
        assertEquals(3, saved.size());
        assertEquals("a", saved.get(0).url);
        assertEquals(1, saved.get(1).usage.usedBytes);
        assertEquals("d", saved.get(2).url);
    }

    @Test
    public void oldKeysMigrateOnceIntoTheList() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("midas_subscription", Context.MODE_PRIVATE);
        // The list key holds an entry with only a url, while the older single keys hold a link and
        // three lines, one of which is not a config. The test expects the migration to go through
        // in spite of that list entry.
        prefs.edit().putString("subscriptions_json", "[{\"url\":\"broken\"}]").putString("url", "https://aurora.example/sub/old")
                .putString("configs", "vless://a@h:1#One\nnot a config\nvless://b@h:1#Two").commit();
        SubscriptionRepository.Subscription migrated = new SubscriptionRepository(context).saved();
        assertEquals("https://aurora.example/sub/old", migrated.url);
        // The name is the first config's fragment plus a count of the other configs; the
        // non-config line is not counted, giving One +1 and two configs.
        assertEquals("One +1", migrated.name);
        assertEquals(2, migrated.configs.size());
        // Both old keys are removed once migrated, so a second repository finds one entry and does
        // not add it again.
        assertFalse(prefs.contains("configs") || prefs.contains("url"));
        assertEquals(1, new SubscriptionRepository(context).savedAll().size());
    }
}
