/*
 * Shows a dialog with one wheel for the month and one for the year, and reports the chosen pair
 * through a listener when OK is pressed. newInstance stores the year range and the starting values
 * in static fields, and onCreateDialog reads them to set up both pickers. The month is numbered 1
 * to 12, and the year runs from the given minimum up to the current year. Cancel just closes the
 * dialog.
 */
package lorvivik.ideappsolutions.com.ui.mispronosticos;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.framework.Fecha;

public class MonthYearPickerDialog extends DialogFragment {

    /**
     * Static, so they hold whatever the latest newInstance call set, and onCreateDialog reads them
     * from there.
     */
    private static int anyoMin;
    private static int anyoActual;
    private static int mes;
    private static int anyo;

    private static boolean inicializado;

    private NumberPicker monthPicker;
    private NumberPicker yearPicker;

    private OnOkButtonClickedListener onOkButtonClickedListener;

    public interface OnOkButtonClickedListener {
        void onOkButtonClicked(int month, int year);
    }

    public void setOnOkButtonClickedListener(OnOkButtonClickedListener listener) {
        this.onOkButtonClickedListener = listener;
    }

    public static MonthYearPickerDialog newInstance(int anyoMinimo,
                                                    @Nullable Integer mesInicial,
                                                    @Nullable Integer anyoInicial) {
        anyoMin = anyoMinimo;
        Date date = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        anyoActual = c.get(Calendar.YEAR);

        // Both starting values must be given; if either is null the current month and year are
        // used.
        if (mesInicial!=null && anyoInicial!=null) {
            mes = mesInicial;
            anyo = anyoInicial;
        } else {
            // Calendar.MONTH counts from 0, so one is added to match the picker range 1 to 12; for
            // example March gives 2 + 1 = 3.
            mes = c.get(Calendar.MONTH) + 1;
            anyo = c.get(Calendar.YEAR);
        }

        inicializado = true;
        return new MonthYearPickerDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment created without newInstance has no range set, so it closes itself.
        if (!inicializado) {
            dismiss();
        }
    }

    @Override
    public @NonNull Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_month_year_picker, null);

        this.monthPicker = view.findViewById(R.id.month_picker);
        this.monthPicker.setMinValue(1);
        this.monthPicker.setMaxValue(12);
        this.monthPicker.setDisplayedValues(Fecha.nombresMeses(getResources()));
        this.monthPicker.setValue(mes);

        this.yearPicker = view.findViewById(R.id.year_picker);
        // The year can go no later than the current year. The minimum comes from the caller.
        this.yearPicker.setMinValue(MonthYearPickerDialog.anyoMin);
        this.yearPicker.setMaxValue(anyoActual);
        this.yearPicker.setValue(anyo);

        return new AlertDialog.Builder(getActivity())
                .setTitle("Selecciona mes y año")
                .setView(view)

                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // Without a listener, OK only closes the dialog. Otherwise the listener gets
                    // the month as 1 to 12 and the full year.
                    if (this.onOkButtonClickedListener != null) {
                        try {
                            int month = this.monthPicker.getValue();
                            int year = this.yearPicker.getValue();
                            onOkButtonClickedListener.onOkButtonClicked(month, year);

                        } catch (Exception e) {
                        }
                    }
                })

               .setNegativeButton(R.string.cancel, null).create();
    }
}
