/*
 * Checks FreeServiceRepository against StandInServer. Each fetch sets the server's modes, runs the
 * asynchronous fetch and turns either callback into one future value, so a test can assert on a
 * config or on an exception. The server starts once for the class, and its modes are reset after
 * each test so that a failure mode does not carry over.
 */
package Ixlebex.work.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FreeServiceRepositoryTest {
    @BeforeClass public static void server() throws Exception { StandInServer.start(); }
    @After public void normal() { StandInServer.setModes(); }

    /**
     * Passing no modes gives the server's normal answer. The future keeps only the first
     * completion, so the cast in the test states which callback is expected; a ClassCastException
     * there means the other one ran. The 20-second get turns a callback that never fires into a
     * TimeoutException instead of a hung test.
     */
    static Object fetch(String... modes) throws Exception {
        StandInServer.setModes(modes);
        CompletableFuture<Object> answer = new CompletableFuture<>();
        new FreeServiceRepository().fetch(new FreeServiceRepository.Callback() {
            @Override public void onSuccess(FreeServiceRepository.FreeServiceConfig config) { answer.complete(config); }
            @Override public void onError(Exception error) { answer.complete(error); }
        });
        return answer.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void enabledServiceNeedsAnHttpsSubscription() throws Exception {
        FreeServiceRepository.FreeServiceConfig config = (FreeServiceRepository.FreeServiceConfig) fetch();
        assertTrue(config.enabled);
        assertEquals("https://aurora.example/sub/free-2f9b1c70", config.subscriptionUrl);
        // An http link is refused through onError with an IllegalArgumentException, not returned
        // as a config.
        assertEquals("Free subscription URL must use HTTPS",
                ((IllegalArgumentException) fetch(StandInServer.FREE_HTTP)).getMessage());
        // A disabled service may send no URL at all.
        config = (FreeServiceRepository.FreeServiceConfig) fetch(StandInServer.FREE_DISABLED);
        assertFalse(config.enabled);
        assertEquals("", config.subscriptionUrl);
        // A server failure arrives as an IllegalStateException whose message carries the status
        // code.
        assertEquals("HTTP 503", ((IllegalStateException) fetch(StandInServer.DOWN)).getMessage());
    }
}
