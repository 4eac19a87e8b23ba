package Ixlebex.work;

import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@Config(application = MidasApplication.class)
@LazyApplication(LazyLoad.ON)
public final class MidasApplicationTest {
    /** The test build carries a foreign certificate, so starting the app must stop at the check. */
    @Test
    public void startRefusesForeignCertificate() {
        assertThrows(SecurityException.class, RuntimeEnvironment::getApplication);
    }
}
