/*
 * Lets the user choose a month and a year on two NumberPickers inside an AlertDialog and passes
 * the choice to a listener on OK. newInstance must be called first. It stores the year bounds and
 * starting values in static fields that onCreateDialog reads, and sets the static flag that
 * onCreate checks. Because these values are static, every instance shares them and the latest
 * newInstance call wins.
 */
package lorvivik.ideappsolutions.com.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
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
     * These live in static fields, not in fragment arguments; a dialog created while inicializado
     * is false dismisses itself in onCreate.
     */
    private static boolean inicializado;
    private static int mes;
    private static int anyo;
    private static int anyoActual;
    private static int anyoMin;
    
    private OnOkButtonClickedListener onOkButtonClickedListener;
    private NumberPicker monthPicker;
    private NumberPicker yearPicker;
    
    public MonthYearPickerDialog() {
        // Empty constructor required for dialog fragment.
    }
    
    /**
     * The listener is a plain field, so a recreated instance has none and OK just closes the
     * dialog.
     */
    public void setOnOkButtonClickedListener(OnOkButtonClickedListener listener) {
        onOkButtonClickedListener = listener;
    }
    
    public static MonthYearPickerDialog newInstance(int anyoMin, Integer mes, Integer anyo) {
        MonthYearPickerDialog.anyoMin = anyoMin;
        Date today = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(today);
        anyoActual = cal.get(Calendar.YEAR);
        if (mes != null && anyo != null) {
            MonthYearPickerDialog.mes = mes;
            MonthYearPickerDialog.anyo = anyo;
        } else {
            // Calendar.MONTH counts from zero, so one is added to match the picker's 1–12 range:
            // March gives 2, which becomes 3.
            MonthYearPickerDialog.mes = cal.get(Calendar.MONTH) + 1;
            MonthYearPickerDialog.anyo = cal.get(Calendar.YEAR);
        }
        inicializado = true;
        return new MonthYearPickerDialog();
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a prior newInstance call the static values were never set, so the dialog closes
        // itself instead of showing them.
        if (!inicializado) {
            dismiss();
        }
    }
    
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View dialog = inflater.inflate(R.layout.dialog_month_year_picker, null);
        
        this.monthPicker = dialog.findViewById(R.id.month_picker);
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        monthPicker.setDisplayedValues(Fecha.nombresMeses(getResources()));
        monthPicker.setValue(mes);
        
        this.yearPicker = dialog.findViewById(R.id.year_picker);
        // The year picker runs from anyoMin up to the current year.
        yearPicker.setMinValue(anyoMin);
        yearPicker.setMaxValue(anyoActual);
        yearPicker.setValue(anyo);
        
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.month_year_picker_dialog_select_month_year)
                .setView(dialog)
                .setPositiveButton(R.string.general_ok, (dialogInterface, which) -> {
                    // With no listener, OK only closes the dialog. Any exception thrown while
                    // reading the pickers or inside the listener is caught and dropped, and the
                    // dialog closes either way.
                    if (onOkButtonClickedListener != null) {
                        try {
                            int month = monthPicker.getValue();
                            int year = yearPicker.getValue();
                            onOkButtonClickedListener.onOkButtonClicked(month, year);
                        } catch (Exception e) {
                        }
                    }
                })
                .setNegativeButton(R.string.general_cancel, null)
                .create();
    }
    
    public interface OnOkButtonClickedListener {
        void onOkButtonClicked(int month, int year);
    }
}
