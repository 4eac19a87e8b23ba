package unnamed;

import android.os.Handler;

/**
 * Runs a task and posts its result through a Handler.
 */
public final class CallbackRunnable implements Runnable {

    public Handler handler;
    public ResultCallback callback;
    public CallableTask callable;

    @Override
    public final void run() {
        Object result = null;
        try {
            // A thrown exception and a null result both reach the callback as null, so the
            // callback cannot tell them apart.
            result = callable.call();
        } catch (Exception e) {
            // result stays null on failure
        }
        final ResultCallback callback = this.callback;
        handler.post(new DispatchRunnable(callback, 5, result));
    }
}
