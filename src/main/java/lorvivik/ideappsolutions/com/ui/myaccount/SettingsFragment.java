/*
 * Loads the account settings screen and saves changes to it. onViewCreated starts four loads side
 * by side: languages through LanguageSpinnerAdapter, countries through CountryApi, time zones
 * through DateTimeZoneApi and the user's data through UserApi. Each load reports to
 * asyncTaskCompleted, which counts pendingTasks down from TASK_COUNT. Once all four have
 * succeeded, it selects the user's saved values and swaps the progress bar for the content. The
 * first failure shows a message whose button leaves the screen. The save button builds a new
 * UserData from the current selections, checks it with validar, sends it with
 * UserApi.storeSettings and, on success, updates the in-memory user data held by MainActivity.
 */
package lorvivik.ideappsolutions.com.ui.myaccount;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;

import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import java.util.ArrayList;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.api.CompletionListener;
import lorvivik.ideappsolutions.com.api.CountryApi;
import lorvivik.ideappsolutions.com.api.DateTimeZoneApi;
import lorvivik.ideappsolutions.com.api.UserApi;
import lorvivik.ideappsolutions.com.framework.FragmentUtils;
import lorvivik.ideappsolutions.com.infrastructure.MsgBox;
import lorvivik.ideappsolutions.com.models.Country;
import lorvivik.ideappsolutions.com.models.DateTimeZone;
import lorvivik.ideappsolutions.com.models.Language;
import lorvivik.ideappsolutions.com.models.UserData;
import lorvivik.ideappsolutions.com.ui.BaseFragment;
import lorvivik.ideappsolutions.com.ui.MainActivity;
import lorvivik.ideappsolutions.com.ui.languages.LanguageSpinnerAdapter;

public class SettingsFragment extends BaseFragment {
    /**
     * Must match the number of loads started in onViewCreated: three spinners plus the account
     * data. If a load is added without raising it, the count reaches zero before everything has
     * arrived. If it is set too high, the count never reaches zero and the content stays hidden.
     */
    private static final int TASK_COUNT = 4;

    private ArrayList<Language> languages;
    private ArrayList<Country> countries;
    private ArrayList<DateTimeZone> dateTimeZones;
    private UserData userData;
    private View progressBar;
    private View contentLayout;
    private Spinner translationsLocaleSpinner;
    private SearchableSpinner countryIdSpinner;
    private SearchableSpinner dateTimeZoneSpinner;
    private CheckBox communicationsConsentCheckbox;
    /**
     * Set by errorAlCargar on the first failed load. While it is true, later completions are
     * ignored, so the load error is shown only once and the content is never revealed.
     */
    private boolean loadDataError;
    /**
     * Counts down in asyncTaskCompleted. The content is filled in only when it reaches zero with
     * no failure.
     */
    private int pendingTasks;

    public SettingsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentUtils.setTitleFromStringId(this, R.string.dest_settings);

        progressBar = view.findViewById(R.id.progress_bar);
        contentLayout = view.findViewById(R.id.content_layout);
        translationsLocaleSpinner = view.findViewById(R.id.translations_locale_spinner);
        countryIdSpinner = view.findViewById(R.id.country_id_spinner);
        countryIdSpinner.setTitle("");
        dateTimeZoneSpinner = view.findViewById(R.id.datetime_zone_spinner);
        dateTimeZoneSpinner.setTitle("");
        communicationsConsentCheckbox = view.findViewById(R.id.communications_consent_checkbox);
        Button saveButton = view.findViewById(R.id.save_button);

        saveButton.setOnClickListener(onSaveButtonClicked);

        progressBar.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);

        // Both values are reset before any load starts, because each load's callback decrements
        // the count and checks the flag.
        pendingTasks = TASK_COUNT;
        loadDataError = false;

        initTranslationsLocaleSpinner((success, error) -> {
            asyncTaskCompleted(success);
        });
        initCountryIdSpinner((success, error) -> {
            asyncTaskCompleted(success);
        });
        initDateTimeZoneSpinner((success, error) -> {
            asyncTaskCompleted(success);
        });
        // The result is stored only on success. The selection step in asyncTaskCompleted reads
        // userData, and it only runs after every load has succeeded.
        UserApi.getMyAccountData(false, true, (success, data) -> {
            if (success) {
                SettingsFragment.this.userData = data;
            }
            asyncTaskCompleted(success);
        });
    }

    /**
     * Each call lowers pendingTasks by one. The first failure calls errorAlCargar, and the last
     * success fills in the form. For example, with four successes the count goes 4, 3, 2, 1, 0,
     * and at 0 the spinners, checkbox and content are set. With three successes and one failure,
     * the failure shows the error, and the content stays hidden even when the count reaches 0.
     */
    private void asyncTaskCompleted(boolean success) {
        // When the fragment is no longer in a usable state, the result is dropped without touching
        // views or the count.
        if (FragmentUtils.isSafe(this)) {
            pendingTasks -= 1;
            if (!loadDataError) {
                if (!success) {
                    errorAlCargar();
                } else if (pendingTasks == 0) {
                    // All tasks completed, and none failed
                    Language selectedLanguage = languages.stream().filter(i -> i.locale.equals(userData.translations_locale)).findFirst().orElse(null);
                    // If no language matches the saved locale, the spinner keeps its default first
                    // item. The negative-index check keeps setSelection from ever receiving -1.
                    if (selectedLanguage != null) {
                        int position = languages.indexOf(selectedLanguage);
                        if (position < 0) {
                            position = 0;
                        }
                        translationsLocaleSpinner.setSelection(position);
                    }

                    // Countries are matched by id. The first entry is the placeholder that
                    // initCountryIdSpinner adds, so with no match the prompt entry stays selected.
                    Country selectedCountry = countries.stream().filter(i -> i.id == userData.country_id).findFirst().orElse(null);
                    if (selectedCountry != null) {
                        int position = countries.indexOf(selectedCountry);
                        if (position < 0) {
                            position = 0;
                        }
                        countryIdSpinner.setSelection(position);
                    }

                    // Time zones are matched with equals on the id. A saved zone that isn't in the
                    // list leaves the first zone selected, because this list has no placeholder.
                    DateTimeZone selectedTimezone = dateTimeZones.stream().filter(i -> i.id.equals(userData.datetime_zone)).findFirst().orElse(null);
                    if (selectedTimezone != null) {
                        int position = dateTimeZones.indexOf(selectedTimezone);
                        if (position < 0) {
                            position = 0;
                        }
                        dateTimeZoneSpinner.setSelection(position);
                    }

                    communicationsConsentCheckbox.setChecked(userData.communicationsConsent);

                    // This is the only place where the form becomes visible, so it is shown only
                    // after every load has succeeded.
                    contentLayout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The adapter is given the same list that asyncTaskCompleted later searches, and fillLanguages
     * fills that list in place. The listener goes straight to fillLanguages, so its completion
     * counts as one of the four tasks.
     */
    private void initTranslationsLocaleSpinner(CompletionListener listener) {
        languages = new ArrayList<>();
        LanguageSpinnerAdapter adapter = new LanguageSpinnerAdapter(getContext(), languages);
        adapter.fillLanguages(listener);
        translationsLocaleSpinner.setAdapter(adapter);
    }

    /**
     * Puts a placeholder entry with id 0 at the front, labelled with the select-country prompt,
     * ahead of the server's countries. validar rejects id 0, so the user has to pick a real
     * country before saving.
     */
    private void initCountryIdSpinner(CompletionListener listener) {
        countries = new ArrayList<>();
        CountryApi.index((success, items) -> {
            // If the fragment is gone, the listener is never called, so the count is not lowered
            // for this result.
            if (FragmentUtils.isSafe(this)) {
                String error = null;
                if (success) {
                    Country country = new Country();
                    country.id = 0;
                    country.name = getString(R.string.settings_fragment_select_country);
                    countries.add(country);
                    countries.addAll(items);
                    // simple_list_item_1 shows each Country by its toString. The adapter wraps the
                    // same list, so its contents and positions are the ones used for selection.
                    ArrayAdapter<Country> adapter = new ArrayAdapter<Country>(getContext(), android.R.layout.simple_list_item_1, countries);
                    countryIdSpinner.setAdapter(adapter);
                } else {
                    error = getString(R.string.settings_fragment_get_countries_error);
                }
                if (listener != null) {
                    listener.onComplete(success, error);
                }
            }
        });
    }

    /**
     * Unlike the country list, this list holds only the server's items, so position 0 is a real
     * time zone.
     */
    private void initDateTimeZoneSpinner(CompletionListener listener) {
        dateTimeZones = new ArrayList<>();
        DateTimeZoneApi.index((success, items) -> {
            if (FragmentUtils.isSafe(this)) {
                String error = null;
                if (success) {
                    dateTimeZones.addAll(items);
                    ArrayAdapter<DateTimeZone> adapter = new ArrayAdapter<DateTimeZone>(getContext(), android.R.layout.simple_list_item_1, dateTimeZones);
                    dateTimeZoneSpinner.setAdapter(adapter);
                } else {
                    error = getString(R.string.settings_fragment_get_timezones_error);
                }
                if (listener != null) {
                    listener.onComplete(success, error);
                }
            }
        });
    }

    /**
     * Reads the selected item of each spinner and casts it to the type its adapter holds. The new
     * UserData carries only these four settings.
     */
    private View.OnClickListener onSaveButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            UserData newUserData = new UserData();
            Language language = (Language) translationsLocaleSpinner.getSelectedItem();
            Country country = (Country) countryIdSpinner.getSelectedItem();
            DateTimeZone dateTimeZone = (DateTimeZone) dateTimeZoneSpinner.getSelectedItem();

            newUserData.translations_locale = language.locale;
            newUserData.country_id = country.id;
            newUserData.datetime_zone = dateTimeZone.id;
            newUserData.communicationsConsent = communicationsConsentCheckbox.isChecked();

            // validar shows its own message, so an invalid save just returns without showing
            // progress.
            if (!validar(newUserData)) {
                return;
            }

            // The progress bar covers the save and is hidden in the callback, whatever the
            // outcome.
            progressBar.setVisibility(View.VISIBLE);

            UserApi.storeSettings(newUserData, (success, msgError) -> {
                // The result is handled only while the fragment's lifecycle is at least CREATED,
                // so the UI is not touched after the fragment is destroyed.
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                    progressBar.setVisibility(View.GONE);
                    if (success) {
                        Toast.makeText(getContext(), getString(R.string.settings_fragment_save_ok), Toast.LENGTH_LONG).show();
                        // Actualizamos los datos de usuario en memoria
                        UserData currentUserData = MainActivity.getUserData();
                        // Changes the shared object returned by MainActivity.getUserData in place,
                        // so other screens that read it see the new locale, country and zone
                        // without a reload.
                        currentUserData.translations_locale = newUserData.translations_locale;
                        currentUserData.country_id = newUserData.country_id;
                        currentUserData.datetime_zone = newUserData.datetime_zone;
                    } else {
                        // A message from the server takes priority and is shown in a dialog.
                        // Otherwise a generic toast is shown.
                        if (msgError != null) {
                            MsgBox.showString(getContext(), null, msgError);
                        } else {
                            Toast.makeText(getContext(), getString(R.string.settings_fragment_save_error), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }
    };

    /**
     * Rejects a country_id of 0, which is the placeholder at the top of the country list, and
     * shows the validation message. Every other id passes.
     */
    private boolean validar(UserData userData) {
        if (userData.country_id == 0) {
            MsgBox.showString(getContext(), null, getString(R.string.settings_fragment_validation_country));
            return false;
        }
        return true;
    }

    /**
     * Sets the flag before showing the message so that later completions stay silent. The
     * message's button navigates up, leaving the screen, because the form can't be filled in.
     */
    private void errorAlCargar() {
        loadDataError = true;
        MsgBox.showString(getContext(), null, getString(R.string.settings_fragment_load_error), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().getNavController().navigateUp();
            }
        });
    }
}
