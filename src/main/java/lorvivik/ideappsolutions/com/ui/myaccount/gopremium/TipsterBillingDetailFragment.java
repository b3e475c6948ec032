/*
 * Loads a user's billing details (name, tax ID, address, bank account) into a form, lets the user
 * edit them and submits them. onViewCreated binds the views, shows the progress bar and calls
 * TipsterBillingDetailApi.index. Its callback fills the country and province spinners with a
 * placeholder at index 0, preselects the stored ids, fills the text fields and calls
 * updateControls, which switches province and bank fields by whether Spain is selected. On save,
 * the click handler builds a new TipsterBillingDetail from the fields, validate checks it in a
 * fixed order, and TipsterBillingDetailApi.invoke posts it. The static userData decides the title,
 * the labels, the privacy requirement and the navigation after saving.
 */
package lorvivik.ideappsolutions.com.ui.myaccount.gopremium;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;

import com.google.android.material.textfield.TextInputLayout;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import java.util.ArrayList;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.api.TipsterBillingDetailApi;
import lorvivik.ideappsolutions.com.framework.FragmentUtils;
import lorvivik.ideappsolutions.com.framework.SpinnerUtils;
import lorvivik.ideappsolutions.com.framework.StringUtils;
import lorvivik.ideappsolutions.com.framework.TextLinksUtils;
import lorvivik.ideappsolutions.com.infrastructure.MsgBox;
import lorvivik.ideappsolutions.com.models.Country;
import lorvivik.ideappsolutions.com.models.Province;
import lorvivik.ideappsolutions.com.models.TipsterBillingDetail;
import lorvivik.ideappsolutions.com.models.UserData;
import lorvivik.ideappsolutions.com.ui.BaseFragment;

/**
 * Fragment backing the billing-detail form; all state lives in its view fields and in the lists
 * loaded from the server.
 */
public class TipsterBillingDetailFragment extends BaseFragment {
    // region Tipos, variables, controles
    public static UserData userData;

    private View progressBar;
    private View contentLayout;
    private EditText nombreTexto;
    private EditText apellidosTexto;
    private SearchableSpinner paisIdSpinner;
    private EditText nifTexto;
    private SearchableSpinner provinciaIdSpinner;
    private TextInputLayout provinciaTextInputLayout;
    private EditText provinciaTexto;
    private EditText zipCodeTexto;
    private EditText ciudadTexto;
    private EditText direccionTexto;
    private EditText direccion2Texto;
    private EditText ibanTexto;
    private EditText bicSwiftTexto;
    private TextInputLayout bicSwiftTextInputLayout;
    private EditText bankNombreTexto;
    private TextInputLayout bankNombreTextInputLayout;
    private SearchableSpinner bankPaisIdSpinner;
    private CheckBox privacidadCheckbox;
    private LinearLayout privacidadLayout;
    private Button guardarBoton;
    /**
     * Index 0 of both lists is a placeholder whose id is 0; validate treats id 0 as "nothing
     * chosen".
     */
    private ArrayList<Country> countries;
    private ArrayList<Province> provinces;
    /**
     * Holds the record from the last successful load, or null after a failed one.
     */
    private TipsterBillingDetail tipsterBillingDetail;
    private LinearLayout infoPromotionLayout;
    private TextView infoPromotionTextView;
    // endregion

    // region Constructor
    public TipsterBillingDetailFragment() {
    }
    // endregion

    // region Métodos Fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_my_account_tipster_billing_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The manage-premium title is used only when userData is non-null and the user is both
        // tipster and premium; every other case gets the go-premium title.
        FragmentUtils.setTitleFromStringId(this,
                userData != null && userData.isTipster && userData.isPremium
                        ? R.string.dest_my_account_manage_premium
                        : R.string.dest_my_account_go_premium);

        infoPromotionLayout = view.findViewById(R.id.info_promotion_layout);
        infoPromotionTextView = view.findViewById(R.id.info_promotion_text_view);

        nombreTexto = view.findViewById(R.id.name_text);
        apellidosTexto = view.findViewById(R.id.surname_text);
        nifTexto = view.findViewById(R.id.nif_text);
        paisIdSpinner = view.findViewById(R.id.country_id_spinner);
        provinciaIdSpinner = view.findViewById(R.id.province_id_spinner);
        provinciaTextInputLayout = view.findViewById(R.id.province_text_input_layout);
        provinciaTexto = view.findViewById(R.id.province_text);
        zipCodeTexto = view.findViewById(R.id.zip_code_text);
        ciudadTexto = view.findViewById(R.id.city_text);
        direccionTexto = view.findViewById(R.id.address_text);
        direccion2Texto = view.findViewById(R.id.address2_text);
        ibanTexto = view.findViewById(R.id.iban_text);
        bicSwiftTextInputLayout = view.findViewById(R.id.bic_swift_text_input_layout);
        bicSwiftTexto = view.findViewById(R.id.bic_swift_text);
        bankNombreTextInputLayout = view.findViewById(R.id.bank_name_text_input_layout);
        bankNombreTexto = view.findViewById(R.id.bank_name_text);
        bankPaisIdSpinner = view.findViewById(R.id.bank_country_id_spinner);
        privacidadLayout = view.findViewById(R.id.privacy_layout);
        privacidadCheckbox = view.findViewById(R.id.privacy_checkbox);
        progressBar = view.findViewById(R.id.progress_bar);
        contentLayout = view.findViewById(R.id.content_layout);
        // The form stays hidden until the load succeeds; on failure it is never shown and the
        // error dialog leads back.
        progressBar.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);

        guardarBoton = view.findViewById(R.id.save_button);
        guardarBoton.setOnClickListener(onSaveButtonClicked);
        // Both spinners call updateControls on every selection change, so the province and bank
        // fields follow whichever country is selected.
        paisIdSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                updateControls();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        bankPaisIdSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                updateControls();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Reference the callback below uses to check the lifecycle and to write the loaded record
        // into this instance.
        TipsterBillingDetailFragment fragment = this;

        TipsterBillingDetailApi.index((success, result) -> {
            // The response can arrive after the user has left the screen, so views are touched
            // only while the lifecycle is at least CREATED.
            if(fragment.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                progressBar.setVisibility(View.GONE);

                if (success) {
                    // A placeholder with id 0 is put first so the spinner starts on a "select
                    // country" entry rather than on a real country.
                    countries = new ArrayList<Country>();
                    Country emptyCountry = new Country();
                    emptyCountry.id = 0;
                    emptyCountry.name = getString(R.string.my_account_tipster_billing_detail_fragment_select_country);
                    countries.add(emptyCountry);
                    countries.addAll(result.countries);
                    ArrayAdapter adaptadorPais = new ArrayAdapter<Country>(getContext(), android.R.layout.simple_list_item_1, countries);
                    paisIdSpinner.setAdapter(adaptadorPais);

                    // Both spinners share the same list, but each gets its own adapter, so their
                    // selections stay independent.
                    ArrayAdapter adaptadorBankPais = new ArrayAdapter<Country>(getContext(), android.R.layout.simple_list_item_1, countries);
                    bankPaisIdSpinner.setAdapter(adaptadorBankPais);

                    provinces = new ArrayList<Province>();
                    Province emptyProvince = new Province();
                    emptyProvince.id = 0;
                    emptyProvince.name = getString(R.string.my_account_tipster_billing_detail_fragment_select_province);
                    provinces.add(emptyProvince);
                    provinces.addAll(result.provinces);
                    ArrayAdapter adaptadorProvincia = new ArrayAdapter<Province>(getContext(), android.R.layout.simple_list_item_1, provinces);
                    provinciaIdSpinner.setAdapter(adaptadorProvincia);

                    // Preselection happens only for a stored id above 0, and only if a country
                    // with that id is in the list; otherwise the spinner stays on the placeholder
                    // at index 0.
                    if (result.tipsterBillingDetail.countryId > 0) {
                        countries.stream()
                                .filter(o -> o.id == result.tipsterBillingDetail.countryId)
                                .findFirst()
                                .ifPresent(country -> SpinnerUtils.selectItemOrDefault(paisIdSpinner, countries, country, 0));
                    }

                    // Unlike countryId, the bank country id is compared with null first, so a
                    // record without a bank country leaves the placeholder selected.
                    if (result.tipsterBillingDetail.bankCountryId != null && result.tipsterBillingDetail.bankCountryId > 0) {
                        countries.stream()
                                .filter(o -> o.id == result.tipsterBillingDetail.bankCountryId)
                                .findFirst()
                                .ifPresent(country -> SpinnerUtils.selectItemOrDefault(bankPaisIdSpinner, countries, country, 0));
                    }

                    // Only null is excluded here; a stored province id of 0 matches the
                    // placeholder and so selects index 0.
                    if (result.tipsterBillingDetail.provinceId != null) {
                        provinces.stream()
                                .filter(o -> o.id == result.tipsterBillingDetail.provinceId)
                                .findFirst()
                                .ifPresent(province -> SpinnerUtils.selectItemOrDefault(provinciaIdSpinner, provinces, province, 0));
                    }

                    fragment.tipsterBillingDetail = result.tipsterBillingDetail;
                    // An id above 0 means a saved record exists and every field is filled;
                    // otherwise the record carries only a name to prefill.
                    if(result.tipsterBillingDetail.id > 0) {
                        fragment.nombreTexto.setText(result.tipsterBillingDetail.name);
                        fragment.apellidosTexto.setText(result.tipsterBillingDetail.surname);
                        fragment.nifTexto.setText(result.tipsterBillingDetail.nif);
                        fragment.provinciaTexto.setText(result.tipsterBillingDetail.provinceName);
                        fragment.zipCodeTexto.setText(result.tipsterBillingDetail.zipCode);
                        fragment.ciudadTexto.setText(result.tipsterBillingDetail.city);
                        fragment.direccionTexto.setText(result.tipsterBillingDetail.address);
                        fragment.direccion2Texto.setText(result.tipsterBillingDetail.address2);
                        fragment.ibanTexto.setText(result.tipsterBillingDetail.iban);
                        fragment.bicSwiftTexto.setText(result.tipsterBillingDetail.bicSwift);
                        fragment.bankNombreTexto.setText(result.tipsterBillingDetail.bankName);
                    } else {
                        // Aún no hay datos guardados, solo rellenamos el nombre
                        fragment.nombreTexto.setText(result.tipsterBillingDetail.name);
                    }

                    // Called after the preselections so the field visibility matches the stored
                    // countries before the form is shown.
                    fragment.updateControls();
                    contentLayout.setVisibility(View.VISIBLE);
                } else {
                    // The record is cleared and a dialog is shown whose button leaves the screen.
                    tipsterBillingDetail = null;
                    errorAlCargar();
                }
            }
        });

        // These run right after the request is sent, before its callback, so they are set whether
        // or not the load succeeds. For a non-premium user the promotion label, the promotion info
        // and the privacy checkbox are shown.
        guardarBoton.setText(userData.isPremium
                ? R.string.my_account_tipster_billing_detail_fragment_btn_save
                : R.string.my_account_tipster_billing_detail_fragment_btn_save_promotion);
        infoPromotionLayout.setVisibility(!userData.isPremium
                ? View.VISIBLE
                : View.GONE);
        privacidadLayout.setVisibility(userData.isPremium
                ? View.GONE
                : View.VISIBLE);

        // The checkbox text gets a clickable part that opens the privacy policy screen.
        TextLinksUtils.configurarLinkCheckBox(getContext(), privacidadCheckbox, R.string.fragment_my_account_tipster_billing_detail_chk_privacy, new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view)
            {
                getMainActivity().getNavController().navigate(R.id.dest_privacy_policy);
            }
        });
    }
    // endregion

    // region Métodos auxiliares
    private boolean isCountryIdSpain() {
        // getSelectedItem is null while the spinner has no adapter, for example before the load
        // completes, and then this returns false.
        Country selectedItem = (Country)paisIdSpinner.getSelectedItem();
        // 67 es el id de España
        return selectedItem != null && selectedItem.id == Country.SPAIN_COUNTRY_ID;
    }

    /**
     * Same check as isCountryIdSpain, applied to the bank country spinner.
     */
    private boolean isBankCountryIdSpain() {
        Country selectedItem = (Country)bankPaisIdSpinner.getSelectedItem();
        return selectedItem != null && selectedItem.id == Country.SPAIN_COUNTRY_ID;
    }

    /**
     * Example: country Spain and bank country France show the province spinner instead of the
     * typed province, and keep the bank name and BIC/SWIFT fields visible. With the bank country
     * Spain, both bank fields are hidden. validate and the save handler follow the same two rules.
     */
    private void updateControls() {
        boolean isCountryIdSpain = isCountryIdSpain();
        provinciaIdSpinner.setVisibility(isCountryIdSpain ? View.VISIBLE : View.GONE);
        provinciaTextInputLayout.setVisibility(isCountryIdSpain ? View.GONE : View.VISIBLE);

        boolean isBankCountryIdSpain = isBankCountryIdSpain();
        bankNombreTextInputLayout.setVisibility(isBankCountryIdSpain ? View.GONE : View.VISIBLE);
        bicSwiftTextInputLayout.setVisibility(isBankCountryIdSpain ? View.GONE : View.VISIBLE);
    }

    /**
     * The dialog's button navigates up, so a failed load always ends with the user leaving this
     * screen.
     */
    private void errorAlCargar() {
        MsgBox.showString(getContext(), null, getString(R.string.my_account_tipster_billing_detail_fragment_connection_error), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMainActivity().getNavController().navigateUp();
            }
        });
    }

    /**
     * Checks run in a fixed order and stop at the first failure, showing only that field's
     * message. Example: an empty surname with no country chosen shows only the surname message.
     * The Spain flags are read again from the spinners, so they match the values the save handler
     * copied.
     */
    private boolean validate(TipsterBillingDetail tipsterBillingDetail) {
        boolean isCountryIdSpain = isCountryIdSpain();
        boolean isBankCountryIdSpain = isBankCountryIdSpain();

        if (StringUtils.isNullOrEmpty(tipsterBillingDetail.name)) {
            MsgBox.showString(getContext(), null, getString(R.string.my_account_tipster_billing_detail_fragment_validation_name));
            return false;
        }
        if (StringUtils.isNullOrEmpty(tipsterBillingDetail.surname)) {
            MsgBox.showString(getContext(), null, getString(R.string.my_account_tipster_billing_detail_fragment_validation_surname));
            return false;
        }
        // Id 0 is the placeholder entry, so the user has not picked a country.
        if (tipsterBillingDetail.countryId == 0) {
            MsgBox.showString(getContext(), null, getString(R.string.my_account_tipster_billing_detail_fragment_validation_country_id));
            return false;
        }
        if (StringUtils.isNullOrEmpty(tipsterBillingDetail.nif)) {
            MsgBox.showString(getContext(), null, getString(R.string.my_account_tipster_billing_detail_fragment_validation_nif));
            return false;
        }
        // Spain requires a province picked from the list (id 0 is the placeholder); any other
        // country requires a typed province name.
        if (isCountryIdSpain) {
            if (tipsterBillingDetail.provinceId == 0) {
                MsgBox.showString(getContext(), null, getString(R.string.my_account_tipster_billing_detail_fragment_validation_province_id));
                return false;
            }
        } else {
            if (StringUtils.isNullOrEmpty(tipsterBillingDetail.provinceName)) {
                MsgBox.showString(getContext(), null, getString(R.string.my_account_tipster_billing_detail_fragment_validation_province_name));
                return false;
            }
        }
        if (StringUtils.isNullOrEmpty(tipsterBillingDetail.city)) {
            MsgBox.showString(getContext(), null, getString(R.string.my_account_tipster_billing_detail_fragment_validation_city));
            return false;
        }
        if (StringUtils.isNullOrEmpty(tipsterBillingDetail.zipCode)) {
            MsgBox.showString(getContext(), null, getString(R.string.my_account_tipster_billing_detail_fragment_validation_zip_code));
            return false;
        }
        if (StringUtils.isNullOrEmpty(tipsterBillingDetail.address)) {
            MsgBox.showString(getContext(), null, getString(R.string.my_account_tipster_billing_detail_fragment_validation_address));
            return false;
        }
        if (StringUtils.isNullOrEmpty(tipsterBillingDetail.iban)) {
            MsgBox.showString(getContext(), null, getString(R.string.my_account_tipster_billing_detail_fragment_validation_iban));
            return false;
        }
        // Id 0 is the placeholder entry of the bank country spinner.
        if (tipsterBillingDetail.bankCountryId == 0) {
            MsgBox.showString(getContext(), null, getString(R.string.my_account_tipster_billing_detail_fragment_validation_bank_country_id));
            return false;
        }
        // BIC/SWIFT and bank name are required only when the bank country is not Spain, matching
        // the fields updateControls shows.
        if (!isBankCountryIdSpain) {
            if (StringUtils.isNullOrEmpty(tipsterBillingDetail.bicSwift)) {
                MsgBox.showString(getContext(), null, getString(R.string.my_account_tipster_billing_detail_fragment_validation_bic_swift));
                return false;
            }
            if (StringUtils.isNullOrEmpty(tipsterBillingDetail.bankName)) {
                MsgBox.showString(getContext(), null, getString(R.string.my_account_tipster_billing_detail_fragment_validation_bank_name));
                return false;
            }
        }

        // Solo exigimos aceptar la politica de privacidad si aún no es premium
        if (!userData.isPremium && !privacidadCheckbox.isChecked())
        {
            MsgBox.showString(getContext(), null, getString(R.string.my_account_tipster_billing_detail_fragment_msgbox_privacy));
            return false;
        }

        return true;
    }
    // endregion

    // region Eventos
    private View.OnClickListener onSaveButtonClicked = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // These flags decide which fields are copied below.
            boolean isCountryIdSpain = isCountryIdSpain();
            boolean isBankCountryIdSpain = isBankCountryIdSpain();

            // A fresh object is built on each click. Fields for hidden controls stay unset
            // (province name when Spain, BIC and bank name when the bank is in Spain), so text
            // typed before switching country is not sent.
            TipsterBillingDetail tipsterBillingDetail = new TipsterBillingDetail();
            tipsterBillingDetail.name = nombreTexto.getText().toString().trim();
            tipsterBillingDetail.surname = apellidosTexto.getText().toString().trim();
            // With no real choice the placeholder is selected, giving id 0, which validate
            // rejects.
            tipsterBillingDetail.countryId = ((Country)paisIdSpinner.getSelectedItem()).id;
            tipsterBillingDetail.nif = nifTexto.getText().toString().trim();
            if (isCountryIdSpain) {
                tipsterBillingDetail.provinceId = ((Province)provinciaIdSpinner.getSelectedItem()).id;
            } else {
                tipsterBillingDetail.provinceName = provinciaTexto.getText().toString().trim();
            }
            tipsterBillingDetail.city = ciudadTexto.getText().toString().trim();
            tipsterBillingDetail.zipCode = zipCodeTexto.getText().toString().trim();
            tipsterBillingDetail.address = direccionTexto.getText().toString().trim();
            tipsterBillingDetail.address2 = direccion2Texto.getText().toString().trim();
            tipsterBillingDetail.bankCountryId = ((Country)bankPaisIdSpinner.getSelectedItem()).id;
            tipsterBillingDetail.iban = ibanTexto.getText().toString().trim();
            if (!isBankCountryIdSpain) {
                tipsterBillingDetail.bicSwift = bicSwiftTexto.getText().toString().trim();
                tipsterBillingDetail.bankName = bankNombreTexto.getText().toString().trim();
            }

            // The request is sent, and the progress bar shown, only after every check passes.
            if (validate(tipsterBillingDetail)) {
                progressBar.setVisibility(View.VISIBLE);
                TipsterBillingDetailApi.invoke(tipsterBillingDetail, (success, msgError) -> {
                    // As with the load, the result is ignored once the fragment has moved below
                    // CREATED.
                    if(getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                        progressBar.setVisibility(View.GONE);

                        if (success) {
                            // A FREE tipster goes back to the previous screen; any other type
                            // stays on the form and gets a confirmation toast.
                            if (userData.tipsterTypeId == UserData.TipsterType.FREE) {
                                // Volvemos a la pantalla anterior
                                getMainActivity().getNavController().navigateUp();
                            } else {
                                Toast.makeText(getContext(), getString(R.string.my_account_tipster_billing_detail_fragment_updated_ok), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // A message from the server is shown in a dialog; without one, a
                            // generic save-error toast is shown.
                            if (msgError != null) {
                                MsgBox.showString(getContext(), null, msgError);
                            } else {
                                Toast.makeText(getContext(), getString(R.string.my_account_tipster_billing_detail_fragment_save_error), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
            }
        }
    };
    // endregion
}
