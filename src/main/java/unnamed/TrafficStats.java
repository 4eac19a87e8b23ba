package unnamed;

/**
 * The service's usage statistics: active users and all-time traffic in bytes, -1 when unknown.
 */
public final class TrafficStats {
    public final long activeUsers;
    public final long totalDownload;
    public final long totalUpload;

    public TrafficStats(long activeUsers, long totalDownload, long totalUpload) {
        this.activeUsers = activeUsers;
        this.totalDownload = totalDownload;
        this.totalUpload = totalUpload;
    }
}
