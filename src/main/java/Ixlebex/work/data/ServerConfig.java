/*
 * Holds one parsed server entry. Its identity fields are fixed at construction, while latency and
 * selection are plain mutable fields with no synchronisation.
 */
package Ixlebex.work.data;

/**
 * Represents a parsed server config item.
 */
public final class ServerConfig {
    /**
     * Negative sentinels, so any non-negative value can hold a measured latency.
     */
    public static final long LATENCY_WAITING = -2;
    public static final long LATENCY_FAILED = -1;

    public final String name;
    public final String protocol;
    public final String config;
    public final String country;
    public final String countryCode;
    public final boolean premium;
    /**
     * Every new entry starts in the waiting state.
     */
    public long latency = LATENCY_WAITING;
    public boolean selected;

    public ServerConfig(
            String name,
            String protocol,
            String config,
            String countryCode,
            boolean premium) {
        // Delegates with an empty country name.
        this(name, protocol, config, "", countryCode, premium);
    }

    public ServerConfig(
            String name,
            String protocol,
            String config,
            String country,
            String countryCode,
            boolean premium) {
        this.name = name;
        this.protocol = protocol;
        this.config = config;
        this.country = country;
        this.countryCode = countryCode;
        this.premium = premium;
    }
}
