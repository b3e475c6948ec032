/*
 * A dialog fragment that collects a new price: a plan from a six-entry spinner, a quantity and an
 * amount. Picking a plan runs onPlanSelected, which locks or clears the quantity field and swaps
 * its hint. Pressing OK runs validar, which checks the fields in a fixed order and returns either
 * the first error message or a built Price. A valid Price goes to the listener set through
 * setOnOkButtonClickedListener, and the dialog closes only when such a listener exists.
 */
package lorvivik.ideappsolutions.com.ui.myaccount.channels;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.framework.Numero;
import lorvivik.ideappsolutions.com.framework.StringUtils;
import lorvivik.ideappsolutions.com.infrastructure.MsgBox;
import lorvivik.ideappsolutions.com.models.Price;

public class NewPriceDialog extends DialogFragment {
    private Spinner planSpinner;
    private TextInputEditText quantityText, priceText;
    private TextInputLayout quantityTextLayout;

    /**
     * Receives the Price built from validated input, once per successful OK press, just before the
     * dialog is dismissed.
     */
    public interface OnOkButtonClickedListener {
        public void onOkButtonClicked(Price price);
    }

    private OnOkButtonClickedListener onOkButtonClickedListener;

    public NewPriceDialog() {

    }

    public void setOnOkButtonClickedListener(OnOkButtonClickedListener onOkButtonClickedListener) {
        this.onOkButtonClickedListener = onOkButtonClickedListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View fragmentView = inflater.inflate(R.layout.dialog_new_price, null);

        planSpinner = fragmentView.findViewById(R.id.plan_spinner);
        // The spinner lists the labels from Price.planDescriptions in this fixed order, and every
        // position-to-plan lookup below depends on that order.
        Map<Price.PricePlan, String> planes = Price.planDescriptions(getResources());
        List<String> spinnerItems = new ArrayList<>(Arrays.asList(new String[]
                {planes.get(Price.PricePlan.PAGO_UNICO),
                 planes.get(Price.PricePlan.DIARIO),
                 planes.get(Price.PricePlan.SEMANAL),
                 planes.get(Price.PricePlan.MENSUAL),
                 planes.get(Price.PricePlan.ANUAL),
                 planes.get(Price.PricePlan.PACK_APUESTAS) }));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item, spinnerItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        planSpinner.setAdapter(adapter);

        // Every selection change resets the quantity field through onPlanSelected, so a quantity
        // typed before switching plans is lost.
        planSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                onPlanSelected();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        quantityText = fragmentView.findViewById(R.id.quantity_text);
        quantityTextLayout = fragmentView.findViewById(R.id.quantity_text_layout);

        priceText = fragmentView.findViewById(R.id.price_text);
        // When the price field loses focus, a value Float.parseFloat accepts is rewritten through
        // Numero.format with two decimals. Text it rejects, such as "3,5", is left as typed, and
        // validar still accepts that comma form.
        priceText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String priceString = priceText.getText().toString().trim();
                if(!hasFocus && !StringUtils.isNullOrEmpty(priceString)) {
                    try {
                        float price = Float.parseFloat(priceString);
                        priceText.setText(Numero.format(price, 2, false));
                    } catch(Exception ex) { }
                }
            }
        });

        Button cancelButton = fragmentView.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(v -> dismiss());

        Button okButton = fragmentView.findViewById(R.id.ok_button);
        okButton.setOnClickListener(v -> onOkButtonClicked());

        return new AlertDialog.Builder(getActivity())
            .setView(fragmentView)
            .create();
    }

    private void onPlanSelected() {
        int selectedIndex = planSpinner.getSelectedItemPosition();
        // The spinner position is shifted by one into PricePlan.values(), so position 0 reads
        // values()[1]. For the label to match the plan, the enum must declare one constant first
        // and then these six in spinner order.
        Price.PricePlan pricePlan = Price.PricePlan.values()[selectedIndex + 1];
        // A one-off payment is fixed at quantity 1 with the field disabled, and every other plan
        // clears the field for fresh input.
        if(pricePlan == Price.PricePlan.PAGO_UNICO) {
            quantityText.setEnabled(false);
            quantityText.setText("1");
        } else {
            quantityText.setEnabled(true);
            quantityText.setText("");
        }

        if(pricePlan == Price.PricePlan.PACK_APUESTAS) {
            quantityTextLayout.setHint(getString(R.string.dialog_new_price_picks));
        } else {
            quantityTextLayout.setHint(getString(R.string.dialog_new_price_quantity));
        }
    }

    /**
     * Outcome of validar: mensaje holds the first failed rule's text and stays null on success. ok
     * mirrors that, and price is filled only when ok is true.
     */
    private class ValidarResult {
        public boolean ok;
        public String mensaje;
        public Price price;

        public ValidarResult() {
            ok = false;
        }
    }

    private ValidarResult validar() {
        ValidarResult ret = new ValidarResult();

        int selectedIndex = planSpinner.getSelectedItemPosition();
        Price.PricePlan pricePlan = Price.PricePlan.values()[selectedIndex + 1];
        String quantityString = quantityText.getText().toString().trim();
        String priceString = priceText.getText().toString().trim();

        int quantity = 0;
        double price = 0.0f;
        // Both parses share one try, so a quantity that fails to parse also skips the price parse,
        // leaving both at zero. Commas become dots, so "2,50" parses as 2.5.
        try {
            quantity = Integer.parseInt(quantityString);
            price = Double.parseDouble(priceString.replace(',', '.'));
        } catch (Exception ex) {
        }

        // Only the first failure is kept, checked in this order: an empty quantity (worded for
        // picks under PACK_APUESTAS), then quantity <= 0, which also catches unparsable text such
        // as "abc", then an empty price, then price <= 0.
        if(StringUtils.isNullOrEmpty(quantityString)) {
            if (pricePlan == Price.PricePlan.PACK_APUESTAS) {
                ret.mensaje = getString(R.string.my_account_new_price_dialog_validation_picks_required);
            } else {
                ret.mensaje = getString(R.string.my_account_new_price_dialog_validation_quantity_required);
            }
        } else if(quantity <= 0) {
            ret.mensaje = getString(R.string.my_account_new_price_dialog_validation_quantity_gt_0);
        } else if(StringUtils.isNullOrEmpty(priceString)) {
            ret.mensaje = getString(R.string.my_account_new_price_dialog_validation_price_required);
        } else if(price <= 0.0f) {
            ret.mensaje = getString(R.string.my_account_new_price_dialog_validation_price_gt_0);
        }

        ret.ok = ret.mensaje == null;

        if(ret.ok) {
            ret.price = new Price();
            ret.price.plan = Price.PricePlan.values()[planSpinner.getSelectedItemPosition() + 1];
            ret.price.quantity = quantity;
            ret.price.price = price;
        }
        return ret;
    }

    /**
     * On success the Price goes to the listener and the dialog closes with
     * dismissAllowingStateLoss. With no listener set, nothing happens and the dialog stays open.
     * On failure the message is shown and the dialog stays open for correction.
     */
    private void onOkButtonClicked() {
        final ValidarResult validarResult = validar();
        if(validarResult.ok) {
            if(onOkButtonClickedListener != null) {
                onOkButtonClickedListener.onOkButtonClicked(validarResult.price);
                dismissAllowingStateLoss();
            }
            return;
        }

        MsgBox.showString(getContext(), null, validarResult.mensaje);
    }
}
