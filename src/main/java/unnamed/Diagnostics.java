package unnamed;

import android.util.Log;

/**
 * Logs why input was refused; the caller then returns its "nothing" value.
 */
public abstract class Diagnostics {

    public static void warn(String message) {
        Log.w("Midas", message);
    }
}
