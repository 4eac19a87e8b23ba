package unnamed;

import android.content.Context;
import android.os.Process;

/**
 * Permission helpers for the main screen.
 */
public abstract class ContextHelper {

    public static int permissionState(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /**
     * Signature permission of this package that keeps a receiver registered before API 26 private
     * to the app.
     */
    public static String receiverPermission(Context context) {
        return context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}
