package unnamed;

import android.util.Log;

/**
 * Logs why input was refused, before the caller returns null or throws.
 */
public abstract class Diagnostics {

    public static void warn(String message) {
        Log.w("Midas", message);
    }
}
