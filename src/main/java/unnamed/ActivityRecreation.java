package unnamed;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The reflective hooks that recreate an activity through the activity thread on API 27 and lower
 * (SingleTargetTask kind 0). A hook that cannot be found is null, and plain recreate() runs
 * instead.
 */
public abstract class ActivityRecreation {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final Field mainThreadField = activityField("mMainThread");
    public static final Field tokenField = activityField("mToken");
    /** ActivityThread.performStopActivity(IBinder, boolean, String). */
    public static final Method stopActivityMethod = threadMethod("performStopActivity",
            IBinder.class, boolean.class, String.class);
    /** ActivityThread.performStopActivity(IBinder, boolean), the older form. */
    public static final Method stopActivityLegacyMethod = threadMethod("performStopActivity",
            IBinder.class, boolean.class);
    /** ActivityThread.requestRelaunchActivity, used on API 26 and 27 only. */
    public static final Method relaunchActivityMethod = Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27
            ? threadMethod("requestRelaunchActivity", IBinder.class, java.util.List.class, java.util.List.class,
                    int.class, boolean.class, android.content.res.Configuration.class,
                    android.content.res.Configuration.class, boolean.class, boolean.class)
            : null;

    private static Field activityField(String name) {
        try {
            Field field = Activity.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (Throwable e) {
            return null;
        }
    }

    private static Method threadMethod(String name, Class... parameterTypes) {
        try {
            Method method = Class.forName("android.app.ActivityThread").getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Posts the stop of the old instance to the main thread; a failing hook is ignored.
     */
    static void stop(final Activity activity, final Object token) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Object mainThread = mainThreadField.get(activity);
                    if (stopActivityMethod != null) {
                        stopActivityMethod.invoke(mainThread, token, Boolean.FALSE, "onPause");
                    } else {
                        stopActivityLegacyMethod.invoke(mainThread, token, Boolean.FALSE);
                    }
                } catch (Throwable ignored) {
                }
            }
        });
    }
}
