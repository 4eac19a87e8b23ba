package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Watches an activity recreated through the activity thread (SingleTargetTask kind 0). Once the
 * relaunch has begun, the old instance's pause is followed by a stop through the stop hook, which
 * the relaunch alone skips on the versions that need this path.
 */
public final class RecreateCallbacks implements Application.ActivityLifecycleCallbacks {
    /** The token of the instance being relaunched; set when the relaunch begins. */
    public Object token;
    private Activity activity;

    public RecreateCallbacks(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onActivityPaused(Activity paused) {
        if (paused == activity && token != null) {
            Object stoppedToken = token;
            // Stopped at most once; the old instance is not watched any further.
            activity = null;
            ActivityRecreation.stop(paused, stoppedToken);
        }
    }

    @Override
    public final void onActivityDestroyed(Activity destroyed) {
        if (destroyed == activity) {
            activity = null;
        }
    }

    @Override
    public final void onActivityCreated(Activity created, Bundle savedInstanceState) {
    }

    @Override
    public final void onActivityStarted(Activity started) {
    }

    @Override
    public final void onActivityResumed(Activity resumed) {
    }

    @Override
    public final void onActivityStopped(Activity stopped) {
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
