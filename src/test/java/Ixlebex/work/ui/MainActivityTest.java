/*
 * Drives MainActivity through Robolectric as a user would, with StandInServer answering its
 * network calls. Each test builds the activity, waits for start-up's background work, taps views
 * and checks the bindings, toasts, dialogs and started intents. Background results arrive through
 * the main looper, so waits poll a condition while idling that looper, and timed steps use idleFor
 * on Robolectric's paused clock. The VPN service's static connection state and the clock shadow
 * are reset before each test, and the server modes after it.
 */
package Ixlebex.work.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Ixlebex.work.R;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import dev.dev7.lib.v2ray.services.V2rayVPNService;
import dev.dev7.lib.v2ray.utils.V2rayConstants;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import unnamed.DialogFactory;
import unnamed.IpCheckCallback;
import unnamed.MessageDialog;

/** The main screen's jobs, driven as a user would against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MainActivityTest {
    /**
     * Token of a premium entry on StandInServer; the deep-link test appends it to the subscription
     * path.
     */
    private static final String PREMIUM = "5b3c1d2e-8f4a-4c6b-9d7e-1a2b3c4d5e6f";

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    @Before
    public void clock() {
        // Another test class may have left the shared service state connecting.
        V2rayVPNService.connectionState = V2rayConstants.CONNECTION_STATES.DISCONNECTED;
        // Robolectric's network clock is its own uptime, far from the real clock: the checks below
        // use the server's Date header unless a test brings that clock near on purpose.
        ShadowSystemClock.setNetworkTimeAvailable(false);
        // AUTO_TIME is set to 1 before every test, so each starts from the same automatic-time
        // setting.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME, 1);
    }

    @After
    public void normal() {
        StandInServer.setModes();
    }

    /**
     * Checks before each round and polls at most 300 rounds of 50 ms, about 15 seconds plus idling
     * time. Idling after each sleep delivers results that background threads posted to the main
     * looper. The final assert fails the test if the condition never held.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * setup runs create, start and resume, and a null intent uses the default launch intent.
     * Waiting until loading has cleared and the refresh button is enabled again means both
     * start-up jobs have finished before a test touches the screen.
     */
    private static MainActivity start(Intent intent) throws InterruptedException {
        MainActivity activity = (intent == null ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, intent)).setup().get();
        // Start-up runs the device-time check and an IP check in the background.
        await(() -> !activity.subscriptionLoading && activity.binding.refreshIpButton.isEnabled());
        return activity;
    }

    @Test
    public void buildsWithPlainApplicationAndBindsViews() throws Exception {
        MainActivity activity = start(null);
        // Each binding field must be the very view the layout inflated, and the binding root must
        // be the content view's first child.
        assertSame(activity.binding.connectButton, activity.findViewById(R.id.connectButton));
        assertSame(activity.binding.serviceText, activity.findViewById(R.id.serviceText));
        assertSame(activity.binding.ipText, activity.findViewById(R.id.ipText));
        assertSame(activity.binding.root, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(string(R.string.import_service), text(activity.binding.serviceText));
        assertEquals(string(R.string.status_disconnected), text(activity.binding.statusText));
    }

    @Test
    public void ipCheckShowsAddressCountryAndFlagOrUnknown() throws Exception {
        MainActivity activity = start(null);
        // In normal mode the server reports a loopback address in the Netherlands, the flag is a
        // PictureDrawable and the refresh button is fully opaque.
        assertEquals("127.0.0.1", text(activity.binding.ipText));
        assertEquals("Netherlands", text(activity.binding.countryText));
        assertTrue(activity.binding.countryFlag.getDrawable() instanceof PictureDrawable);
        assertEquals(1f, activity.binding.refreshIpButton.getAlpha(), 0f);
        // The answer of an older check is ignored.
        new IpCheckCallback(activity, activity.ipCheckSequence - 1, false).onResult(null);
        assertEquals("127.0.0.1", text(activity.binding.ipText));

        StandInServer.setModes(StandInServer.DOWN);
        activity.binding.refreshIpButton.performClick();
        // The click disables the button and shows the checking text at once, before any answer.
        // The button comes back only after the failed check returns.
        assertFalse(activity.binding.refreshIpButton.isEnabled());
        assertEquals(string(R.string.checking_ip), text(activity.binding.ipText));
        await(() -> activity.binding.refreshIpButton.isEnabled());
        assertEquals(string(R.string.unknown_value), text(activity.binding.ipText));
        assertEquals(string(R.string.unknown_value), text(activity.binding.countryText));
        // After a failure the flag is no longer a PictureDrawable.
        assertFalse(activity.binding.countryFlag.getDrawable() instanceof PictureDrawable);
    }

    @Test
    public void deviceTimeDialogOnSkewedClockButNotOnSuccess() throws Exception {
        MainActivity fine = start(null);
        // With network time unavailable the server's Date header agrees with the device clock, so
        // no dialog is pending.
        assertNull(fine.pendingDialog);
        // Success schedules the next refresh: the share prompt 800 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertTrue(fine.shareDialog.isShowing());

        // Network time five minutes behind the device clock.
        ShadowSystemClock.setNetworkTimeAvailable(true);
        // Moves uptime by (now − 300,000 − uptime), which leaves uptime equal to now − 300,000 ms,
        // five minutes behind the device clock.
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - 300_000L - SystemClock.uptimeMillis()));
        MainActivity skewed = start(null);
        MessageDialog dialog = skewed.pendingDialog;
        assertTrue(dialog.isShowing());
        // The message gives the skew in whole minutes, here 5, and the secondary button offers
        // another check.
        assertEquals(skewed.getString(R.string.device_time_inaccurate, 5), text(dialog.findViewById(R.id.dialogMessage)));
        assertEquals(string(R.string.check_again), text(dialog.findViewById(R.id.dialogSecondaryButton)));

        // The primary button opens the system date settings. After idling, the dialog is gone and
        // needsRefresh is set so that the screen refreshes on return.
        dialog.findViewById(R.id.dialogPrimaryButton).performClick();
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(skewed).getNextStartedActivity().getAction());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(skewed.pendingDialog);
        assertTrue(skewed.needsRefresh);
    }

    @Test
    public void checkAgainRunsTheTimeCheckUntilTheClockIsRight() throws Exception {
        ShadowSystemClock.setNetworkTimeAvailable(true);
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - 300_000L - SystemClock.uptimeMillis()));
        MainActivity activity = start(null);
        MessageDialog first = activity.pendingDialog;
        // Check again reruns the time check while the clock is still skewed, so pendingDialog
        // becomes a new dialog rather than the first one.
        first.findViewById(R.id.dialogSecondaryButton).performClick();
        await(() -> activity.pendingDialog != null && activity.pendingDialog != first);

        // With network time switched off, the next check compares against the server's Date
        // header, which matches. The dialog clears and a ready toast follows.
        ShadowSystemClock.setNetworkTimeAvailable(false);
        activity.pendingDialog.findViewById(R.id.dialogSecondaryButton).performClick();
        await(() -> !activity.subscriptionLoading);
        assertNull(activity.pendingDialog);
        assertEquals(string(R.string.device_time_ready), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharePromptTwiceADayHalfAnHourApartWhenIdle() throws Exception {
        MainActivity activity = start(null);
        // The prompt's record lives in its own preferences file; the test rewrites last_at and day
        // directly instead of moving the clock.
        SharedPreferences prompts = activity.getSharedPreferences("midas_daily_share_prompt", Context.MODE_PRIVATE);
        // Dismisses a shown share dialog and idles, so that the activity has cleared shareDialog
        // before the next check.
        BooleanSupplier prompted = () -> {
            boolean shown = activity.shareDialog != null;
            if (shown) {
                activity.shareDialog.dismiss();
                shadowOf(Looper.getMainLooper()).idle();
            }
            return shown;
        };
        // Start-up's refresh prompts; again only after 30 minutes, and not a third time that day.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertTrue(prompted.getAsBoolean());
        // Running the refresh right after a prompt shows nothing, because no time has passed since
        // last_at.
        activity.refreshRunnable.run();
        assertFalse(prompted.getAsBoolean());
        for (boolean second : new boolean[] {true, false}) {
            // Each pass moves last_at back 1,800,000 ms, exactly 30 minutes. The first pass allows
            // the day's second prompt; the second pass is refused because two prompts have already
            // been shown.
            prompts.edit().putLong("last_at", prompts.getLong("last_at", 0) - 1_800_000L).commit();
            activity.refreshRunnable.run();
            assertEquals(second, prompted.getAsBoolean());
        }
        // A new day starts the count again, but no prompt while another dialog is up.
        prompts.edit().putInt("day", prompts.getInt("day", 0) - 1).commit();
        // Any pendingDialog, even one never shown, blocks the prompt.
        activity.pendingDialog = DialogFactory.create(activity, R.layout.dialog_message);
        activity.refreshRunnable.run();
        assertFalse(prompted.getAsBoolean());
        activity.pendingDialog = null;
        activity.refreshRunnable.run();
        assertTrue(prompted.getAsBoolean());

        // A load or a connection attempt defers it by 1.2 s.
        prompts.edit().clear().commit();
        // The flag must be cleared before idling, so that the deferred run finds the screen idle
        // and prompts.
        activity.subscriptionLoading = true;
        activity.refreshRunnable.run();
        assertFalse(prompted.getAsBoolean());
        activity.subscriptionLoading = false;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue(prompted.getAsBoolean());
        prompts.edit().clear().commit();
        // The same deferral applies while connecting; DISCONNECTED lets the deferred run prompt.
        activity.onConnectionStateChanged(V2rayConstants.CONNECTION_STATES.CONNECTING);
        activity.refreshRunnable.run();
        assertFalse(prompted.getAsBoolean());
        activity.onConnectionStateChanged(V2rayConstants.CONNECTION_STATES.DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue(prompted.getAsBoolean());
    }

    @Test
    public void connectAsksNotificationPermissionFirstAndStopsWhenRefused() throws Exception {
        MainActivity activity = start(null);
        // The answer helper replays the permission result through receiveResult with code -1,
        // RESULT_OK, echoing the requested names with one result, so the activity's launcher
        // parses it the way Android delivers it.
        ShadowActivity screen = shadowOf(activity);
        // The system's answer to the request, delivered as Android does.
        IntConsumer answer = result -> screen.receiveResult(screen.getNextStartedActivityForResult().intent, -1,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                        screen.getLastRequestedPermission().requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
        // Applying a free config with country DE gives the connect button a server, so the click
        // goes straight to the notification permission request.
        activity.applyServer("trojan://free@de2.aurora.example:443#Germany%20Berlin%201", null, true, "DE");
        activity.binding.connectButton.performClick();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                screen.getLastRequestedPermission().requestedPermissions);
        answer.accept(PackageManager.PERMISSION_DENIED);
        assertEquals(string(R.string.notification_permission_required), ShadowToast.getTextOfLatestToast());
        // A refusal starts neither the VPN consent activity nor any service.
        assertNull(screen.getNextStartedActivityForResult());
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());

        // Tapping again asks again; granting goes on to the VPN consent.
        activity.binding.connectButton.performClick();
        answer.accept(PackageManager.PERMISSION_GRANTED);
        // The next activity started for a result carries the VPN permission launcher's request
        // code, which shows that the flow went on to the consent step.
        assertEquals(activity.vpnPermissionLauncher.requestCode, screen.getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void shareCopiesApkAndOffersItOrReportsFailure() throws Exception {
        MainActivity activity = start(null);
        // Five known bytes act as the package file, and sourceDir points at them so the share
        // copies exactly these bytes.
        byte[] apk = {'P', 'K', 3, 4, 42};
        File source = new File(activity.getFilesDir(), "base.apk");
        Files.write(source.toPath(), apk);
        activity.getApplicationInfo().sourceDir = source.getPath();

        activity.binding.shareButton.performClick();
        MessageDialog dialog = activity.shareDialog;
        assertTrue(dialog.isShowing());
        Button share = dialog.findViewById(R.id.dialogPrimaryButton);
        share.performClick();
        // The primary button is disabled while the copy runs in the background, and shareDialog is
        // cleared once the chooser has started.
        assertFalse(share.isEnabled());
        await(() -> activity.shareDialog == null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // The send intent carries a content URI from the app's file provider, and the copy under
        // the cache's shared directory must equal the source bytes.
        assertEquals(Uri.parse("content://Ixlebex.work.fileprovider/shared/VpnApp.apk"),
                send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertArrayEquals(apk, Files.readAllBytes(new File(activity.getCacheDir(), "shared/VpnApp.apk").toPath()));

        // Pointing sourceDir at a missing file makes the copy fail. The button is re-enabled with
        // its original label, a failure toast appears and the dialog stays open for another try.
        activity.getApplicationInfo().sourceDir = new File(activity.getFilesDir(), "gone.apk").getPath();
        activity.binding.shareButton.performClick();
        Button again = activity.shareDialog.findViewById(R.id.dialogPrimaryButton);
        again.performClick();
        await(again::isEnabled);
        assertEquals(string(R.string.share_app_action), again.getText().toString());
        assertEquals(string(R.string.share_app_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.shareDialog.isShowing());
    }

    @Test
    public void supportPremiumAndLanguageButtonsOpenTheirScreens() throws Exception {
        MainActivity activity = start(null);
        activity.binding.supportButton.performClick();
        assertEquals(SupportActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Both premium buttons open the same services page through a view intent.
        for (View premium : new View[] {activity.binding.premiumButton, activity.binding.freeConnectedPremiumButton}) {
            premium.performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("https://vpn-service.example/services", intent.getDataString());
        }
        activity.binding.languageButton.performClick();
        Intent language = shadowOf(activity).getNextStartedActivity();
        // The language button opens the per-app locale settings for this package.
        assertEquals(Settings.ACTION_APP_LOCALE_SETTINGS, language.getAction());
        assertEquals("package:Ixlebex.work", language.getDataString());
    }

    @Test
    public void deepLinksImportBothFormsAndRefuseMissingToken() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://aurora.example/sub/" + PREMIUM))).setup();
        // An https link carrying a token imports that subscription at creation; a non-null
        // currentConfig shows its first server was applied.
        MainActivity activity = controller.get();
        await(() -> activity.currentConfig != null);
        assertEquals("Germany Frankfurt 1", text(activity.binding.serviceText));
        assertEquals(string(R.string.subscription_loaded), ShadowToast.getTextOfLatestToast());

        // The custom-scheme form, delivered through onNewIntent, imports a second subscription,
        // leaving two saved and its server shown.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ixlebex://subscription/free-2f9b1c70")));
        await(() -> activity.subscriptions.savedAll().size() == 2 && "Germany Berlin 1".equals(text(activity.binding.serviceText)));

        // A link with an empty token fails visibly, through both the service label and a toast.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://aurora.example/sub/")));
        await(() -> string(R.string.subscription_failed).equals(text(activity.binding.serviceText)));
        assertEquals(string(R.string.subscription_failed), ShadowToast.getTextOfLatestToast());
        // A scheme link with no token at all is checked without waiting: the failed label stays
        // and nothing new is saved.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ixlebex://subscription")));
        assertEquals(string(R.string.subscription_failed), text(activity.binding.serviceText));
        assertEquals(2, activity.subscriptions.savedAll().size());
    }

    @Test
    public void restoresActiveServerWithFlagBadgeAndNotice() throws Exception {
        String config = "trojan://secret@ber1.aurora.example:8443#Germany%20Berlin%201";
        // Seeds the stored active server before start-up, so that start-up restores its config,
        // label, free flag and country code.
        RuntimeEnvironment.getApplication().getSharedPreferences("midas_active_server", Context.MODE_PRIVATE).edit()
                .putString("config", config).putString("label", "Berlin").putBoolean("free", true)
                .putString("country_code", "DE").commit();
        MainActivity activity = start(null);
        assertEquals(config, activity.currentConfig);
        assertEquals("Berlin", text(activity.binding.serviceText));
        assertEquals(View.VISIBLE, activity.binding.freeServiceBadge.getVisibility());
        ImageView flag = activity.binding.serviceFlag;
        assertTrue(flag.getDrawable() instanceof PictureDrawable);
        // A three-letter code, a code with a digit and an unassigned two-letter code each fall
        // back to the app logo for the flag.
        for (String bad : new String[] {"DEU", "d1", "zz"}) {
            activity.applyServer(config, "Berlin", false, bad);
            assertEquals(R.drawable.midas_logo, shadowOf(flag.getDrawable()).getCreatedFromResId());
        }
        // The last applyServer passed free as false, so the badge is hidden.
        assertEquals(View.GONE, activity.binding.freeServiceBadge.getVisibility());
        // The free-connected notice shows only while connected to a free server.
        activity.onConnectionStateChanged(V2rayConstants.CONNECTION_STATES.CONNECTED);
        // Connected to a non-free server, no notice is shown.
        assertEquals(View.GONE, activity.binding.freeConnectedNotice.getVisibility());
        activity.applyServer(config, "Berlin", true, "DE");
        activity.onConnectionStateChanged(V2rayConstants.CONNECTION_STATES.CONNECTED);
        assertEquals(View.VISIBLE, activity.binding.freeConnectedNotice.getVisibility());
        activity.onConnectionStateChanged(V2rayConstants.CONNECTION_STATES.DISCONNECTED);
        // After disconnecting, 400 ms of idling is enough for the notice to hide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, activity.binding.freeConnectedNotice.getVisibility());

        // A stored premium server that no saved subscription holds is dropped.
        activity.getSharedPreferences("midas_active_server", Context.MODE_PRIVATE).edit().putBoolean("free", false).commit();
        // The stored free flag is now false, and no saved subscription holds this config. Start-up
        // clears currentConfig, shows the import prompt and removes the stored config.
        MainActivity again = start(null);
        assertNull(again.currentConfig);
        assertEquals(string(R.string.import_service), text(again.binding.serviceText));
        assertFalse(again.getSharedPreferences("midas_active_server", Context.MODE_PRIVATE).contains("config"));
    }
}
