/*
 * Calls the five-argument Context.registerReceiver, which exists from API 26, passing flags
 * through unchanged and returning its result: the first matching sticky broadcast, or null.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

/**
 * Registers a receiver with export flags, available from API 26.
 */
public abstract class ReceiverCompat26 {

    public static Intent register(Context context, BroadcastReceiver receiver, IntentFilter filter,
            String permission, Handler scheduler, int flags) {
        return context.registerReceiver(receiver, filter, permission, scheduler, flags);
    }
}
