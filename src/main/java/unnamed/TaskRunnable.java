/*
 * Performs one of thirteen jobs chosen by kind, casting target and extra to the types that job
 * needs. Some jobs run off the main thread, such as fetching configuration and statistics or
 * copying the installed package file, and pass their results to the UI through a Handler or
 * runOnUiThread. Case 1 passes its result by posting a new TaskRunnable of kind 2, which applies
 * the merged configuration to the splash screen. Other cases update MainActivity or
 * ServersActivity state directly, or forward to a proxy, repository or VPN service call.
 */
package unnamed;

import Ixlebex.work.R;
import Ixlebex.work.data.ServiceCountryRepository;
import Ixlebex.work.data.SubscriptionRepository;
import Ixlebex.work.ui.MainActivity;
import Ixlebex.work.ui.ServersActivity;
import Ixlebex.work.ui.SplashActivity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.text.format.Formatter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.material.button.MaterialButton;

import dev.dev7.lib.v2ray.core.BandwidthLimitedSocksProxy;
import dev.dev7.lib.v2ray.services.V2rayVPNService;

import java.io.File;
import java.io.FileDescriptor;
import java.net.Socket;
import java.text.NumberFormat;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

/**
 * Runs one of several small tasks; "kind" selects which one.
 */
public final class TaskRunnable implements Runnable {
    /**
     * Selects the branch in run(). Values 0 to 12 each have a case, and any other value falls
     * through to the default tun-descriptor send.
     */
    public final int kind;
    /**
     * Its type depends on kind, so a mismatched pair fails with ClassCastException only when run()
     * executes.
     */
    public final Object target;
    public final Object extra;

    public TaskRunnable(Object target, int kind, Object extra) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // The release sits in finally, so a thread waiting on this semaphore is woken even
                // if the action throws. The early return inside try still runs the finally.
                Semaphore syncLock = (Semaphore) target;
                Runnable action = (Runnable) extra;
                try {
                    action.run();
                    return;
                } finally {
                    syncLock.release();
                }
            }
            case 1: {
                // Loads version info and usage statistics, then posts the merged result back to the handler.
                Handler handler = (Handler) target;
                // Any network or parse failure leaves this null, and hard-coded defaults are
                // substituted further down.
                RuntimeConfig runtimeConfig;
                try {
                    String versionResponse = NetworkClient.fetchText("https://vpnservice.example/api/public/v1/apps/android/version");
                    runtimeConfig = NetworkClient.parseVersion(versionResponse);
                } catch (Exception e) {
                    runtimeConfig = null;
                }

                // Stays null if fetching or any JSON lookup fails, and each use below then falls
                // back to -1.
                TrafficStats trafficStats = null;
                try {
                    String statsResponse = NetworkClient.fetchText("https://vpnservice.example/api/public/v1/app-statistics");
                    JSONObject statistics = new JSONObject(statsResponse).getJSONObject("statistics");
                    JSONObject traffic = statistics.getJSONObject("traffic");
                    // Negative byte counts are reported as -1 (unknown).
                    trafficStats = new TrafficStats(
                            NetworkClient.parseActiveUsers(statistics),
                            Math.max(traffic.getLong("download_bytes"), -1L),
                            Math.max(traffic.getLong("upload_bytes"), -1L)
                    );
                } catch (Exception ignored) {
                }

                // The user count from the version response wins. The statistics count is used only
                // when that one is missing or negative. Example: version gives -1 and statistics
                // give 42, so 42 is used.
                long activeUsers = runtimeConfig == null ? -1 : runtimeConfig.activeUsers;
                if (activeUsers < 0 && trafficStats != null) {
                    activeUsers = trafficStats.activeUsers;
                }
                long totalDownload = trafficStats == null ? -1 : trafficStats.totalDownload;
                long totalUpload = trafficStats == null ? -1 : trafficStats.totalUpload;
                // RuntimeConfig is rebuilt in both branches so that the merged user count and both
                // traffic totals always overwrite whatever the version response carried. Only the
                // first five fields differ: defaults here, fetched values below.
                if (runtimeConfig == null) {
                    runtimeConfig = new RuntimeConfig(
                            false,
                            false,
                            2,
                            "1.1",
                            "https://vpnservice.example/apps/android",
                            activeUsers,
                            totalDownload,
                            totalUpload
                    );
                } else {
                    runtimeConfig = new RuntimeConfig(
                            runtimeConfig.maintenance,
                            runtimeConfig.forceUpdate,
                            runtimeConfig.latestVersionCode,
                            runtimeConfig.latestVersionName,
                            runtimeConfig.updateUrl,
                            activeUsers,
                            totalDownload,
                            totalUpload
                    );
                }
                // Here extra is the callback, which becomes the target of the kind 2 task. Posting
                // makes that task run on the handler's looper thread.
                handler.post(new TaskRunnable(extra, 2, runtimeConfig));
                return;
            }
            case 2: {
                MiddlewareCallback callback = (MiddlewareCallback) target;
                RuntimeConfig runtimeConfig = (RuntimeConfig) extra;
                long activeUsers = runtimeConfig.activeUsers;
                SplashActivity splashActivity = (SplashActivity) callback.activity;
                // A late result is ignored if the splash screen is closing, destroyed or already
                // past startup, so continueStartup is never called twice.
                if (!splashActivity.isFinishing() && !splashActivity.isDestroyed() && !splashActivity.startupFinished) {
                    splashActivity.runtimeConfig = runtimeConfig;
                    splashActivity.configLoaded = true;
                    long totalUpload = runtimeConfig.totalUpload;
                    long totalDownload = runtimeConfig.totalDownload;
                    // A negative count means unknown, so the label keeps whatever it showed
                    // before.
                    if (activeUsers >= 0) {
                        ((TextView) splashActivity.findViewById(R.id.splashActiveUsers))
                                .setText(NumberFormat.getIntegerInstance().format(activeUsers));
                    }
                    if (totalDownload >= 0) {
                        ((TextView) splashActivity.findViewById(R.id.splashTotalDownload))
                                .setText(Formatter.formatShortFileSize(splashActivity, totalDownload));
                    }
                    if (totalUpload >= 0) {
                        ((TextView) splashActivity.findViewById(R.id.splashTotalUpload))
                                .setText(Formatter.formatShortFileSize(splashActivity, totalUpload));
                    }
                    // Called only after runtimeConfig and configLoaded are stored, so the next
                    // startup step can read them.
                    splashActivity.continueStartup();
                }
                return;
            }
            case 3: {
                // Copies the installed APK into the cache and shares it through the FileProvider.
                Activity activity = (Activity) target;
                ShareListener exportCallback = (ShareListener) extra;
                try {
                    // If the directory is missing and cannot be created, the exception is routed
                    // to the callback's error path like any other failure.
                    File shareDirectory = new File(activity.getCacheDir(), "shared");
                    if (!shareDirectory.exists() && !shareDirectory.mkdirs()) {
                        throw new IllegalStateException("Could not create the sharing directory");
                    }
                    File source = new File(activity.getApplicationInfo().sourceDir);
                    FileUtils.verifyFile(source);
                    // The fixed file name means each export overwrites the previous copy instead
                    // of piling up files.
                    File target = new File(shareDirectory, "VpnApp.apk");
                    FileUtils.copyFile(source, target);
                    // FileProvider.getUriForFile throws unless a provider with this authority is
                    // declared for a path covering the file; that exception is also caught below.
                    Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", target);
                    // Success and failure are both delivered on the UI thread, and any exception
                    // is handed to the callback.
                    activity.runOnUiThread(new ShareSuccessAction(uri, activity, exportCallback, 0));
                } catch (Exception e) {
                    activity.runOnUiThread(new SingleTargetTask(exportCallback, e));
                }
                return;
            }
            case 4: {
                BandwidthLimitedSocksProxy socksProxy = (BandwidthLimitedSocksProxy) target;
                Socket socket = (Socket) extra;
                // The client connection is handled on whichever thread runs this task.
                socksProxy.handleClient(socket);
                return;
            }
            case 5: {
                ((NetworkTimeChecker) target).check((ActivityResultHandler) extra);
                return;
            }
            case 6: {
                MainActivity mainActivity = (MainActivity) target;
                TimeCheckState timeCheckState = (TimeCheckState) extra;
                // The loading flag is cleared before the lifecycle check, so it is reset even when
                // the activity is already gone.
                mainActivity.subscriptionLoading = false;
                if (mainActivity.isFinishing() || mainActivity.isDestroyed()) {
                    return;
                }
                if (timeCheckState.failed) {
                    // Any earlier dialog is dismissed before pendingDialog is replaced, so it is
                    // not left showing.
                    if (mainActivity.pendingDialog != null) {
                        mainActivity.pendingDialog.dismiss();
                    }
                    MessageDialog dialog = DialogFactory.create(mainActivity, R.layout.dialog_message);
                    mainActivity.pendingDialog = dialog;
                    TextView eyebrow = dialog.findViewById(R.id.dialogEyebrow);
                    TextView title = dialog.findViewById(R.id.dialogTitle);
                    TextView message = dialog.findViewById(R.id.dialogMessage);
                    MaterialButton secondary = dialog.findViewById(R.id.dialogSecondaryButton);
                    MaterialButton primary = dialog.findViewById(R.id.dialogPrimaryButton);
                    eyebrow.setText(R.string.connection_check);
                    title.setText(R.string.fix_device_time);
                    // Disabled automatic time takes precedence over an inaccurate offset. If
                    // neither applies, the generic could-not-verify text is shown.
                    if (!timeCheckState.automaticEnabled) {
                        message.setText(R.string.device_time_automatic_disabled);
                    } else if (timeCheckState.inaccurate) {
                        // The offset is shown in whole minutes, at least 1. Example: -150000 ms
                        // gives 2.5, which rounds to 3; 20000 ms rounds to 0 and is raised to 1.
                        message.setText(mainActivity.getString(R.string.device_time_inaccurate, Math.max(1L, Math.round(Math.abs(timeCheckState.offsetMillis) / 60000.0))));
                    } else {
                        message.setText(R.string.device_time_could_not_verify);
                    }
                    secondary.setText(R.string.check_again);
                    primary.setText(R.string.open_date_settings);
                    // The trailing integers pick which action each listener class performs.
                    dialog.findViewById(R.id.dialogCloseButton).setOnClickListener(new DialogCloseClick(dialog, 2));
                    secondary.setOnClickListener(new DialogButtonClick(mainActivity, dialog, 0));
                    primary.setOnClickListener(new DialogButtonClick(mainActivity, dialog, 1));
                    dialog.setOnDismissListener(new DialogDismissListener(mainActivity, dialog, 1));
                    dialog.show();
                    return;
                }
                // Passing the check clears any earlier time-warning dialog and forgets it.
                if (mainActivity.pendingDialog != null) {
                    mainActivity.pendingDialog.dismiss();
                    mainActivity.pendingDialog = null;
                }
                // The toast appears only when a refresh was pending. The flag is then cleared, and
                // a refresh is scheduled with argument 800.
                if (mainActivity.needsRefresh) {
                    Toast.makeText(mainActivity, R.string.device_time_ready, Toast.LENGTH_SHORT).show();
                }
                mainActivity.needsRefresh = false;
                mainActivity.scheduleRefresh(800);
                return;
            }
            case 7: {
                ImportResultCallback importCallback = (ImportResultCallback) target;
                SubscriptionRepository.Subscription subscription = (SubscriptionRepository.Subscription) extra;
                MainActivity mainActivity = importCallback.activity;
                // The subscription is applied before the toast, so the confirmation follows the UI
                // update.
                mainActivity.applySubscription(subscription);
                Toast.makeText(mainActivity, R.string.subscription_loaded, Toast.LENGTH_SHORT).show();
                return;
            }
            case 8: {
                ((BaseActivity) target).setTypeface((Typeface) extra);
                return;
            }
            case 9: {
                ServersActivity serversActivity = (ServersActivity) target;
                ServerSubscription subscription = (ServerSubscription) extra;
                // The counter on the wrapper is bumped before it is dropped from both collections.
                subscription.removedCount += 1;
                serversActivity.subscriptionUrls.remove(subscription.subscription.url);
                serversActivity.subscriptions.remove(subscription);
                Toast.makeText(serversActivity, R.string.subscription_removed, Toast.LENGTH_SHORT).show();
                // RESULT_OK with the subscription_removed flag tells the launching screen that its
                // list changed.
                serversActivity.setResult(Activity.RESULT_OK,
                        new Intent().putExtra("subscription_removed", true));
                serversActivity.refresh();
                return;
            }
            case 10: {
                ServersActivity serversActivity = (ServersActivity) target;
                ServiceCountryRepository.TransferResult transfer = (ServiceCountryRepository.TransferResult) extra;
                // The subscription URL is placed on the clipboard as plain text, labelled with the
                // subscription_link string.
                ClipboardManager clipboard = (ClipboardManager) serversActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText(
                        serversActivity.getString(R.string.subscription_link), transfer.subscriptionUrl
                ));
                Toast.makeText(serversActivity, R.string.link_copied, Toast.LENGTH_SHORT).show();
                return;
            }
            case 11: {
                // A new repository instance is created for each request, and results come back
                // through the callback.
                new ServiceCountryRepository().options((String) target, (ServiceCountryRepository.OptionsCallback) extra);
                return;
            }
            case 12: {
                // Here target is the callback and extra is the string argument, the reverse of
                // case 11.
                SubscriptionRepository.fetchLegacyAsync((SubscriptionRepository.Callback) target, (String) extra);
                return;
            }
            default: {
                // The default case handles every kind not listed above, including any unexpected
                // value.
                V2rayVPNService.sendTunDescriptor((String) target, (FileDescriptor) extra);
                return;
            }
        }
    }
}
