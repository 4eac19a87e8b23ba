/*
 * Exercises ServiceCountryRepository's two asynchronous calls against StandInServer: listing the
 * countries a subscription can move to, and moving it. It also covers the static parser of a
 * transfer answer. One Answer object implements both callback interfaces, so each helper blocks on
 * a single future and returns either the result or the exception, which the test then casts to the
 * type it expects. The server's modes are reset after every test.
 */
package Ixlebex.work.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ServiceCountryRepositoryTest {
    static final String PREMIUM = "https://aurora.example/sub/5b3c1d2e-8f4a-4c6b-9d7e-1a2b3c4d5e6f";

    /** Takes whichever answer a repository gives. */
    static final class Answer extends CompletableFuture<Object> implements ServiceCountryRepository.OptionsCallback,
            ServiceCountryRepository.TransferCallback {
        @Override public void onSuccess(List<ServiceCountryRepository.Country> countries) { complete(countries); }
        @Override public void onSuccess(ServiceCountryRepository.TransferResult result) { complete(result); }
        @Override public void onError(Exception error) { complete(error); }
        /**
         * The 20-second bound turns a callback that never arrives into a TimeoutException.
         */
        Object await() throws Exception { return get(20, TimeUnit.SECONDS); }
    }

    @BeforeClass public static void server() throws Exception { StandInServer.start(); }
    @After public void normal() { StandInServer.setModes(); }

    static Object options() throws Exception {
        Answer answer = new Answer();
        new ServiceCountryRepository().options(PREMIUM, answer);
        return answer.await();
    }

    static Object transfer(String code, String serverId) throws Exception {
        Answer answer = new Answer();
        // The server's id doubles as its display name, and the country's code, name and third
        // field all reuse the code string. The same Server object is passed both inside the
        // country's one-element list and as the chosen server.
        ServiceCountryRepository.Server server = new ServiceCountryRepository.Server(serverId, serverId);
        new ServiceCountryRepository().transfer(PREMIUM, new ServiceCountryRepository.Country(code, code, code,
                Collections.singletonList(server)), server, answer);
        return answer.await();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void optionsKeepAvailableCountriesWithServers() throws Exception {
        // Normal mode yields exactly two countries, checked by position, so this test depends on
        // the order the repository returns them in.
        List<ServiceCountryRepository.Country> countries = (List<ServiceCountryRepository.Country>) options();
        assertEquals(2, countries.size());
        assertEquals("fi", countries.get(0).code);
        assertEquals("Helsinki 1", countries.get(0).servers.get(0).name);
        assertEquals("jp", countries.get(1).code);
        StandInServer.setModes(StandInServer.NO_TRANSFER_OPTIONS);
        // With no options the repository reports its own exception type through onError rather
        // than an empty list.
        assertTrue(options() instanceof ServiceCountryRepository.NoTransferOptionsException);
        StandInServer.setModes(StandInServer.DOWN);
        assertEquals("HTTP 503", ((Exception) options()).getMessage());
    }

    @Test
    public void transferResultAndRecovery() throws Exception {
        // The parser takes the old token and the JSON answer. The expected link is built from
        // new_uuid (n1), not from subscription.uuid (x). The country code JP comes back lowercased
        // as jp, and the same link appears on both the result and its subscription.
        ServiceCountryRepository.TransferResult parsed = ServiceCountryRepository.parseTransferResponse("old", new JSONObject(
                "{'new_uuid':'n1','subscription':{'uuid':'x'},'configs':[{'uri':'vless://u@h:1','country_code':'JP'}]}"));
        assertEquals("https://aurora.example/sub/n1", parsed.subscriptionUrl);
        assertEquals(parsed.subscriptionUrl, parsed.subscription.url);
        assertEquals("jp", parsed.subscription.configInfo.get(0).countryCode);
        // A live transfer returns a fresh token, so the link is checked against whatever newUuid
        // came back instead of a fixed value.
        ServiceCountryRepository.TransferResult moved = (ServiceCountryRepository.TransferResult) transfer("jp", "jp-tyo-1");
        assertEquals("https://aurora.example/sub/" + moved.newUuid, moved.subscriptionUrl);
        assertEquals("jp", moved.subscription.configInfo.get(0).countryCode);
        // A refused transfer is not confirmed by the recovery polls, so its own error is reported.
        assertEquals("This country or server is not available for transfer", ((Exception) transfer("gb", "gb-lon-1")).getMessage());
    }
}
