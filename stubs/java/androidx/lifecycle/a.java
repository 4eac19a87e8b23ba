// Stand-in for AndroidX Lifecycle's registry (not served by the registries here): it keeps the
// last lifecycle event that d() handled, under the short names the app's code uses.
package androidx.lifecycle;

import unnamed.LifecycleEvent;

public class a {
    private LifecycleEvent lastEvent;

    /** Moves the lifecycle on by the given event. */
    public void d(LifecycleEvent event) {
        lastEvent = event;
    }
}
