package unnamed;

/**
 * Outcome of a device-time check; failed means a dialog is due.
 */
public final class TimeCheckState {
    public final boolean automaticEnabled;
    public final boolean inaccurate;
    /** Device clock minus network time; Long.MIN_VALUE when no network time was obtained. */
    public final long offsetMillis;
    public final boolean failed;

    public TimeCheckState(boolean automaticEnabled, boolean inaccurate, long offsetMillis, boolean failed) {
        this.automaticEnabled = automaticEnabled;
        this.inaccurate = inaccurate;
        this.offsetMillis = offsetMillis;
        this.failed = failed;
    }
}
