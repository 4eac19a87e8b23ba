package unnamed;

import Ixlebex.work.data.ConfigNameParser;
import Ixlebex.work.data.ServerConfig;
import Ixlebex.work.data.SubscriptionRepository;

import java.util.List;

/**
 * One saved premium subscription as the server list shows it, with its servers parsed once.
 */
public final class ServerSubscription {
    public final SubscriptionRepository.Subscription subscription;
    public final List<ServerConfig> servers;
    /** Counts the removals run for this entry (TaskRunnable kind 9). */
    public int removedCount;

    public ServerSubscription(SubscriptionRepository.Subscription subscription) {
        this.subscription = subscription;
        this.servers = ConfigNameParser.parse(subscription, true);
    }
}
