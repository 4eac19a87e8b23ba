package unnamed;

import android.os.Handler;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

/**
 * Runs a task and posts its result through a Handler.
 */
public final class CallbackRunnable implements Runnable {

    public Handler handler;
    public Consumer callback;
    public Callable callable;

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
        handler.post(new DispatchRunnable(callback, 5, result));
    }
}
