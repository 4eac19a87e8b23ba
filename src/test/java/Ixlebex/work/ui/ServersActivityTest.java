/*
 * Tests ServersActivity against StandInServer in its free and premium modes. Free mode lists
 * servers from the free service; premium mode shows each saved subscription as a header row
 * followed by its server rows, with picking, removal and a country-transfer dialog. Helpers save
 * subscriptions by fetching their metadata into the repository, open the activity and wait for
 * rows, and read texts from rows and dialogs. The pick test also runs MainActivity to follow the
 * chosen server back into the connect flow.
 */
package Ixlebex.work.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Ixlebex.work.R;
import Ixlebex.work.data.SubscriptionRepository;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dev.dev7.lib.v2ray.services.V2rayVPNService;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ServersActivityTest {
    /**
     * Tokens of two entries on StandInServer; in the premium list the second shows as inactive.
     */
    static final String PREMIUM = "https://aurora.example/sub/5b3c1d2e-8f4a-4c6b-9d7e-1a2b3c4d5e6f";
    static final String BASIC = "https://aurora.example/sub/0e8d7c6b-5a49-4382-9170-fedcba987654";

    @BeforeClass public static void server() throws Exception { StandInServer.start(); }
    @After public void normal() { StandInServer.setModes(); }

    /** Idles the main looper until done holds, for six seconds at most; SupportActivityTest uses it too. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each sleep, so a condition that already holds costs no
        // wait.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Each link's metadata is fetched on the test thread and saved with an empty old URL, one
     * entry per argument in argument order.
     */
    static SubscriptionRepository save(String... urls) throws Exception {
        SubscriptionRepository repository = new SubscriptionRepository(RuntimeEnvironment.getApplication());
        for (String url : urls) {
            repository.replace("", SubscriptionRepository.fetchMetadata(url));
        }
        return repository;
    }

    static ViewGroup open(Intent intent) throws InterruptedException {
        // The activity is built and set up, but only its list view is kept; the wait ensures the
        // asynchronous load has added rows.
        ViewGroup list = Robolectric.buildActivity(ServersActivity.class, intent).setup().get().findViewById(R.id.serversList);
        await(() -> list.getChildCount() > 0);
        return list;
    }

    static ViewGroup open(String mode) throws InterruptedException {
        // The server_mode extra selects the list; these tests use free and premium.
        return open(new Intent(RuntimeEnvironment.getApplication(), ServersActivity.class).putExtra("server_mode", mode));
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static Dialog openTransfer(ViewGroup list) {
        // Clicks the transfer button on the first row, the first subscription's header, and
        // returns the dialog that opened.
        list.getChildAt(0).findViewById(R.id.subscriptionTransferButton).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void freeListNamesServersByCountry() throws Exception {
        ViewGroup list = open("free");
        // Normal mode gives three free servers, named by country, protocol and a three-digit
        // position, so the third ends in 003.
        assertEquals(3, list.getChildCount());
        assertEquals("Germany Trojan 001", text(list.getChildAt(0), R.id.serverName));
        assertEquals("Germany · TROJAN", text(list.getChildAt(0), R.id.serverCountry));
        assertEquals("United States SS 003", text(list.getChildAt(2), R.id.serverName));

        // With the free service disabled the wait is on the status text, because no row will ever
        // appear.
        StandInServer.setModes(StandInServer.FREE_DISABLED);
        ServersActivity disabled = Robolectric.buildActivity(ServersActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), ServersActivity.class).putExtra("server_mode", "free")).setup().get();
        await(() -> text(disabled.getWindow().getDecorView(), R.id.serversStatus).equals("No free server is available right now."));
        assertEquals(0, ((ViewGroup) disabled.findViewById(R.id.serversList)).getChildCount());
    }

    @Test
    public void premiumListShowsServicesUsageAndInactive() throws Exception {
        save(PREMIUM, BASIC);
        ViewGroup list = open("premium");
        // Six rows in all, with the Premium header first and the Basic header at index 4. Usage
        // text ends with the used amount and an expiry line, and only Basic shows its inactive
        // marker.
        assertEquals(6, list.getChildCount());
        assertEquals("Aurora Premium", text(list.getChildAt(0), R.id.subscriptionName));
        assertTrue(text(list.getChildAt(0), R.id.subscriptionUsage).endsWith("used\nExpires 2030-12-31T23:59:59Z"));
        assertFalse(list.getChildAt(0).findViewById(R.id.subscriptionInactive).isShown());
        assertEquals("Aurora Basic", text(list.getChildAt(4), R.id.subscriptionName));
        assertTrue(list.getChildAt(4).findViewById(R.id.subscriptionInactive).isShown());
    }

    @Test
    public void pickReturnsToMainScreenAndConnectsThere() throws Exception {
        // With notifications granted up front and no server chosen, the connect click asks for the
        // server list instead of a permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.connectButton).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // The main screen's own request intent opens the list, and clicking the first row sets the
        // list activity's result.
        View first = open(request).getChildAt(0);
        first.performClick();
        ShadowActivity servers = shadowOf((ServersActivity) first.getContext());
        // Robolectric does not pass results between activities by itself, so the list's result
        // code and intent are delivered to the main screen by hand.
        shadowOf(main).receiveResult(request, servers.getResultCode(), servers.getResultIntent());
        assertTrue(main.currentConfig.startsWith("trojan://") && main.isFree);
        assertEquals("de", main.countryCode);
        assertEquals("Germany Trojan 001", main.binding.serviceText.getText().toString());
        // Choosing a server goes straight on to the VPN consent; approving it with RESULT_OK makes
        // the main screen start the VPN service.
        Intent consent = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
        Intent start;
        // Other services may have been started earlier, so started services are drained until one
        // carries a config extra, which must be the applied config.
        do {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (start.getStringExtra(V2rayVPNService.EXTRA_CONFIG) == null);
        assertEquals(main.currentConfig, start.getStringExtra(V2rayVPNService.EXTRA_CONFIG));
    }

    @Test
    public void removalDropsServiceFromStorageAndList() throws Exception {
        SubscriptionRepository repository = save(PREMIUM, BASIC);
        ViewGroup list = open("premium");
        // Removing the first header deletes that subscription from storage at once and rebuilds
        // the list as the remaining entry's header plus its server.
        list.getChildAt(0).findViewById(R.id.subscriptionRemoveButton).performClick();
        assertEquals(1, repository.savedAll().size());
        assertEquals(BASIC, repository.saved().url);
        assertEquals(2, list.getChildCount());
        assertEquals("Aurora Basic", text(list.getChildAt(0), R.id.subscriptionName));
    }

    @Test
    public void transferReplacesServiceAfterRetryAndCopiesLink() throws Exception {
        SubscriptionRepository repository = save(PREMIUM);
        ViewGroup list = open("premium");
        Dialog transfer = openTransfer(list);
        View submit = transfer.findViewById(R.id.transferSubmitButton);
        // Submit stays disabled until the transfer options have loaded.
        await(submit::isEnabled);
        // The first submit fails while the server is down. The status shows the HTTP error, and
        // submit comes back so the same dialog can retry.
        StandInServer.setModes(StandInServer.DOWN);
        submit.performClick();
        await(submit::isEnabled);
        assertEquals("The country could not be changed: HTTP 503", text(transfer.getWindow().getDecorView(), R.id.transferStatus));
        StandInServer.setModes();
        // The retry succeeds and a new dialog opens. The stored entry is replaced in place by one
        // with a new link and Finnish configs, and the list refreshes to show it.
        submit.performClick();
        await(() -> ShadowDialog.getLatestDialog() != transfer);
        SubscriptionRepository.Subscription saved = repository.saved();
        assertEquals(1, repository.savedAll().size());
        assertNotEquals(PREMIUM, saved.url);
        assertEquals("fi", saved.configInfo.get(0).countryCode);
        await(() -> "Finland Helsinki 1".equals(text(list.getChildAt(1), R.id.serverName)));
        // The new dialog's primary button copies the new link to the clipboard.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPrimaryButton).performClick();
        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        assertEquals(saved.url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void transferWithoutOptionsSaysSo() throws Exception {
        save(PREMIUM);
        // With no transfer options, the dialog shows an explanation and keeps submit disabled.
        StandInServer.setModes(StandInServer.NO_TRANSFER_OPTIONS);
        Dialog transfer = openTransfer(open("premium"));
        TextView status = transfer.findViewById(R.id.transferStatus);
        await(status::isShown);
        assertEquals("No alternative country or server is available for this service", status.getText().toString());
        assertFalse(transfer.findViewById(R.id.transferSubmitButton).isEnabled());
    }
}
