package unnamed;

import Ixlebex.work.data.SubscriptionRepository;
import Ixlebex.work.ui.MainActivity;

/**
 * Result of a deep-link import, handed to the main thread: TaskRunnable kind 7 applies the
 * subscription, SingleTargetTask kind 13 reports the failure.
 */
public final class ImportResultCallback implements SubscriptionRepository.Callback {
    public final MainActivity activity;

    public ImportResultCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(SubscriptionRepository.Subscription subscription) {
        activity.runOnUiThread(new TaskRunnable(this, 7, subscription));
    }

    @Override
    public void onError(Exception error) {
        activity.runOnUiThread(new SingleTargetTask(13, this));
    }
}
