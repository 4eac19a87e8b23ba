/*
 * Runs on the UI thread once the countries for the transfer dialog have loaded. It hides the
 * progress bar, fills the country field, wires both fields' click listeners, picks the first
 * country and its first server, and shows the fields and enables submit. The current pick is kept
 * in resultHandler.country and resultHandler.server, which selectCountry and the server field's
 * listener write.
 */
package unnamed;

import Ixlebex.work.data.ServiceCountryRepository;

import android.view.View;
import android.widget.ProgressBar;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

/**
 * Fills the transfer dialog with the loaded countries on the UI thread. The first country and its
 * first server are picked; picking another country lists its servers in the server field.
 */
public final class OptionsUpdateTask implements Runnable {
    public final CountryOptionsCallback callback;
    public final ResultHandler resultHandler;
    public final OptionsAdapter listAdapter;
    public final ProgressBar progressBar;
    public final TextInputLayout countryLayout;
    public final TextInputLayout cityLayout;
    public final List<ServiceCountryRepository.Country> countries;
    public final MaterialAutoCompleteTextView countryField;
    public final MaterialAutoCompleteTextView cityField;
    public final MaterialButton submitButton;

    public OptionsUpdateTask(CountryOptionsCallback callback, ResultHandler resultHandler,
                             OptionsAdapter listAdapter, ProgressBar progressBar,
                             TextInputLayout countryLayout, TextInputLayout cityLayout,
                             List<ServiceCountryRepository.Country> countries,
                             MaterialAutoCompleteTextView countryField,
                             MaterialAutoCompleteTextView cityField, MaterialButton submitButton) {
        this.callback = callback;
        this.resultHandler = resultHandler;
        this.listAdapter = listAdapter;
        this.progressBar = progressBar;
        this.countryLayout = countryLayout;
        this.cityLayout = cityLayout;
        this.countries = countries;
        this.countryField = countryField;
        this.cityField = cityField;
        this.submitButton = submitButton;
    }

    @Override
    public final void run() {
        // Options that arrive after the dialog was closed change no views.
        if (!resultHandler.owner.dialog.isShowing()) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        // Clearing before addAll keeps a repeated run from listing every country twice.
        listAdapter.clear();
        listAdapter.addAll(countries);
        countryField.setAdapter(listAdapter);
        countryField.setOnItemClickListener((parent, view, position, id) ->
                selectCountry((ServiceCountryRepository.Country) listAdapter.getItem(position)));
        cityField.setOnItemClickListener((parent, view, position, id) ->
                resultHandler.server = (ServiceCountryRepository.Server) parent.getItemAtPosition(position));
        // The list must not be empty and each country needs at least one server, or get(0) throws
        // here or in selectCountry.
        selectCountry(countries.get(0));
        countryLayout.setVisibility(View.VISIBLE);
        cityLayout.setVisibility(View.VISIBLE);
        submitButton.setEnabled(true);
    }

    private void selectCountry(ServiceCountryRepository.Country country) {
        resultHandler.country = country;
        // A new country always resets the server to its first one, so the picked server never
        // belongs to an earlier country.
        resultHandler.server = country.servers.get(0);
        // The false argument keeps setText from filtering the drop-down.
        countryField.setText(country.name, false);
        // A new adapter for each pick, built on the callback's activity, replaces the previous
        // country's servers in the server field.
        cityField.setAdapter(new OptionsAdapter(callback.activity, country.servers));
        cityField.setText(resultHandler.server.name, false);
    }
}
