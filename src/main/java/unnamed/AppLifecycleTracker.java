package unnamed;

import androidx.lifecycle.LifecycleRegistry;

/**
 * Tracks the app's activities as one lifecycle: pauseCount counts the resumed ones and startCount
 * the started ones. SingleTargetTask kind 14 sends ON_PAUSE and ON_STOP once they drop to zero.
 */
public final class AppLifecycleTracker {
    public final LifecycleRegistry registry;
    public int pauseCount;
    public int startCount;
    public boolean paused;
    public boolean stopped;

    public AppLifecycleTracker(LifecycleRegistry registry) {
        this.registry = registry;
    }
}
