package unnamed;

import android.content.Intent;

/**
 * Result of an activity started for a result.
 */
public final class LaunchResult {
    public final int resultCode;
    public final Intent data;

    public LaunchResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }
}
