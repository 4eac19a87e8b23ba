/*
 * Runnable that shows a country-transfer failure inside a dialog: it hides the progress bar,
 * re-enables the retry button and reveals a message built from the exception. The owner supplies
 * the context used to look up the strings.
 */
package unnamed;

import Ixlebex.work.R;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

public final class FailureUiUpdater implements Runnable {
    public final CountryTransferHelper owner;
    public final Exception error;
    public final MessageDialog dialog;
    public final ProgressBar progressBar;
    public final MaterialButton retryButton;
    public final TextView messageView;

    public FailureUiUpdater(CountryTransferHelper owner, MessageDialog dialog, ProgressBar progressBar,
                     MaterialButton retryButton, TextView messageView, Exception error) {
        this.owner = owner;
        this.dialog = dialog;
        this.progressBar = progressBar;
        this.retryButton = retryButton;
        this.messageView = messageView;
        this.error = error;
    }

    @Override
    public final void run() {
        Context context = owner.context;
        // If the dialog has already been closed, the run does nothing, so a late failure leaves
        // the views untouched.
        if (!dialog.isShowing()) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        retryButton.setEnabled(true);
        messageView.setVisibility(View.VISIBLE);
        String detail = error.getMessage();
        // A null or blank exception message falls back to the generic failure text. Otherwise the
        // trimmed message is formatted in, so "  timeout " shows as "timeout".
        messageView.setText(detail == null || detail.trim().isEmpty()
                ? context.getString(R.string.country_transfer_failed)
                : context.getString(R.string.country_transfer_failed_detail, detail.trim()));
    }
}
