/*
 * Shows a pickable server list in one of two modes, chosen once in onCreate from the launching
 * intent. In free mode it asks the free service, receives the free subscription through the two
 * onSuccess callbacks on a background thread, and hands the parsed servers to the UI thread. In
 * premium mode load() fills subscriptions from the saved entries and redraws each one as its
 * background update lands. refresh() clears the list and rebuilds every row from that state.
 * Tapping any server row returns its config and label as the activity result and finishes.
 */
package Ixlebex.work.ui;

import Ixlebex.work.R;
import Ixlebex.work.data.ConfigNameParser;
import Ixlebex.work.data.FreeServiceRepository;
import Ixlebex.work.data.ServerConfig;
import Ixlebex.work.data.SubscriptionRepository;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.CountryTransferHelper;
import unnamed.ServerSubscription;
import unnamed.TaskRunnable;
import unnamed.SingleTargetTask;

/**
 * Server list, opened for a result with the extra "server_mode": "free" lists the free service's
 * servers, "premium" the saved subscriptions with their servers, usage and actions. A pick ends
 * the screen with RESULT_OK and the selected_* extras.
 */
public final class ServersActivity extends Activity
        implements FreeServiceRepository.Callback, SubscriptionRepository.Callback {
    /**
     * Entries in display order. An update replaces an entry at its own index, so the order stays
     * that of savedAll().
     */
    public final List<ServerSubscription> subscriptions = new ArrayList<>();
    /**
     * Filled alongside subscriptions in load(), with one url per saved entry; being a set, a
     * repeated url is kept once.
     */
    public final Set<String> subscriptionUrls = new HashSet<>();
    /**
     * Replaced whole on the UI thread; it starts empty, so a refresh before the answer arrives
     * draws nothing.
     */
    private List<ServerConfig> freeServers = new ArrayList<>();
    private SubscriptionRepository repository;
    private boolean premium;
    private LinearLayout list;
    private ProgressBar progress;
    private TextView status;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servers);
        list = findViewById(R.id.serversList);
        progress = findViewById(R.id.serversProgress);
        status = findViewById(R.id.serversStatus);
        repository = new SubscriptionRepository(this);
        // A missing extra gives null, which "premium".equals treats as false, so anything but
        // "premium" means free mode.
        premium = "premium".equals(getIntent().getStringExtra("server_mode"));
        ((TextView) findViewById(R.id.serversTitle)).setText(premium ? R.string.servers_premium : R.string.servers_free);
        if (premium) {
            load();
        } else {
            // The spinner stays until onSuccess(Subscription) or showStatus hides it.
            progress.setVisibility(View.VISIBLE);
            // The free service names its subscription, which onSuccess below then downloads.
            new SingleTargetTask(10, this).run();
        }
    }

    /** Lists the saved subscriptions, then updates each from the server in the background. */
    public final void load() {
        // Clearing first lets load() run again without listing entries twice.
        subscriptions.clear();
        subscriptionUrls.clear();
        for (SubscriptionRepository.Subscription saved : repository.savedAll()) {
            subscriptions.add(new ServerSubscription(saved));
            subscriptionUrls.add(saved.url);
            // The update's answer is moved to the UI thread before it touches subscriptions,
            // because refresh() rebuilds views that belong to that thread.
            repository.refresh(saved, new SubscriptionRepository.Callback() {
                @Override
                public void onSuccess(SubscriptionRepository.Subscription updated) {
                    runOnUiThread(() -> {
                        // An entry removed meanwhile stays removed.
                        for (int index = 0; index < subscriptions.size(); index++) {
                            if (subscriptions.get(index).subscription.url.equals(updated.url)) {
                                subscriptions.set(index, new ServerSubscription(updated));
                                refresh();
                                return;
                            }
                        }
                    });
                }

                @Override
                public void onError(Exception error) {
                    // The saved copy stays listed.
                }
            });
        }
        // Draws the saved copies at once, before any update answers.
        refresh();
    }

    /** Shows the current entries again. */
    public final void refresh() {
        list.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        // Free mode shows only server rows; the status view keeps whatever showStatus last set.
        if (!premium) {
            for (ServerConfig server : freeServers) {
                addServer(inflater, server);
            }
            return;
        }
        // The "no saved service" text shows only for an empty list, and it is hidden again once
        // entries exist.
        status.setVisibility(subscriptions.isEmpty() ? View.VISIBLE : View.GONE);
        status.setText(R.string.no_saved_service);
        long now = System.currentTimeMillis();
        for (ServerSubscription item : subscriptions) {
            SubscriptionRepository.Subscription subscription = item.subscription;
            View row = inflater.inflate(R.layout.item_subscription, list, false);
            ((TextView) row.findViewById(R.id.subscriptionName)).setText(subscription.name);
            SubscriptionRepository.Usage usage = subscription.usage;
            // Known usage reads as used and total in short size form; otherwise the plan text
            // stands in its place.
            String usageText = usage.isKnown() ? getString(R.string.subscription_usage,
                    Formatter.formatShortFileSize(this, usage.usedBytes),
                    Formatter.formatShortFileSize(this, usage.totalBytes)) : subscription.plan;
            // The expiry line is added under either text whenever the service gave one.
            if (!usage.expiresAt.isEmpty()) {
                usageText += "\n" + getString(R.string.subscription_expires, usage.expiresAt);
            }
            ((TextView) row.findViewById(R.id.subscriptionUsage)).setText(usageText);
            // All rows are judged against the single now read above, so one redraw cannot split on
            // a clock edge.
            row.findViewById(R.id.subscriptionInactive).setVisibility(
                    SubscriptionRepository.isActivePremiumService(subscription, now) ? View.GONE : View.VISIBLE);
            row.findViewById(R.id.subscriptionRemoveButton).setOnClickListener(view -> {
                repository.remove(subscription.url);
                new TaskRunnable(this, 9, item).run();
            });
            row.findViewById(R.id.subscriptionTransferButton).setOnClickListener(
                    view -> new CountryTransferHelper(this, subscription).show());
            list.addView(row);
            // Each subscription's servers follow directly under its own row.
            for (ServerConfig server : item.servers) {
                addServer(inflater, server);
            }
        }
    }

    private void addServer(LayoutInflater inflater, ServerConfig server) {
        View row = inflater.inflate(R.layout.item_server, list, false);
        ((TextView) row.findViewById(R.id.serverName)).setText(server.name);
        ((TextView) row.findViewById(R.id.serverCountry)).setText(
                ConfigNameParser.countryDisplayName(server.countryCode, server.country) + " · " + server.protocol);
        // selected_is_free is the inverse of server.premium; the caller reads the server's config
        // from the selected_config extra.
        row.setOnClickListener(view -> {
            setResult(RESULT_OK, new Intent()
                    .putExtra("selected_config", server.config)
                    .putExtra("selected_label", server.name)
                    .putExtra("selected_is_free", !server.premium)
                    .putExtra("selected_country_code", server.countryCode));
            finish();
        });
        list.addView(row);
    }

    /** The free service's answer, on a background thread. */
    @Override
    public final void onSuccess(FreeServiceRepository.FreeServiceConfig config) {
        // This runs off the UI thread, so the status change is posted to it.
        if (!config.enabled) {
            runOnUiThread(() -> showStatus(R.string.no_free_server));
            return;
        }
        // Downloads the free subscription on this thread; onSuccess(Subscription) gets it.
        new TaskRunnable(this, 12, config.subscriptionUrl).run();
    }

    /** The free subscription, on a background thread. */
    @Override
    public final void onSuccess(SubscriptionRepository.Subscription subscription) {
        // A null subscription becomes an empty list, which ends in the no_free_server status
        // below. Parsing happens here, off the UI thread.
        List<ServerConfig> servers = subscription == null
                ? new ArrayList<>() : ConfigNameParser.parse(subscription.configs, false);
        runOnUiThread(() -> {
            freeServers = servers;
            if (servers.isEmpty()) {
                showStatus(R.string.no_free_server);
                return;
            }
            progress.setVisibility(View.GONE);
            refresh();
        });
    }

    @Override
    public final void onError(Exception error) {
        // Any failure reported to this callback replaces the spinner with servers_failed.
        runOnUiThread(() -> showStatus(R.string.servers_failed));
    }

    private void showStatus(int text) {
        progress.setVisibility(View.GONE);
        status.setVisibility(View.VISIBLE);
        status.setText(text);
    }
}
