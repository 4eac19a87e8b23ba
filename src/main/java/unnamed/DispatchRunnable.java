package unnamed;

import android.app.Application;

import java.util.function.Consumer;

/**
 * Hands a value on to its target on the handler's thread; kind selects how.
 */
public final class DispatchRunnable implements Runnable {
    public final Object target;
    public final int kind;
    public final Object value;

    public DispatchRunnable(Object target, int kind, Object value) {
        this.target = target;
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1:
                // The relaunch has begun: the callbacks now know the token of the old instance.
                ((RecreateCallbacks) target).token = value;
                return;
            case 2:
                ((Application) target).unregisterActivityLifecycleCallbacks((RecreateCallbacks) value);
                return;
            default:
                // Kind 5: the result of a CallbackRunnable.
                ((Consumer) target).accept(value);
        }
    }
}
