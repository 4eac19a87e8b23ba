package Ixlebex.work.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

public class FreeServiceRepositoryTest {
    @BeforeClass public static void server() throws Exception { StandInServer.start(); }

    @Test
    public void enabledServiceNeedsAnHttpsSubscription() throws Exception {
        ServiceCountryRepositoryTest.Answer answer = new ServiceCountryRepositoryTest.Answer();
        new FreeServiceRepository().fetch(answer);
        FreeServiceRepository.FreeServiceConfig config = (FreeServiceRepository.FreeServiceConfig) answer.await();
        assertTrue(config.enabled);
        assertEquals("https://aurora.example/sub/free-2f9b1c70", config.subscriptionUrl);
    }
}
