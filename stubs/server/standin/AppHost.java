package standin;

import static org.robolectric.Shadows.shadowOf;

import Ixlebex.work.R;
import Ixlebex.work.ui.SplashActivity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The start command's host (not part of the app): starts the stand-in server, launches the
 * launcher activity under Robolectric and does what the system would do for it: starts the
 * activity the splash asks for, hands it the optional subscription link a user opened
 * (-Dstandin.link), runs its main thread, then prints the main screen and saves a PNG of it
 * (-Dstandin.screenshot). Robolectric renders real pixels where its native graphics exist
 * (Linux x86_64, macOS); elsewhere the PNG is the legacy graphics' plain canvas.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w360dp-h760dp-xhdpi")
public class AppHost {
    public static void main(String[] args) throws Exception {
        String arch = System.getProperty("os.arch");
        boolean nativeGraphics = System.getProperty("os.name").startsWith("Mac")
                || arch.equals("amd64") || arch.equals("x86_64");
        Result result = new JUnitCore().run(nativeGraphics ? NativeGraphics.class : AppHost.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The same run with Robolectric's native graphics. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class NativeGraphics extends AppHost {
    }

    @Test
    public void run() throws Exception {
        StandInServer.start();
        // A phone with automatic time on and no network time fix yet, so the app's time check asks
        // the time server (the stand-in's Date header).
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME, 1);
        ShadowSystemClock.setNetworkTimeAvailable(false);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = waitFor(() -> shadowOf(splash.get()).peekNextStartedActivity() != null, 30_000)
                ? shadowOf(splash.get()).getNextStartedActivity() : null;
        System.out.println("Splash: " + text(splash.get(), R.id.splashStatus) + " | active users "
                + text(splash.get(), R.id.splashActiveUsers) + ", downloaded " + text(splash.get(), R.id.splashTotalDownload)
                + ", uploaded " + text(splash.get(), R.id.splashTotalUpload));
        if (next == null) {
            save(splash.get());
            return;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        ActivityController<? extends Activity> main = Robolectric.buildActivity(type, next).setup();
        String link = System.getProperty("standin.link", "");
        if (!link.isEmpty()) {
            main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        }
        Activity screen = main.get();
        // The screen is ready once the IP check and any import have answered.
        waitFor(() -> !text(screen, R.id.ipText).equals(screen.getString(R.string.checking_ip))
                && !text(screen, R.id.serviceText).equals(screen.getString(R.string.status_connecting)), 30_000);
        System.out.println("Server:  " + text(screen, R.id.serviceText));
        System.out.println("Status:  " + text(screen, R.id.statusText) + " (" + text(screen, R.id.statusHint) + ")");
        System.out.println("IP:      " + text(screen, R.id.ipText));
        System.out.println("Country: " + text(screen, R.id.countryText));
        save(screen);
    }

    private static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    private static String text(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    private static void save(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("standin.screenshot", "target/main-screen.png"));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
