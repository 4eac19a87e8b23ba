package unnamed;

import Ixlebex.work.R;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Updates the transfer dialog on the UI thread. Kind 0: the transfer is done, so the dialog
 * closes and the server list offers the new link. Kind 1: the options could not be loaded, and
 * the error's message (or a generic text) is shown.
 */
public final class StatusUpdateTask implements Runnable {
    public final ResultHandler resultHandler;
    public final ProgressBar progressBar;
    public final TextView statusText;
    public final Exception error;
    public final int kind;

    public StatusUpdateTask(ResultHandler resultHandler, ProgressBar progressBar, TextView statusText,
                            Exception error, int kind) {
        this.resultHandler = resultHandler;
        this.progressBar = progressBar;
        this.statusText = statusText;
        this.error = error;
        this.kind = kind;
    }

    @Override
    public final void run() {
        CountryTransferHelper owner = resultHandler.owner;
        // A result that arrives after the dialog was closed changes no views.
        if (!owner.dialog.isShowing()) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        if (kind == 0) {
            owner.dialog.dismiss();
            owner.offerLink(resultHandler.result);
            return;
        }
        String detail = error.getMessage();
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(detail == null || detail.trim().isEmpty()
                ? owner.context.getString(R.string.country_options_failed)
                : detail.trim());
    }
}
