/*
 * Runs the country transfer of one subscription in a dialog. The constructor inflates the dialog
 * and keeps its progress bar, submit button and status text. show wires the buttons and starts
 * loading the options through a CountryOptionsCallback, and the submit button it wires is the way
 * into transfer. One ResultHandler is shared by the options callback and the transfer request.
 * transfer sends that handler's country and server fields, and offerLink opens a second dialog
 * with the new link.
 */
package unnamed;

import Ixlebex.work.R;
import Ixlebex.work.data.ServiceCountryRepository;
import Ixlebex.work.data.SubscriptionRepository;
import Ixlebex.work.ui.ServersActivity;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Collections;

/**
 * The country transfer dialog of one premium subscription: loads the other countries and
 * servers (TaskRunnable kind 11), transfers to the picked one, and then offers the new link.
 */
public final class CountryTransferHelper {
    public final ServersActivity context;
    public final SubscriptionRepository.Subscription subscription;
    public final MessageDialog dialog;
    public final ProgressBar progressBar;
    public final MaterialButton submitButton;
    public final TextView statusText;
    /**
     * Given both to the options callback and, as the listener, to the transfer request; transfer
     * sends its country and server fields.
     */
    public final ResultHandler resultHandler;

    public CountryTransferHelper(ServersActivity context, SubscriptionRepository.Subscription subscription) {
        this.context = context;
        this.subscription = subscription;
        dialog = DialogFactory.create(context, R.layout.dialog_country_transfer);
        progressBar = dialog.findViewById(R.id.transferProgress);
        submitButton = dialog.findViewById(R.id.transferSubmitButton);
        statusText = dialog.findViewById(R.id.transferStatus);
        resultHandler = new ResultHandler(this);
    }

    /** Shows the dialog and starts loading the options; the pick is enabled once they arrive. */
    public final void show() {
        TextInputLayout countryLayout = dialog.findViewById(R.id.transferCountryLayout);
        TextInputLayout cityLayout = dialog.findViewById(R.id.transferServerLayout);
        // Starts with no options; the callback receives it together with both fields and the
        // submit button.
        OptionsAdapter adapter = new OptionsAdapter(context, Collections.emptyList());
        CountryOptionsCallback callback = new CountryOptionsCallback(context, resultHandler, adapter,
                progressBar, countryLayout, cityLayout,
                (MaterialAutoCompleteTextView) dialog.findViewById(R.id.transferCountryField),
                (MaterialAutoCompleteTextView) dialog.findViewById(R.id.transferServerField),
                submitButton, statusText);
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(view -> transfer());
        dialog.findViewById(R.id.transferCloseButton).setOnClickListener(view -> dialog.dismiss());
        dialog.show();
        // Kind 11 loads the options for this subscription's url and reports them to the callback
        // built above.
        new TaskRunnable(subscription.url, 11, callback).run();
    }

    /** Also the retry: FailureUiUpdater enables the button again after a failure. */
    public final void transfer() {
        // Disabled while the request runs so a second tap cannot send a duplicate transfer; any
        // earlier status text is hidden.
        submitButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.GONE);
        new ServiceCountryRepository().transfer(subscription.url, resultHandler.country,
                resultHandler.server, resultHandler);
    }

    /** Reloads the list with the new service and offers to copy its link (TaskRunnable kind 10). */
    public final void offerLink(ServiceCountryRepository.TransferResult result) {
        // The list is reloaded first, so the new service appears even when the user closes the
        // offer without copying.
        context.load();
        MessageDialog offer = DialogFactory.create(context, R.layout.dialog_message);
        ((TextView) offer.findViewById(R.id.dialogEyebrow)).setText(R.string.change_country);
        ((TextView) offer.findViewById(R.id.dialogTitle)).setText(R.string.country_changed);
        ((TextView) offer.findViewById(R.id.dialogMessage)).setText(result.subscriptionUrl);
        MaterialButton secondary = offer.findViewById(R.id.dialogSecondaryButton);
        MaterialButton primary = offer.findViewById(R.id.dialogPrimaryButton);
        secondary.setText(R.string.close);
        primary.setText(R.string.copy_link);
        // The secondary button and the close button both only dismiss the offer.
        secondary.setOnClickListener(view -> offer.dismiss());
        offer.findViewById(R.id.dialogCloseButton).setOnClickListener(view -> offer.dismiss());
        primary.setOnClickListener(view -> {
            // Kind 10 receives the whole result; the offer closes once the task has run.
            new TaskRunnable(context, 10, result).run();
            offer.dismiss();
        });
        offer.show();
    }
}
