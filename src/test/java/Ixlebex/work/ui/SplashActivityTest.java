package Ixlebex.work.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Ixlebex.work.R;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.format.Formatter;
import android.widget.TextView;

import java.text.NumberFormat;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public final class SplashActivityTest {
    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    @After
    public void normal() {
        StandInServer.setModes();
    }

    /** Launches the splash and runs the main thread until the startup check has answered. */
    private static SplashActivity launch() throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Each pass sleeps 25 ms so the network answer can arrive on its own thread, then idles
        // the main looper so posted callbacks run; 400 passes give the check about 10 seconds
        // before the assertion fails.
        for (int i = 0; i < 400 && !splash.configLoaded; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(splash.configLoaded);
        return splash;
    }

    private static String text(SplashActivity splash, int id) {
        return ((TextView) splash.findViewById(id)).getText().toString();
    }

    @Test
    public void showsServerCountsAndOpensMainOnce() throws Exception {
        SplashActivity splash = launch();
        // The version answer's user count (12873) wins over the statistics' (12650).
        assertEquals(NumberFormat.getIntegerInstance().format(12873), text(splash, R.id.splashActiveUsers));
        // Byte totals are compared through the platform formatter with the same context, so the
        // expected text matches under any locale's units and separators.
        assertEquals(Formatter.formatShortFileSize(splash, 9345876254720L), text(splash, R.id.splashTotalDownload));
        assertEquals(Formatter.formatShortFileSize(splash, 1127428915200L), text(splash, R.id.splashTotalUpload));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Calling the startup continuation a second time must start nothing further, which shows
        // the hand-off to the main screen happens only once.
        splash.continueStartup();
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void maintenanceAndForcedUpdateStayAndSaySo() throws Exception {
        StandInServer.setModes(StandInServer.MAINTENANCE);
        SplashActivity splash = launch();
        assertEquals(splash.getString(R.string.splash_maintenance), text(splash, R.id.splashStatus));
        assertFalse(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());

        // The mode is switched within the same test and a fresh activity is launched, since the
        // first activity stays open in maintenance.
        StandInServer.setModes(StandInServer.FORCE_UPDATE);
        splash = launch();
        assertEquals(splash.getString(R.string.splash_update_required, "1.2"), text(splash, R.id.splashStatus));
        assertFalse(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        // In forced-update mode, tapping the status text is what opens the app's download page as
        // a view intent.
        splash.findViewById(R.id.splashStatus).performClick();
        Intent update = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals("https://vpnservice.example/apps/android", update.getDataString());
    }

    @Test
    public void serverDownStillOpensMain() throws Exception {
        StandInServer.setModes(StandInServer.DOWN);
        SplashActivity splash = launch();
        // When the server cannot be reached, the count fields show a dash instead of a number, yet
        // startup still moves on to the main screen.
        assertEquals("-", text(splash, R.id.splashActiveUsers));
        assertEquals("-", text(splash, R.id.splashTotalDownload));
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
