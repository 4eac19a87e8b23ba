package unnamed;

import Ixlebex.work.data.ServiceCountryRepository;
import Ixlebex.work.data.SubscriptionRepository;

/**
 * Holds the country and server picked in the transfer dialog and takes the transfer's outcome.
 * Both outcomes arrive on a background thread and are handed to the UI thread.
 */
public final class ResultHandler implements ServiceCountryRepository.TransferCallback {
    public final CountryTransferHelper owner;
    public ServiceCountryRepository.Country country;
    public ServiceCountryRepository.Server server;
    public ServiceCountryRepository.TransferResult result;

    public ResultHandler(CountryTransferHelper owner) {
        this.owner = owner;
    }

    @Override
    public final void onSuccess(ServiceCountryRepository.TransferResult result) {
        // The new service takes the old one's place in storage before the screen hears of it.
        new SubscriptionRepository(owner.context).replace(owner.subscription.url, result.subscription);
        this.result = result;
        owner.context.runOnUiThread(new StatusUpdateTask(this, owner.progressBar, owner.statusText, null, 0));
    }

    @Override
    public final void onError(Exception error) {
        owner.context.runOnUiThread(new FailureUiUpdater(owner, owner.dialog, owner.progressBar,
                owner.submitButton, owner.statusText, error));
    }
}
