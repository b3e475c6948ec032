/*
 * Lets the user correct the result of a pick by choosing won, lost or null, and, for won or lost,
 * by entering recalculated odds and a reason, then sends the correction through PickApi.correct.
 * newInstance stores the pick in static fields and sets the status to WON before the fragment is
 * built, and onCreate closes any instance for which that never happened. Each status click updates
 * pickStatus, then updateUI repaints the highlight and visibility and updateOddsTypeSpinner
 * rebuilds the reasons for that status. The correct button parses and checks the input, shows a
 * progress dialog and calls corregirPick, whose callback closes the progress dialog and then
 * either notifies the listener and closes or shows an error.
 */
package lorvivik.ideappsolutions.com.ui.channels.channel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Lifecycle;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Map;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.api.PickApi;
import lorvivik.ideappsolutions.com.infrastructure.MsgBox;
import lorvivik.ideappsolutions.com.models.Pick;
import lorvivik.ideappsolutions.com.ui.ProgressDialog;

public class CorrectPickDialog extends DialogFragment
{
    private ProgressDialog progressDialog;

    /**
     * Set only by newInstance and checked in onCreate, so a dialog built by the system without
     * newInstance closes itself. Because the field is static, it stays true for later instances in
     * the same process once newInstance has run.
     */
    private static boolean inicializado;

    private OnOkButtonClickedListener onOkButtonClickedListener;

    private LinearLayout pickWonLayout;
    private LinearLayout pickLostLayout;
    private LinearLayout pickNullLayout;

    private CheckBox recalculatedOddsCheck;
    private LinearLayout recalculatedOddsLayout;
    private TextInputLayout recalculatedOddsTextLayout;
    private TextInputEditText recalculatedOddsText;

    private Spinner spinner;
    private ArrayAdapter<String> spinnerAdapter;

    private Map<Pick.PickStatus, LinearLayout> mapPickStatusLayout;
    /**
     * oddsTypeCodes and oddsTypeDescriptions are parallel lists offset by one. Description 0 is
     * the "select reason" placeholder, so the description at spinner position p matches the code
     * at index p-1. For WON, position 4 maps to index 3, which is code 5.
     */
    private ArrayList<Integer> oddsTypeCodes = new ArrayList<>();
    private ArrayList<String> oddsTypeDescriptions = new ArrayList<>();
    /**
     * Reason code of the current spinner selection, or null while the placeholder is selected or
     * after the list is rebuilt.
     */
    private Integer oddsTypeCode;

    /**
     * Static and shared by every instance. It is written by newInstance and by the status clicks,
     * and read when the correction is sent.
     */
    private static Pick pick;
    private static Pick.PickStatus pickStatus;

    public CorrectPickDialog() {}

    public void setOnOkButtonClickedListener(OnOkButtonClickedListener onOkButtonClickedListener) {
        this.onOkButtonClickedListener = onOkButtonClickedListener;
    }

    /**
     * The statics must be set before the fragment is constructed, because onCreate, onCreateDialog
     * and corregirPick all read them.
     */
    public static CorrectPickDialog newInstance(Pick pick)
    {
        CorrectPickDialog.pick = pick;
        CorrectPickDialog.pickStatus = Pick.PickStatus.WON;

        inicializado = true;

        return new CorrectPickDialog();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A dialog that was not prepared by newInstance has no pick to correct, so it closes at
        // once.
        if (!inicializado) dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
    {
        // Inflate the layout
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_correct_pick, null);

        // Pick won
        pickWonLayout = view.findViewById(R.id.pick_won_layout);
        // Clicking the status that is already selected does nothing, so the chosen reason
        // survives. A real change rebuilds the reason list and clears the reason. The lost and
        // null handlers below work the same way.
        pickWonLayout.setOnClickListener(v -> {
            if (pickStatus != Pick.PickStatus.WON)
            {
                pickStatus = Pick.PickStatus.WON;
                updateUI();
                updateOddsTypeSpinner();
            }
        });

        // Pick lost
        pickLostLayout = view.findViewById(R.id.pick_lost_layout);
        pickLostLayout.setOnClickListener(v -> {
            if (pickStatus != Pick.PickStatus.LOST)
            {
                pickStatus = Pick.PickStatus.LOST;
                updateUI();
                updateOddsTypeSpinner();
            }
        });

        // Pick null
        pickNullLayout = view.findViewById(R.id.pick_null_layout);
        pickNullLayout.setOnClickListener(v -> {
            if (pickStatus != Pick.PickStatus.NULL)
            {
                pickStatus = Pick.PickStatus.NULL;
                updateUI();
                updateOddsTypeSpinner();
            }
        });

        // Recalculated odds
        recalculatedOddsCheck = view.findViewById(R.id.recalculated_odds_check);
        // Ticking the checkbox only shows or hides the odds section. The reason list and the
        // selected reason are kept.
        recalculatedOddsCheck.setOnClickListener((v) -> updateUI());

        recalculatedOddsLayout = view.findViewById(R.id.recalculated_odds_layout);
        recalculatedOddsTextLayout = view.findViewById(R.id.recalculated_odds_text_layout);
        recalculatedOddsText = view.findViewById(R.id.recalculated_odds_text);

        // Spinner
        spinnerAdapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item,
                oddsTypeDescriptions)
        {
            // Position 0 is the placeholder. It is shown but disabled in the drop-down, so only
            // real reasons can be picked from it.
            @Override
            public boolean isEnabled(int position) {
                return position > 0;
            }
        };

        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner = view.findViewById(R.id.recalculated_odds_type_spinner);
        spinner.setAdapter(spinnerAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Converts the spinner position to a reason code using the offset of one between
                // the two lists. The placeholder maps to null.
                oddsTypeCode = (position > 0) ? oddsTypeCodes.get(position - 1) : null;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Botones
        Button cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        Button correctButton = view.findViewById(R.id.pick_correct_button);
        correctButton.setOnClickListener(onCorrectButtonClickListener);

        // Llamada a inicializar la UI
        updateUI();
        // updateUI and this call run only after every view and the adapter are assigned, because
        // both methods dereference them. With the WON status set by newInstance, the dialog first
        // shows WON highlighted and the five WON reasons.
        updateOddsTypeSpinner();

        // Se devuelve el dialog
        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();
    }

    private View.OnClickListener onCorrectButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // Parseado de la cuota
            Float odds = null;
            // Odds are only parsed when the checkbox is shown and ticked; otherwise null is sent as
            // the recalculated odds.
            if (recalculatedOddsCheck.getVisibility() == View.VISIBLE && recalculatedOddsCheck.isChecked())
            {
                // Commas become dots, so "1,85" parses as 1.85. Any parse failure leaves odds
                // null, which validar then reports as missing odds.
                String strOdds = recalculatedOddsText.getText().toString().trim();
                try {
                    odds = Float.parseFloat(strOdds.replace(',', '.'));
                } catch (Exception ignore) {}
            }

            // Validación
            if (validar(odds))
            {
                // Progress
                progressDialog = ProgressDialog.newInstance(
                        getString(R.string.correct_pick_dialog_progress_title),
                        getString(R.string.correct_pick_dialog_progress_message));

                // The progress dialog is shown before the request starts, and the callback in
                // corregirPick closes it.
                progressDialog.show(getChildFragmentManager(), null);

                // Se procede a la corrección
                corregirPick(odds);
            }
        }

    };

    /**
     * Highlights exactly one status layout with the accent colour and clears the other two with
     * colour 0. Visibility of the odds section follows the checkbox: the section shows only while
     * the checkbox is both visible and ticked.
     */
    private void updateUI()
    {
        // Color de selección
        int selectionColor = getResources().getColor(R.color.colorAccentLight, null);

        // Selección de los layouts (Pick WON, LOST, NULL)
        if (pickStatus == Pick.PickStatus.WON)
        {
            pickWonLayout.setBackgroundColor(selectionColor);
            pickLostLayout.setBackgroundColor(0);
            pickNullLayout.setBackgroundColor(0);
            recalculatedOddsCheck.setVisibility(View.VISIBLE);
        }
        else if (pickStatus == Pick.PickStatus.LOST)
        {
            pickWonLayout.setBackgroundColor(0);
            pickLostLayout.setBackgroundColor(selectionColor);
            pickNullLayout.setBackgroundColor(0);
            recalculatedOddsCheck.setVisibility(View.VISIBLE);
        }
        else if (pickStatus == Pick.PickStatus.NULL)
        {
            pickWonLayout.setBackgroundColor(0);
            pickLostLayout.setBackgroundColor(0);
            pickNullLayout.setBackgroundColor(selectionColor);
            // Hiding the checkbox for a null pick also makes parsing and validation skip the odds,
            // since both test its visibility. Its ticked state is kept, so it comes back ticked
            // when the user switches to won or lost.
            recalculatedOddsCheck.setVisibility(View.GONE);
        }

        // Visibilidad de la sección de recalculated odds
        recalculatedOddsLayout.setVisibility(
                (recalculatedOddsCheck.getVisibility() == View.VISIBLE
                        && recalculatedOddsCheck.isChecked()) ? View.VISIBLE : View.GONE);
    }

    /**
     * Rebuilds the reason list for the current status. WON offers codes 1, 2, 3, 5 and 6, LOST
     * offers 3 and 4, and NULL offers only the placeholder.
     */
    private void updateOddsTypeSpinner()
    {
        spinner.setSelection(0);
        // oddsTypeCode is cleared here rather than waiting for the selection listener, so it never
        // holds a code from the previous status's list.
        oddsTypeCode = null;

        oddsTypeCodes.clear();
        oddsTypeDescriptions.clear();

        oddsTypeDescriptions.add(getString(R.string.correct_pick_dialog_select_reason));

        if (pickStatus == Pick.PickStatus.WON)
        {
            oddsTypeCodes.add(1);
            oddsTypeDescriptions.add(
                    getString(R.string.correct_pick_dialog_reason_1));

            oddsTypeCodes.add(2);
            oddsTypeDescriptions.add(
                    getString(R.string.correct_pick_dialog_reason_2));

            oddsTypeCodes.add(3);
            oddsTypeDescriptions.add(
                    getString(R.string.correct_pick_dialog_reason_3));

            oddsTypeCodes.add(5);
            oddsTypeDescriptions.add(
                    getString(R.string.correct_pick_dialog_reason_5));

            oddsTypeCodes.add(6);
            oddsTypeDescriptions.add(
                    getString(R.string.correct_pick_dialog_reason_6));
        }
        else if (pickStatus == Pick.PickStatus.LOST)
        {
            oddsTypeCodes.add(3);
            oddsTypeDescriptions.add(
                    getString(R.string.correct_pick_dialog_reason_3));

            oddsTypeCodes.add(4);
            oddsTypeDescriptions.add(
                    getString(R.string.correct_pick_dialog_reason_4));
        }

        spinnerAdapter.notifyDataSetChanged();
    }

    /**
     * Returns true without checks unless the odds section is active. When it is active, both a
     * parsed odds value and a reason are required. Both checks always run, so the field error and
     * the reason message can appear together. A valid odds value clears any earlier field error.
     */
    private Boolean validar(Float odds)
    {
        Boolean correcto = true;

        // Neither odds nor reason are required when the checkbox is unticked or hidden (a null
        // pick); oddsTypeCode is then always sent as null only if nothing was chosen.
        if (recalculatedOddsCheck.getVisibility() == View.VISIBLE && recalculatedOddsCheck.isChecked())
        {
            if (odds == null)
            {
                recalculatedOddsTextLayout.setErrorEnabled(true);
                recalculatedOddsTextLayout.setError(
                        getString(R.string.correct_pick_dialog_validation_odds));
                
                correcto = false;
            }
            else
            {
                recalculatedOddsTextLayout.setError(null);
                recalculatedOddsTextLayout.setErrorEnabled(false);
            }

            if (oddsTypeCode == null)
            {
                MsgBox.showString(
                        getContext(),
                        null,
                        getString(R.string.correct_pick_dialog_validation_reason));
                
                correcto = false;
            }
        }

        return correcto;
    }

    private void corregirPick(Float recalculatedOdds)
    {
        // Sends the pick id, the current status, the parsed odds (null when the odds section is
        // inactive) and the reason code as it currently stands.
        PickApi.correct(pick.id, pickStatus, recalculatedOdds, oddsTypeCode, (success, msg) -> {
            // Comprobación de lifecycle
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED))
            {
                progressDialog.dismissAllowingStateLoss();

                if (success)
                {
                    // Notificación de correcto
                    if (onOkButtonClickedListener != null)
                        onOkButtonClickedListener.onOkButtonClicked();

                    // The state-loss variant is used because the reply may arrive after the
                    // fragment's state has been saved.
                    dismissAllowingStateLoss();
                }
                else if (msg != null)
                {
                    // A message from the API takes precedence. The generic toast is used only when
                    // the failure carries no message.
                    MsgBox.showString(getContext(), null, msg); // Error específico de la API
                }
                else
                {
                    errorAlCorregirPick(); // Error genérico
                }
            }
        });
    }

    private void errorAlCorregirPick()
    {
        Toast.makeText(getContext(), getString(R.string.correct_pick_dialog_save_error),
                Toast.LENGTH_LONG).show();
    }

    public interface OnOkButtonClickedListener
    {
        void onOkButtonClicked();
    }
}
