package unnamed;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds the lock that guards the emoji registry while it is rebuilt or read.
 */
public final class LockHolder {
    public final Lock lock = new ReentrantLock();
}
