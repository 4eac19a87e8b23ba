package unnamed;

import android.app.Activity;

/**
 * Carries the splash screen from the startup check (TaskRunnable kind 1) to the task that applies
 * its result on the main thread (kind 2).
 */
public final class MiddlewareCallback {
    public final Activity activity;

    public MiddlewareCallback(Activity activity) {
        this.activity = activity;
    }
}
