/*
 * Receives the outcome of a country-options request and moves all view work onto the activity's UI
 * thread. onError wraps the exception, progress bar and status text in a StatusUpdateTask.
 * onSuccess wraps the result list, adapter, both input layouts and fields, and the submit button
 * in an OptionsUpdateTask. Both are handed to runOnUiThread, so the views are only touched on the
 * UI thread whichever thread delivers the callback.
 */
package unnamed;

import Ixlebex.work.data.ServiceCountryRepository;
import Ixlebex.work.ui.ServersActivity;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

/**
 * Callback handler for ServiceCountryRepository.OptionsCallback.
 */
public final class CountryOptionsCallback implements ServiceCountryRepository.OptionsCallback {

    /**
     * Every view and helper is captured once in the constructor and only forwarded to the update
     * tasks; this class never reads or changes them itself.
     */
    public final ServersActivity activity;
    public final OptionsAdapter listAdapter;
    public final ResultHandler resultHandler;
    public final MaterialButton submitButton;
    public final TextInputLayout cityLayout;
    public final ProgressBar progressBar;
    public final TextInputLayout countryLayout;
    public final MaterialAutoCompleteTextView countryField;
    public final MaterialAutoCompleteTextView cityField;
    public final TextView statusText;

    public CountryOptionsCallback(
            ServersActivity activity,
            ResultHandler resultHandler,
            OptionsAdapter listAdapter,
            ProgressBar progressBar,
            TextInputLayout countryLayout,
            TextInputLayout cityLayout,
            MaterialAutoCompleteTextView countryField,
            MaterialAutoCompleteTextView cityField,
            MaterialButton submitButton,
            TextView statusText
    ) {
        this.listAdapter = listAdapter;
        this.resultHandler = resultHandler;
        this.progressBar = progressBar;
        this.countryLayout = countryLayout;
        this.cityLayout = cityLayout;
        this.countryField = countryField;
        this.cityField = cityField;
        this.submitButton = submitButton;
        this.statusText = statusText;
        this.activity = activity;
    }

    @Override
    public final void onError(Exception error) {
        // The trailing 1 is passed through unchanged; StatusUpdateTask decides what it means.
        StatusUpdateTask task = new StatusUpdateTask(this.resultHandler, this.progressBar, statusText, error, 1);
        this.activity.runOnUiThread(task);
    }

    @Override
    public final void onSuccess(List result) {
        // The callback passes itself first, and the result list goes through untyped and
        // unchecked.
        OptionsUpdateTask task = new OptionsUpdateTask(this, this.resultHandler, this.listAdapter, this.progressBar, this.countryLayout, this.cityLayout, result, this.countryField, this.cityField, this.submitButton);
        this.activity.runOnUiThread(task);
    }
}
