package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the public IP checks one at a time.
 */
public abstract class IpChecker {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
}
