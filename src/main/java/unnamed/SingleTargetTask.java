/*
 * Packs many unrelated jobs into one Runnable: the kind code set at construction picks which
 * action run() performs on the single stored target. The actions include recreating an activity
 * (by reflection on older Android), resetting UI after share or subscription failures, loading
 * emoji font metadata and handing it to a callback, a rate-limited share prompt, lifecycle event
 * dispatch and a fire-and-forget HTTP DELETE. The task keeps no state beyond kind and target, so
 * running it again repeats its action, except for kind 6, which clears its pending runnable.
 */
package unnamed;

import Ixlebex.work.R;
import Ixlebex.work.data.FreeServiceRepository;
import Ixlebex.work.ui.MainActivity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Trace;
import android.view.View;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

import com.google.android.material.carousel.CarouselLayoutManager;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;

import dev.dev7.lib.v2ray.core.BandwidthLimitedSocksProxy;
import dev.dev7.lib.v2ray.utils.V2rayConstants;

import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.util.Calendar;

public final class SingleTargetTask implements Runnable {
    public final int kind;
    public final Object target;

    /**
     * Always yields a kind-1 task for the listener; the exception argument is accepted but not
     * stored.
     */
    public SingleTargetTask(ShareListener listener, Exception error) {
        this.kind = 1;
        this.target = listener;
    }

    @Override
    public final void run() {
        // Kind decides both the action and the type target is cast to, so a target of the wrong
        // type throws ClassCastException in that case.
        switch (kind) {
            case 0: {
                Activity activity = (Activity) target;
                // A finishing activity is left alone, since recreating it would be pointless.
                if (!activity.isFinishing()) {
                    Handler handler = ActivityRecreation.mainHandler;
                    Method method = ActivityRecreation.relaunchActivityMethod;
                    int sdk = Build.VERSION.SDK_INT;
                    if (sdk >= Build.VERSION_CODES.P) {
                        activity.recreate();
                    } else {
                        // API 26/27 relaunch through the activity thread; otherwise fall back to recreate()
                        boolean isOreo = sdk == Build.VERSION_CODES.O || sdk == Build.VERSION_CODES.O_MR1;
                        // On API 26/27 the reflective relaunch method must be present, and on
                        // every pre-P version at least one stop method must be found; otherwise
                        // control drops straight to the plain recreate() below.
                        if ((!isOreo || method != null)
                                && (ActivityRecreation.stopActivityMethod != null || ActivityRecreation.stopActivityLegacyMethod != null)) {
                            try {
                                Object token = ActivityRecreation.tokenField.get(activity);
                                // Without a token or main-thread object the relaunch cannot be
                                // addressed, so these null checks fall through to recreate().
                                if (token != null) {
                                    Object mainThread = ActivityRecreation.mainThreadField.get(activity);
                                    if (mainThread != null) {
                                        Application application = activity.getApplication();
                                        RecreateCallbacks callbacks = new RecreateCallbacks(activity);
                                        // The callbacks are registered before the relaunch so that
                                        // they observe the recreated activity; each exit path from
                                        // here posts a kind-2 DispatchRunnable that receives them.
                                        application.registerActivityLifecycleCallbacks(callbacks);
                                        handler.post(new DispatchRunnable(callbacks, 1, token));
                                        try {
                                            if (isOreo) {
                                                // Invoked on the main-thread object with the
                                                // activity token followed by eight fixed arguments.
                                                method.invoke(mainThread, token, null, null, 0, Boolean.FALSE, null, null, Boolean.FALSE, Boolean.FALSE);
                                            } else {
                                                activity.recreate();
                                            }
                                        } catch (Throwable relaunchError) {
                                            handler.post(new DispatchRunnable(application, 2, callbacks));
                                            // The rethrown error is swallowed by the outer catch,
                                            // which then falls back to the plain recreate().
                                            throw relaunchError;
                                        }
                                        handler.post(new DispatchRunnable(application, 2, callbacks));
                                        // Returning here skips the fallback recreate(), so a
                                        // successful relaunch is not followed by a second one.
                                        return;
                                    }
                                }
                            } catch (Throwable ignored) {
                            }
                        }
                        activity.recreate();
                    }
                }
                return;
            }
            case 1: {
                ShareListener listener = (ShareListener) target;
                // If the dialog has already been dismissed, nothing is restored and no toast is
                // shown.
                if (listener.dialog.isShowing()) {
                    listener.button.setEnabled(true);
                    listener.button.setText(R.string.share_app_action);
                    Toast.makeText(listener.activity, R.string.share_app_failed, Toast.LENGTH_LONG).show();
                    return;
                }
                return;
            }
            case 2:
                ((BandwidthLimitedSocksProxy) target).acceptLoop();
                return;
            case 3:
                ((CarouselLayoutManager) target).o0();
                return;
            case 4:
                ((StateUpdater) target).update(true);
                return;
            case 5:
                ((HostActivity) target).invalidateOptionsMenu();
                return;
            case 6: {
                RunnableHolder holder = (RunnableHolder) target;
                Runnable runnable = holder.pending;
                if (runnable != null) {
                    runnable.run();
                    // The slot is cleared only after the runnable returns, so a second run does
                    // nothing; if the runnable throws, it stays set.
                    holder.pending = null;
                    return;
                }
                return;
            }
            case 7:
                DeferredAction.perform((DeferredAction) target);
                return;
            case 8: {
                DropdownIconDelegate delegate = (DropdownIconDelegate) target;
                boolean isPopupShowing = delegate.autoCompleteView.isPopupShowing();
                // The end icon's checked state and the popupShown flag both follow whether the
                // dropdown popup is showing at this moment.
                delegate.setEndIconChecked(isPopupShowing);
                delegate.popupShown = isPopupShowing;
                return;
            }
            case 9: {
                FontMetadataLoader loader = (FontMetadataLoader) target;
                synchronized (loader.lock) {
                    // With no callback registered there is nobody to notify, so the font is not
                    // fetched and cleanUp is not called.
                    if (loader.callback == null) {
                        return;
                    }
                }
                Throwable failure;
                try {
                    FontResult font = loader.fetchFont();
                    int resultCode = font.resultCode;
                    if (resultCode == 2) {
                        synchronized (loader.lock) {
                        }
                    }
                    // Any nonzero result, including 2, becomes a failure that is reported through
                    // onFailed below.
                    if (resultCode != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                    }
                    EmojiMetadata metadata;
                    try {
                        // Each Trace.beginSection is paired with an endSection on both the normal
                        // and the exceptional path, so the sections stay balanced when typeface or
                        // metadata creation throws.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        Context context = loader.context;
                        FontResult[] fonts = {font};
                        Typeface typeface = TypefaceFactory.impl.createFromFontInfo(context, fonts, 0);
                        MappedByteBuffer buffer = FontFiles.mmap(loader.context, font.uri);
                        // A null memory-mapped buffer or a null typeface from the factory means
                        // the font file could not be used.
                        if (buffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            metadata = new EmojiMetadata(typeface, MetadataCallback.readMetadata(buffer));
                        } catch (Throwable createError) {
                            Trace.endSection();
                            throw createError;
                        }
                        Trace.endSection();
                    } catch (Throwable buildError) {
                        Trace.endSection();
                        throw buildError;
                    }
                    Trace.endSection();
                    // The callback is read again under the lock because it may have been cleared
                    // while the font was loading; in that case the result is dropped.
                    synchronized (loader.lock) {
                        MetadataCallback callback = loader.callback;
                        if (callback != null) {
                            callback.onLoaded(metadata);
                        }
                    }
                    // cleanUp runs after both the success and the failure delivery.
                    loader.cleanUp();
                    return;
                } catch (Throwable error) {
                    failure = error;
                }
                synchronized (loader.lock) {
                    MetadataCallback callback = loader.callback;
                    if (callback != null) {
                        callback.onFailed(failure);
                    }
                }
                loader.cleanUp();
                return;
            }
            case 10:
                // A fresh repository is created on each run and reports to the callback passed as
                // the target.
                new FreeServiceRepository().fetch((FreeServiceRepository.Callback) target);
                return;
            case 11: {
                MainActivity mainActivity = (MainActivity) target;
                // The prompt is considered only while the activity is alive, no dialog is open, no
                // premium service is active, and the user is either without a config, on the free
                // tier or disconnected.
                if (!mainActivity.isFinishing() && !mainActivity.isDestroyed() && mainActivity.shareDialog == null && mainActivity.pendingDialog == null && !mainActivity.subscriptions.hasActivePremiumService()
                        && (mainActivity.currentConfig == null || mainActivity.isFree || mainActivity.connectionState == V2rayConstants.CONNECTION_STATES.DISCONNECTED)) {
                    if (mainActivity.subscriptionLoading || mainActivity.connectionState == V2rayConstants.CONNECTION_STATES.CONNECTING) {
                        // While a subscription load or a connection attempt is in progress, the
                        // check is retried after 1200 ms instead of prompting.
                        mainActivity.scheduleRefresh(1200L);
                        return;
                    }
                    // Prompt to share at most twice a day, at least 30 minutes apart
                    Calendar calendar = Calendar.getInstance();
                    // Day of year is at most 366, so year*1000 plus day gives a distinct key for
                    // each day; for example, day 45 of year Y becomes Y*1000+45.
                    int today = (calendar.get(Calendar.YEAR) * 1000) + calendar.get(Calendar.DAY_OF_YEAR);
                    long currentTimeMillis = System.currentTimeMillis();
                    SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("midas_daily_share_prompt", Context.MODE_PRIVATE);
                    int storedDay = sharedPreferences.getInt("day", -1);
                    int count = 0;
                    // Stored count and timestamp count only for today's key; on a new day both
                    // start from zero.
                    if (storedDay == today) {
                        count = sharedPreferences.getInt("count", 0);
                    }
                    long lastAt;
                    if (storedDay == today) {
                        lastAt = sharedPreferences.getLong("last_at", 0L);
                    } else {
                        lastAt = 0L;
                    }
                    // Example: a first prompt at time t stores count 1; at t+20 min the gap of
                    // 1,200,000 ms is below 1,800,000, so the prompt is blocked; at t+31 min it
                    // shows and count becomes 2; after that it is blocked until the day key
                    // changes.
                    if (count < 2 && (lastAt <= 0L || currentTimeMillis - lastAt >= 1800000L)) {
                        // The prompt is recorded before the dialog is shown, so the limit holds
                        // even if showing it goes no further.
                        sharedPreferences.edit().putInt("day", today).putInt("count", count + 1).putLong("last_at", currentTimeMillis).apply();
                        mainActivity.showShareDialog();
                    }
                }
                return;
            }
            case 12: {
                ((View) target).setVisibility(View.GONE);
                ((View) target).setAlpha(1.0f);
                ((View) target).setTranslationY(0.0f);
                return;
            }
            case 13: {
                MainActivity activity = ((ImportResultCallback) target).activity;
                activity.binding.serviceText.setText(R.string.subscription_failed);
                Toast.makeText(activity, R.string.subscription_failed, Toast.LENGTH_LONG).show();
                return;
            }
            case 14: {
                AppLifecycleTracker tracker = (AppLifecycleTracker) target;
                LifecycleRegistry registry = tracker.registry;
                // Pause is dispatched before stop, and stop is dispatched only once a pause has
                // been marked, now or on an earlier run.
                if (tracker.pauseCount == 0) {
                    tracker.paused = true;
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                }
                if (tracker.startCount == 0 && tracker.paused) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                    tracker.stopped = true;
                }
                return;
            }
            case 15: {
                SideSheetBehavior sideSheetBehavior = ((SheetStateTask) target).behavior;
                int state = sideSheetBehavior.P;
                // A value of 2 is reset to 0; any other value is left unchanged.
                if (state != 2) {
                    return;
                }
                sideSheetBehavior.P = 0;
                return;
            }
            case 16:
                try {
                    HttpHelper.request("https://service.example/api/mobile/v1/telemetry/installation", "DELETE", (String) target, null);
                    return;
                } catch (Exception ignored) {
                    return;
                }
            // Any kind not listed, including negative values, casts the target to TextInputLayout.
            default: {
                TextInputLayout layout = (TextInputLayout) target;
                layout.d.requestLayout();
                return;
            }
        }
    }

    /**
     * Kind and target are stored unchecked; the caller must pair each kind with a target of the
     * type that case casts to.
     */
    public SingleTargetTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
