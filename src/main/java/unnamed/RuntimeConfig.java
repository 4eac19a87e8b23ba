/*
 * Immutable values set once by the constructor. NetworkClient.parseVersion builds one with both
 * traffic totals at -1, and with activeUsers at -1 when the answer lacks it.
 */
package unnamed;

/**
 * What the splash screen learns from the version and statistics endpoints. Negative counts mean
 * unknown.
 */
public final class RuntimeConfig {
    public final boolean maintenance;
    public final boolean forceUpdate;
    /**
     * Read with getInt, so when the value is missing parseVersion throws instead of falling back
     * to a default.
     */
    public final int latestVersionCode;
    public final String latestVersionName;
    public final String updateUrl;
    /**
     * -1 when unknown; NetworkClient.parseActiveUsers can then supply the statistics count.
     */
    public final long activeUsers;
    public final long totalDownload;
    public final long totalUpload;

    public RuntimeConfig(boolean maintenance, boolean forceUpdate, int latestVersionCode, String latestVersionName,
                         String updateUrl, long activeUsers, long totalDownload, long totalUpload) {
        this.maintenance = maintenance;
        this.forceUpdate = forceUpdate;
        this.latestVersionCode = latestVersionCode;
        this.latestVersionName = latestVersionName;
        this.updateUrl = updateUrl;
        this.activeUsers = activeUsers;
        this.totalDownload = totalDownload;
        this.totalUpload = totalUpload;
    }
}
