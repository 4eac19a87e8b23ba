/*
 * Runs the VPN client's main screen. onCreate binds the layout, restores the last chosen server
 * from shared preferences or falls back to the first saved subscription, and syncs the UI with the
 * tunnel state reported by V2rayController. A connect tap goes through onConnectClicked, then the
 * notification and VPN permission prompts, then startVpn. Every state change goes through
 * onConnectionStateChanged, which logs events, updates the status text and hands the visuals to
 * updateConnectionVisuals. The fields currentConfig, isFree, countryCode and the three connect
 * flags are shared by these methods. Everything after onCreate assumes binding is set; only
 * scheduleRefresh checks it for null.
 */
package Ixlebex.work.ui;

import Ixlebex.work.R;
import Ixlebex.work.data.ConfigNameParser;
import Ixlebex.work.data.ServerConfig;
import Ixlebex.work.data.SubscriptionRepository;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.imageview.ShapeableImageView;

import dev.dev7.lib.v2ray.V2rayController;
import dev.dev7.lib.v2ray.utils.V2rayConstants;

import java.util.List;

import unnamed.ReceiverCompat26;
import unnamed.ReceiverCompat33;
import unnamed.EventLogger;
import unnamed.TaskRunnable;
import unnamed.DialogFactory;
import unnamed.MainClickListener;
import unnamed.ContextHelper;
import unnamed.SvgFlagLoader;
import unnamed.NetworkTimeChecker;
import unnamed.ActivityResultHandler;
import unnamed.SingleTargetTask;
import unnamed.TouchFeedbackListener;
import unnamed.DialogCloseClick;
import unnamed.MainBinding;
import unnamed.ShareClickListener;
import unnamed.DialogDismissListener;
import unnamed.LanguageClickListener;
import unnamed.IpCheckTask;
import unnamed.ServiceStatsReceiver;
import unnamed.IpChecker;
import unnamed.ImportResultCallback;
import unnamed.ResultContract;
import unnamed.HostActivity;
import unnamed.ResultLauncher;
import unnamed.IpCheckCallback;
import unnamed.ViewUtils;
import unnamed.MessageDialog;

/**
 * Screen state lives in public fields, so the listener and callback objects constructed with this
 * can read and change it.
 */
public final class MainActivity extends HostActivity {
    /**
     * Assigned once in onCreate after every required view is found. All methods except
     * scheduleRefresh dereference it without a null check.
     */
    public MainBinding binding;
    /**
     * Runs while the state is neither CONNECTING nor CONNECTED. stopAnimations cancels it and
     * nulls it, so at most one of the two animators is live.
     */
    public ObjectAnimator pulseAnimator;
    /**
     * Set only while CONNECTING. It is cancelled and nulled by stopAnimations.
     */
    public ObjectAnimator spinAnimator;
    public SubscriptionRepository subscriptions;
    /**
     * Holds the last state passed to onConnectionStateChanged. It is null until the first call,
     * which therefore always counts as a transition.
     */
    public V2rayConstants.CONNECTION_STATES connectionState;
    /**
     * Raw config string for the selected server. The text before "://" is reported as the
     * protocol. Null or empty means no server is chosen, and a connect tap then opens the server
     * picker instead.
     */
    public String currentConfig;
    public String serverLabel = "Example VPN";
    /**
     * applyServer replaces null with "", so after any applyServer call this is never null.
     */
    public String countryCode = "";
    /**
     * When true, onResume starts another subscription fetch.
     */
    public boolean needsRefresh;
    /**
     * Guard so fetchSubscriptions never starts a second fetch while this is true.
     */
    public boolean subscriptionLoading;
    /**
     * Lets onStop unregister statsReceiver only after onStart registered it, and only once.
     */
    public boolean receiverRegistered;
    public boolean isFree;
    /**
     * Set by onConnectClicked and cleared by startVpn. It blocks repeated taps while permission
     * prompts are open.
     */
    public boolean connectRequested;
    /**
     * Set when startVpn actually starts the tunnel. It decides whether a following CONNECTED or
     * DISCONNECTED is logged as success or failure.
     */
    public boolean connectAttempted;
    /**
     * When true, a CONNECTING to DISCONNECTED change is not logged as a failure. Both connect
     * flags are reset on every transition to DISCONNECTED.
     */
    public boolean connectCancelled;
    public MessageDialog pendingDialog;
    /**
     * Incremented by each refreshIp call, and each check hands its own number to the callback.
     */
    public int ipCheckSequence;
    public MessageDialog shareDialog;
    /**
     * Cleared whenever the state is not CONNECTED or has just changed.
     */
    public boolean connectedNoticeShown;
    /**
     * Posted on the root view by scheduleRefresh and removed in onStop.
     */
    public final SingleTargetTask refreshRunnable = new SingleTargetTask(11, this);
    /**
     * Each launcher is created once per instance while the object is built, and each gets its own
     * ActivityResultHandler index (0, 1, 2). Index 3 is used for the subscription fetch.
     */
    public final ResultLauncher serverPickerLauncher = registerForResult(new ActivityResultHandler(this, 0), new ResultContract(2));
    public final ResultLauncher notificationPermissionLauncher = registerForResult(new ActivityResultHandler(this, 1), new ResultContract(1));
    public final ResultLauncher vpnPermissionLauncher = registerForResult(new ActivityResultHandler(this, 2), new ResultContract(2));
    /**
     * Receives the V2RAY_SERVICE_STATICS_INTENT broadcasts between onStart and onStop.
     */
    public final ServiceStatsReceiver statsReceiver = new ServiceStatsReceiver(this);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated with no parent and attachToRoot false. The root is later cast to ScrollView, so
        // the layout root must be a ScrollView or a ClassCastException is thrown.
        View view = getLayoutInflater().inflate(R.layout.activity_main, null, false);
        MainBinding inflated = null;
        // Required views are looked up in order; the first missing one is reported below.
        int missingId = R.id.connectButton;
        // Any break leaves this labeled block early, skips the MainBinding constructor and leaves
        // inflated null, with missingId naming the view that failed.
        bind:
        {
            FrameLayout connectButton = (FrameLayout) ViewUtils.findChildViewById(view, R.id.connectButton);
            if (connectButton == null) {
                break bind;
            }
            missingId = R.id.connectPowerButton;
            ImageView connectPowerButton = (ImageView) ViewUtils.findChildViewById(view, R.id.connectPowerButton);
            if (connectPowerButton == null) {
                break bind;
            }
            missingId = R.id.countryFlag;
            ImageView countryFlag = (ImageView) ViewUtils.findChildViewById(view, R.id.countryFlag);
            if (countryFlag == null) {
                break bind;
            }
            missingId = R.id.countryText;
            TextView countryText = (TextView) ViewUtils.findChildViewById(view, R.id.countryText);
            if (countryText == null) {
                break bind;
            }
            missingId = R.id.downloadText;
            TextView downloadText = (TextView) ViewUtils.findChildViewById(view, R.id.downloadText);
            if (downloadText == null) {
                break bind;
            }
            missingId = R.id.durationText;
            TextView durationText = (TextView) ViewUtils.findChildViewById(view, R.id.durationText);
            if (durationText == null) {
                break bind;
            }
            missingId = R.id.freeConnectedNotice;
            LinearLayout freeConnectedNotice = (LinearLayout) ViewUtils.findChildViewById(view, R.id.freeConnectedNotice);
            if (freeConnectedNotice == null) {
                break bind;
            }
            missingId = R.id.freeConnectedPremiumButton;
            MaterialButton freeConnectedPremiumButton = (MaterialButton) ViewUtils.findChildViewById(view,
                    R.id.freeConnectedPremiumButton);
            if (freeConnectedPremiumButton == null) {
                break bind;
            }
            missingId = R.id.freeServiceBadge;
            TextView freeServiceBadge = (TextView) ViewUtils.findChildViewById(view, R.id.freeServiceBadge);
            if (freeServiceBadge == null) {
                break bind;
            }
            // The ip panel is only checked for presence and is not passed to MainBinding.
            missingId = R.id.ipPanel;
            if (ViewUtils.findChildViewById(view, R.id.ipPanel) == null) {
                break bind;
            }
            missingId = R.id.ipText;
            TextView ipText = (TextView) ViewUtils.findChildViewById(view, R.id.ipText);
            if (ipText == null) {
                break bind;
            }
            missingId = R.id.languageButton;
            MaterialButton languageButton = (MaterialButton) ViewUtils.findChildViewById(view, R.id.languageButton);
            if (languageButton == null) {
                break bind;
            }
            missingId = R.id.premiumButton;
            MaterialButton premiumButton = (MaterialButton) ViewUtils.findChildViewById(view, R.id.premiumButton);
            if (premiumButton == null) {
                break bind;
            }
            missingId = R.id.refreshIpButton;
            ImageButton refreshIpButton = (ImageButton) ViewUtils.findChildViewById(view, R.id.refreshIpButton);
            if (refreshIpButton == null) {
                break bind;
            }
            // The same root view is passed twice to MainBinding, first as the binding root and
            // again as a second argument.
            ScrollView root = (ScrollView) view;
            missingId = R.id.serviceFlag;
            ShapeableImageView serviceFlag = (ShapeableImageView) ViewUtils.findChildViewById(view, R.id.serviceFlag);
            if (serviceFlag == null) {
                break bind;
            }
            missingId = R.id.servicePanel;
            LinearLayout servicePanel = (LinearLayout) ViewUtils.findChildViewById(view, R.id.servicePanel);
            if (servicePanel == null) {
                break bind;
            }
            missingId = R.id.serviceText;
            TextView serviceText = (TextView) ViewUtils.findChildViewById(view, R.id.serviceText);
            if (serviceText == null) {
                break bind;
            }
            missingId = R.id.shareButton;
            ImageButton shareButton = (ImageButton) ViewUtils.findChildViewById(view, R.id.shareButton);
            if (shareButton == null) {
                break bind;
            }
            missingId = R.id.statusHint;
            TextView statusHint = (TextView) ViewUtils.findChildViewById(view, R.id.statusHint);
            if (statusHint == null) {
                break bind;
            }
            missingId = R.id.statusText;
            TextView statusText = (TextView) ViewUtils.findChildViewById(view, R.id.statusText);
            if (statusText == null) {
                break bind;
            }
            missingId = R.id.supportButton;
            ImageButton supportButton = (ImageButton) ViewUtils.findChildViewById(view, R.id.supportButton);
            if (supportButton == null) {
                break bind;
            }
            missingId = R.id.uploadText;
            TextView uploadText = (TextView) ViewUtils.findChildViewById(view, R.id.uploadText);
            if (uploadText == null) {
                break bind;
            }
            inflated = new MainBinding(root, connectButton, connectPowerButton, countryFlag, countryText,
                    downloadText, durationText, freeConnectedNotice, freeConnectedPremiumButton, freeServiceBadge,
                    ipText, languageButton, premiumButton, refreshIpButton, root, serviceFlag, servicePanel,
                    serviceText, shareButton, statusHint, statusText, supportButton, uploadText);
        }
        // For example, if durationText is absent, missingId was set to R.id.durationText just
        // before the break, so the exception message carries that view's resource name.
        if (inflated == null) {
            String resourceName = view.getResources().getResourceName(missingId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }
        binding = inflated;
        setContentView(binding.root);
        ViewUtils.applyEdgeToEdge(this, binding.root);
        // Must exist before the restore step below, which calls containsConfig on it.
        subscriptions = new SubscriptionRepository(this);

        // Initializes the V2Ray library with a drawable and the app name. This runs before any
        // getConnectionState or startV2ray call in this class.
        V2rayController.init(this, R.drawable.ic_midas_mark, getString(R.string.app_name));

        // The integer argument selects the action each shared MainClickListener performs. The
        // service panel uses index 0.
        binding.connectButton.setOnClickListener(new MainClickListener(this, 1));
        binding.supportButton.setOnClickListener(new MainClickListener(this, 2));
        binding.languageButton.setOnClickListener(new LanguageClickListener());
        binding.shareButton.setOnClickListener(new MainClickListener(this, 3));
        binding.refreshIpButton.setOnClickListener(new MainClickListener(this, 4));
        binding.premiumButton.setOnClickListener(new MainClickListener(this, 5));
        binding.freeConnectedPremiumButton.setOnClickListener(new MainClickListener(this, 6));
        binding.servicePanel.setOnClickListener(new MainClickListener(this, 0));
        // Touch feedback goes on these seven views. The connect button is not among them.
        View[] feedbackViews = new View[] {
                binding.servicePanel,
                binding.languageButton,
                binding.premiumButton,
                binding.refreshIpButton,
                binding.shareButton,
                binding.supportButton,
                binding.freeConnectedPremiumButton
        };
        for (View feedbackView : feedbackViews) {
            feedbackView.setOnTouchListener(new TouchFeedbackListener());
        }

        SharedPreferences prefs = getSharedPreferences("midas_active_server", MODE_PRIVATE);
        String storedConfig = prefs.getString("config", "");
        // A stored config is reused only if it was saved as free or still appears in a saved
        // subscription. Otherwise the stored values are discarded.
        if (storedConfig != null && !storedConfig.isEmpty()) {
            boolean storedFree = prefs.getBoolean("free", false);
            if (storedFree || subscriptions.containsConfig(storedConfig)) {
                String storedName = prefs.getString("label", "Example VPN");
                String storedCountry = prefs.getString("country_code", "");
                // When no country code was stored, it is inferred from the config and label. The
                // last argument is true for non-free servers.
                applyServer(storedConfig, storedName, storedFree, storedCountry == null || storedCountry.isEmpty()
                        ? ConfigNameParser.inferCountryCode(storedConfig, storedName, !storedFree)
                        : storedCountry);
            } else {
                // Clears every key in this preference file, not just the config, so a premium
                // server whose subscription is gone is fully forgotten.
                prefs.edit().clear().apply();
                List<SubscriptionRepository.Subscription> saved = subscriptions.savedAll();
                if (!saved.isEmpty()) {
                    // applySubscription ends in applyServer, which writes the preferences again
                    // with the new choice.
                    applySubscription(saved.get(0));
                } else {
                    binding.serviceText.setText(R.string.import_service);
                    // Even with no server, the flag view is refreshed with the empty country code
                    // and the free badge is hidden, because currentConfig is null.
                    updateServerView();
                }
            }
        } else {
            List<SubscriptionRepository.Subscription> saved = subscriptions.savedAll();
            if (!saved.isEmpty()) {
                applySubscription(saved.get(0));
            } else {
                binding.serviceText.setText(R.string.import_service);
                updateServerView();
            }
        }

        // Handles a subscription link that launched the activity. Later links arrive through
        // onNewIntent.
        handleDeepLink(getIntent());
        // connectionState is still null here, so this counts as a transition: it animates the
        // status and refreshes the IP for CONNECTED or DISCONNECTED, but logs no connect event
        // because the previous state is null.
        onConnectionStateChanged(V2rayController.getConnectionState());
        // The mode is reported as "none" while disconnected, even if a server is selected.
        EventLogger.track(this, subscriptions, "app_open",
                V2rayController.getConnectionState() == V2rayConstants.CONNECTION_STATES.DISCONNECTED ? "none" : getServerMode(),
                countryCode, getConfigProtocol(), null);

        // Fetches subscriptions only on a fresh creation. A recreated activity with saved state
        // skips it.
        if (savedInstanceState == null) {
            fetchSubscriptions();
        }
    }

    @Override
    public final void onDestroy() {
        // Dismisses open dialogs so they do not outlive the activity's window.
        if (pendingDialog != null) {
            pendingDialog.dismiss();
        }
        if (shareDialog != null) {
            shareDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls return the newest link.
        setIntent(intent);
        handleDeepLink(intent);
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (needsRefresh) {
            fetchSubscriptions();
        }
        // Every resume re-arms the delayed refresh task for 2400 ms. scheduleRefresh removes any
        // earlier posting first.
        scheduleRefresh(2400);
    }

    @Override
    public final void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter("V2RAY_SERVICE_STATICS_INTENT");
        // On API 26 and later the receiver is registered with the not-exported flag. Older
        // versions instead pass a permission string from ContextHelper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ReceiverCompat33.register(this, statsReceiver, filter, null, null, RECEIVER_NOT_EXPORTED);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ReceiverCompat26.register(this, statsReceiver, filter, null, null, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(statsReceiver, filter, ContextHelper.receiverPermission(this), null);
        }
        receiverRegistered = true;
        // onStop cancelled the animations, so they are restored here. Passing false skips the
        // scale pop used for a fresh connection.
        if (connectionState != null) {
            updateConnectionVisuals(connectionState, false);
        }
    }

    @Override
    public final void onStop() {
        // Undoes the posting made by onResume so the refresh task cannot run while stopped.
        binding.root.removeCallbacks(refreshRunnable);
        stopAnimations();
        if (receiverRegistered) {
            unregisterReceiver(statsReceiver);
            receiverRegistered = false;
        }
        super.onStop();
    }

    public final void showShareDialog() {
        // While shareDialog is non-null, further calls return without building a second dialog.
        if (shareDialog != null) {
            return;
        }
        MessageDialog dialog = DialogFactory.create(this, R.layout.dialog_message);
        shareDialog = dialog;
        TextView eyebrow = dialog.findViewById(R.id.dialogEyebrow);
        TextView title = dialog.findViewById(R.id.dialogTitle);
        TextView message = dialog.findViewById(R.id.dialogMessage);
        MaterialButton laterButton = dialog.findViewById(R.id.dialogSecondaryButton);
        MaterialButton shareActionButton = dialog.findViewById(R.id.dialogPrimaryButton);
        eyebrow.setText(R.string.share_app_eyebrow);
        title.setText(R.string.share_app_title);
        message.setText(R.string.share_app_message);
        laterButton.setText(R.string.share_app_later);
        shareActionButton.setText(R.string.share_app_action);
        // The close and "later" buttons share DialogCloseClick with different indices, and the
        // share button gets the dialog, the activity and itself.
        dialog.findViewById(R.id.dialogCloseButton).setOnClickListener(new DialogCloseClick(dialog, 0));
        laterButton.setOnClickListener(new DialogCloseClick(dialog, 1));
        shareActionButton.setOnClickListener(new ShareClickListener(dialog, this, shareActionButton));
        dialog.setOnDismissListener(new DialogDismissListener(this, dialog, 0));
        dialog.show();
    }

    public final void startVpn() {
        // Starts the tunnel only if a connect request is pending and a server is selected. In
        // every other case the pending request is simply dropped.
        if (connectRequested && currentConfig != null && !currentConfig.isEmpty()) {
            connectRequested = false;
            connectAttempted = true;
            connectCancelled = false;
            String mode = getServerMode();
            String protocol = getConfigProtocol();
            // Logging and the CONNECTING UI update happen before startV2ray, so the later
            // CONNECTING to CONNECTED change is seen as a transition with connectAttempted true.
            EventLogger.setStatus(this, 1, 0, 0, null);
            EventLogger.track(this, subscriptions, "vpn_connect_started", mode, countryCode, protocol, null);
            onConnectionStateChanged(V2rayConstants.CONNECTION_STATES.CONNECTING);
            // Free servers pass two fixed nonzero values as the last arguments, and all other
            // servers pass zero for both.
            V2rayController.startV2ray(this, serverLabel, currentConfig, null,
                    isFree ? 8000000L : 0L, isFree ? 16000000L : 0L);
            return;
        }
        connectRequested = false;
    }

    public final void applySubscription(SubscriptionRepository.Subscription subscription) {
        // Only the first parsed entry is used, and it is always applied as a non-free server. An
        // empty parse shows the no-service text and leaves the current selection unchanged.
        List<ServerConfig> parsed = ConfigNameParser.parse(subscription, true);
        if (parsed.isEmpty()) {
            binding.serviceText.setText(R.string.no_service);
            return;
        }
        ServerConfig first = parsed.get(0);
        applyServer(first.config, first.name, false, first.countryCode);
    }

    public final void applyServer(String config, String name, boolean freeServer, String country) {
        currentConfig = config;
        // A null or blank name falls back to a display name derived from the config string.
        String label = name == null || name.trim().isEmpty() ? ConfigNameParser.displayName(config) : name;
        serverLabel = label;
        isFree = freeServer;
        countryCode = country == null ? "" : country;
        binding.serviceText.setText(label);
        updateServerView();
        // Persist the selected config so it is restored on relaunch.
        getSharedPreferences("midas_active_server", MODE_PRIVATE).edit()
                .putString("config", currentConfig)
                .putString("label", serverLabel)
                .putBoolean("free", isFree)
                .putString("country_code", countryCode)
                .apply();
    }

    /**
     * The fetch runs on NetworkTimeChecker's executor as task code 5, and its result is delivered
     * through ActivityResultHandler index 3.
     */
    public final void fetchSubscriptions() {
        if (subscriptionLoading) {
            return;
        }
        subscriptionLoading = true;
        NetworkTimeChecker fetcher = new NetworkTimeChecker(this);
        ActivityResultHandler callback = new ActivityResultHandler(this, 3);
        NetworkTimeChecker.executor.execute(new TaskRunnable(fetcher, 5, callback));
    }

    public final void updateConnectionVisuals(V2rayConstants.CONNECTION_STATES state, boolean changed) {
        // Cancelling first keeps at most one animator running and resets scale and rotation before
        // the new state's animation starts.
        stopAnimations();
        boolean connected = state == V2rayConstants.CONNECTION_STATES.CONNECTED;
        binding.connectButton.setBackgroundResource(connected ? R.drawable.bg_circle_outer_connected : R.drawable.bg_circle_outer);
        binding.connectPowerButton.setBackgroundResource(connected ? R.drawable.bg_circle_button_connected : R.drawable.bg_circle_button);
        if (state == V2rayConstants.CONNECTION_STATES.CONNECTING) {
            binding.connectPowerButton.setImageResource(R.drawable.ic_connecting);
            // One full turn every 850 ms, repeated until stopAnimations cancels it.
            spinAnimator = ObjectAnimator.ofFloat(binding.connectPowerButton, View.ROTATION, 0f, 360f);
            spinAnimator.setDuration(850L);
            spinAnimator.setInterpolator(new LinearInterpolator());
            spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
            spinAnimator.start();
        } else if (connected) {
            binding.connectPowerButton.setImageResource(R.drawable.ic_stop);
            // Only on a fresh transition into CONNECTED: the button starts at 0.9 scale and
            // overshoots back to 1 over 420 ms.
            if (changed) {
                binding.connectButton.setScaleX(0.9f);
                binding.connectButton.setScaleY(0.9f);
                binding.connectButton.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(420L)
                        .setInterpolator(new OvershootInterpolator(1.7f))
                        .start();
            }
        } else {
            binding.connectPowerButton.setImageResource(R.drawable.ic_power);
            // Scales between 1 and 1.035. Because REVERSE repeats the path backward, one full
            // grow-and-shrink cycle takes 2700 ms.
            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.035f);
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.035f);
            pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(binding.connectButton, scaleX, scaleY);
            pulseAnimator.setDuration(1350L);
            pulseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
            pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
            pulseAnimator.start();
        }
    }

    public final void onConnectionStateChanged(V2rayConstants.CONNECTION_STATES state) {
        boolean transitioned = state != connectionState;
        // The notice flag survives only while the state stays CONNECTED across repeated calls.
        if (state != V2rayConstants.CONNECTION_STATES.CONNECTED || transitioned) {
            connectedNoticeShown = false;
        }
        V2rayConstants.CONNECTION_STATES previous = connectionState;
        connectionState = state;
        // Emit a state-transition event only on a real change, not every refresh.
        if (transitioned) {
            String mode = getServerMode();
            String protocol = getConfigProtocol();
            // Success is logged only for CONNECTING to CONNECTED after startVpn set
            // connectAttempted. A tunnel found already connected at launch is not logged as a new
            // connection.
            if (state == V2rayConstants.CONNECTION_STATES.CONNECTED
                    && previous == V2rayConstants.CONNECTION_STATES.CONNECTING && connectAttempted) {
                connectAttempted = false;
                EventLogger.setStatus(this, 0, 1, 0, null);
                EventLogger.track(this, subscriptions, "vpn_connected", mode, countryCode, protocol, null);
            } else if (state == V2rayConstants.CONNECTION_STATES.DISCONNECTED) {
                // From CONNECTED this is a normal disconnect. From CONNECTING it counts as a
                // failure only if startVpn started it and it was not cancelled.
                if (previous == V2rayConstants.CONNECTION_STATES.CONNECTED) {
                    EventLogger.track(this, subscriptions, "vpn_disconnected", mode, countryCode, protocol, null);
                } else if (previous == V2rayConstants.CONNECTION_STATES.CONNECTING && connectAttempted && !connectCancelled) {
                    // The tunnel failed to come up.
                    EventLogger.setStatus(this, 0, 0, 1, "tunnel_failed");
                    EventLogger.track(this, subscriptions, "vpn_connect_failed", mode, countryCode, protocol, "tunnel_failed");
                }
                // Reset on every transition to DISCONNECTED, logged or not.
                connectAttempted = false;
                connectCancelled = false;
            }
        }
        // An open share dialog is closed once a non-free server is connecting or connected. For
        // free servers it stays open.
        if (state != V2rayConstants.CONNECTION_STATES.DISCONNECTED && !isFree && shareDialog != null) {
            shareDialog.dismiss();
        }
        // The notice is shown only while connected to a free server. It fades in over 300 ms from
        // 12 px above, and only if it is not already visible.
        boolean showNotice = state == V2rayConstants.CONNECTION_STATES.CONNECTED && isFree;
        if (showNotice && binding.freeConnectedNotice.getVisibility() != View.VISIBLE) {
            binding.freeConnectedNotice.setVisibility(View.VISIBLE);
            binding.freeConnectedNotice.setAlpha(0f);
            binding.freeConnectedNotice.setTranslationY(-12f);
            binding.freeConnectedNotice.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(300L)
                    .start();
        } else if (!showNotice && binding.freeConnectedNotice.getVisibility() == View.VISIBLE) {
            // Fades out over 180 ms while moving up 8 px. The visibility change is left to the end
            // action run after the fade.
            binding.freeConnectedNotice.animate()
                    .alpha(0f)
                    .translationY(-8f)
                    .setDuration(180L)
                    .withEndAction(new SingleTargetTask(12, binding.freeConnectedNotice))
                    .start();
        }
        // CONNECTED and DISCONNECTED refresh the IP only on a real transition, while CONNECTING
        // never does. For example, repeated CONNECTED calls keep the last IP shown.
        switch (state) {
            case CONNECTED:
                binding.statusText.setText(R.string.status_connected);
                binding.statusText.setTextColor(getColor(R.color.midas_green));
                binding.statusHint.setText(R.string.tap_to_disconnect);
                binding.connectButton.setContentDescription(getString(R.string.tap_to_disconnect));
                if (transitioned) {
                    refreshIp();
                }
                break;
            case CONNECTING:
                binding.statusText.setText(R.string.status_connecting);
                binding.statusText.setTextColor(getColor(R.color.midas_lilac));
                binding.statusHint.setText(R.string.tap_to_disconnect);
                binding.connectButton.setContentDescription(getString(R.string.status_connecting));
                break;
            case DISCONNECTED:
            // Any other library state is shown the same way as disconnected.
            default:
                binding.statusText.setText(R.string.status_disconnected);
                binding.statusText.setTextColor(getColor(R.color.midas_ink));
                binding.statusHint.setText(R.string.tap_to_connect);
                binding.connectButton.setContentDescription(getString(R.string.tap_to_connect));
                if (transitioned) {
                    refreshIp();
                }
                break;
        }
        // transitioned decides whether a new CONNECTED state gets the scale pop.
        updateConnectionVisuals(state, transitioned);
        // Animate the status text only on a real state change.
        if (transitioned) {
            // Earlier text animations are cancelled so quick successive changes restart from the
            // hidden offset and do not stack. The hint follows 70 ms after the status.
            binding.statusText.animate().cancel();
            binding.statusHint.animate().cancel();
            binding.statusText.setAlpha(0f);
            binding.statusText.setTranslationY(10f);
            binding.statusHint.setAlpha(0f);
            binding.statusHint.setTranslationY(7f);
            binding.statusText.animate().alpha(1f).translationY(0f).setDuration(280L).start();
            binding.statusHint.animate().alpha(1f).translationY(0f).setStartDelay(70L).setDuration(280L).start();
        }
    }

    public final void scheduleRefresh(long delayMillis) {
        // Returns quietly if called before onCreate has set binding.
        if (binding == null) {
            return;
        }
        // Removing before posting keeps at most one refresh pending, so the newest delay wins.
        binding.root.removeCallbacks(refreshRunnable);
        binding.root.postDelayed(refreshRunnable, delayMillis);
    }

    /**
     * Cancelling an animator leaves views at their current values, so scale, rotation and alpha
     * are set back to their defaults explicitly afterward.
     */
    public final void stopAnimations() {
        binding.connectButton.animate().cancel();
        binding.connectPowerButton.animate().cancel();
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
        }
        if (spinAnimator != null) {
            spinAnimator.cancel();
        }
        pulseAnimator = null;
        spinAnimator = null;
        binding.connectButton.setScaleX(1f);
        binding.connectButton.setScaleY(1f);
        binding.connectPowerButton.setRotation(0f);
        binding.connectPowerButton.setScaleX(1f);
        binding.connectPowerButton.setScaleY(1f);
        binding.connectPowerButton.setAlpha(1f);
    }

    public final void onConnectClicked() {
        // With no server selected, the tap opens ServersActivity in free mode through the picker
        // launcher and does not set connectRequested.
        if (currentConfig == null || currentConfig.isEmpty()) {
            serverPickerLauncher.launch(new Intent(this, ServersActivity.class).putExtra("server_mode", "free"));
            return;
        }
        // A request is already pending, for example while a permission prompt is open, so the tap
        // is ignored.
        if (connectRequested) {
            return;
        }
        connectRequested = true;
        // On Android 13 and later the notification permission is requested first. connectRequested
        // stays true while the prompt is open.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextHelper.permissionState(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            return;
        }
        // VpnService.prepare returns null once the user has granted VPN consent, and otherwise
        // returns the system consent intent to launch.
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            vpnPermissionLauncher.launch(consent);
            return;
        }
        startVpn();
    }

    public final void handleDeepLink(Intent intent) {
        Uri data = intent.getData();
        String target = null;
        if (data != null) {
            // Two link forms are accepted: an https link to one fixed host whose path starts with
            // /sub/, used as given, and a custom-scheme link with host "subscription", whose first
            // path segment is URL-encoded into that https form.
            if ("https".equalsIgnoreCase(data.getScheme())
                    && "aurora.example".equalsIgnoreCase(data.getHost())
                    && data.getPath() != null
                    && data.getPath().startsWith("/sub/")) {
                target = data.toString();
            } else if ("ixlebex".equalsIgnoreCase(data.getScheme())
                    && "subscription".equalsIgnoreCase(data.getHost())
                    && !data.getPathSegments().isEmpty()) {
                // For example, a custom link whose first segment is abc becomes the fixed https
                // host with path /sub/abc. Any further segments are ignored.
                target = "https://aurora.example/sub/" + Uri.encode(data.getPathSegments().get(0));
            }
        }
        if (target == null) {
            return;
        }
        // Shows the connecting text while the import runs. ImportResultCallback receives the
        // result.
        binding.serviceText.setText(R.string.status_connecting);
        subscriptions.importFrom(target, new ImportResultCallback(this));
    }

    public final void refreshIp() {
        // Each call takes the next sequence number and records whether the tunnel was connected at
        // that moment. Both are passed to the callback with the result.
        final int request = ++ipCheckSequence;
        final boolean vpnRequest = V2rayController.getConnectionState() == V2rayConstants.CONNECTION_STATES.CONNECTED;
        // The refresh button stays disabled and dimmed to 0.45 alpha while a check is running.
        binding.refreshIpButton.setEnabled(false);
        binding.refreshIpButton.setAlpha(0.45f);
        binding.ipText.setText(R.string.checking_ip);
        binding.countryText.setText(R.string.unknown_value);
        IpCheckCallback callback = new IpCheckCallback(this, request, vpnRequest);
        IpChecker.executor.execute(new IpCheckTask(callback, vpnRequest));
    }

    public final void updateServerView() {
        // Loads the flag for countryCode, with the logo drawable as an extra argument. An empty
        // code is passed through as is.
        SvgFlagLoader.load(binding.serviceFlag, countryCode, R.drawable.midas_logo);
        // The free badge shows only when a server is selected and that server is free.
        binding.freeServiceBadge.setVisibility(currentConfig != null && isFree ? View.VISIBLE : View.GONE);
    }

    public final String getConfigProtocol() {
        if (currentConfig == null) {
            return "";
        }
        int idx = currentConfig.indexOf("://");
        return idx > 0 ? currentConfig.substring(0, idx) : "";
    }

    public final String getServerMode() {
        // Reports "none" when no server is selected, otherwise "free" or "premium" from isFree.
        if (currentConfig == null || currentConfig.isEmpty()) {
            return "none";
        }
        return isFree ? "free" : "premium";
    }

}
