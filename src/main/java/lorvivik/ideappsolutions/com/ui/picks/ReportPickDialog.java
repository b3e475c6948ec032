/*
 * Shows a modal for reporting a problem with one pick: the user types a description, and OK sends
 * it through PickApi.reportError while a progress dialog is shown. The pick and an "initialized"
 * flag live in static fields set by newInstance, so newInstance must be called before the fragment
 * is shown. The OK button keeps the dialog open until the call succeeds. Every close, whether
 * after success, cancel or back, reports through ReportPickDialogListener whether the report went
 * through.
 */
package lorvivik.ideappsolutions.com.ui.picks;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Lifecycle;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.api.CompletionListener;
import lorvivik.ideappsolutions.com.api.PickApi;
import lorvivik.ideappsolutions.com.framework.StringUtils;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.infrastructure.MsgBox;
import lorvivik.ideappsolutions.com.models.Pick;
import lorvivik.ideappsolutions.com.ui.ProgressDialog;

public class ReportPickDialog extends DialogFragment {

    /**
     * Static, so every instance shares the pick of the most recent newInstance call.
     */
    private static Pick pick;
    private static boolean inicializado;

    private EditText edit_text;
    private ProgressDialog progressDialog;
    private ReportPickDialogListener listener;
    /**
     * Becomes true only after a successful report, so onDismiss tells the listener false for
     * cancel, back or a failed call.
     */
    private boolean dialogOk = false;

    public void setReportPickDialogListener(ReportPickDialogListener l) {
        listener = l;
    }

    public static ReportPickDialog newInstance(Pick p) {
        pick  = p;
        inicializado = true;
        return new ReportPickDialog();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static fields start false in a new process, so a dialog the framework recreates without
        // newInstance has no pick and closes itself at once.
        if (!inicializado) {
            dismiss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        // A null root is used because the AlertDialog, not a parent view, takes this view through
        // setView.
        View view = inflater.inflate(R.layout.dialog_report_pick, null);
        this.edit_text = view.findViewById(R.id.edit_text);

        // The OK click listener is null here because it is attached in onShow instead; the null
        // Cancel listener still lets AlertDialog close the dialog on click.
        AlertDialog d = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.report_pick_dialog_title)
                .setMessage(R.string.report_pick_dialog_description)
                .setView(view)
                .setPositiveButton(R.string.general_ok, null)
                .setNegativeButton(R.string.general_cancel, null)
        .create();

        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AlertDialog ad = (AlertDialog)dialog;

                //ALTERNATIVA PARA MANEJAR EL BOTÓN OK Y QUE NO SE CIERRE AL HACER CLICK
                Button okButton = ad.getButton(AlertDialog.BUTTON_POSITIVE);
                // getButton only returns the button once the dialog is shown. Replacing its click
                // listener bypasses AlertDialog's auto-dismiss, so a failed validation keeps the
                // dialog open.
                okButton.setOnClickListener(view -> onOkButtonClicked());
            }
        });

        this.progressDialog = ProgressDialog.newInstance(
                getString(R.string.report_pick_dialog_progress_title),
                getString(R.string.report_pick_dialog_progress_message));

        return d;
    }

    private void onOkButtonClicked() {

        // Trimmed, so text made only of spaces counts as empty and is rejected.
        String text = this.edit_text.getText().toString().trim();

           if (StringUtils.isNullOrEmpty(text)) {
                String msg = getString(R.string.report_pick_dialog_text_required_validation);
                MsgBox.showString(getContext(), null, msg);
                return;
            }

           //DO THE API CALL
        this.progressDialog.show(getChildFragmentManager(), null);
        // Inside the anonymous CompletionListener, "this" would be the listener, so the fragment
        // is captured here.
        ReportPickDialog self = this;

        PickApi.reportError(pick.id, text, new CompletionListener() {
            @Override
            public void onComplete(boolean success, String message) {
                // A reply reaching a dialog that is already gone (rotation, screen left) is
                // dropped: a detached fragment can neither be dismissed nor show a toast.
                if (!self.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                    return;
                }
                // The AllowingStateLoss variants avoid an exception if the reply arrives after the
                // activity saved its state.
                self.progressDialog.dismissAllowingStateLoss();
                if(success) {
                    // Set before dismissing so that onDismiss, which runs during the dismiss,
                    // reports success.
                    self.dialogOk = true;
                    self.dismissAllowingStateLoss();
                }
                else {
                    // On failure the dialog stays open so the user can retry; the server message
                    // is not shown.
                    App.showToast(self.getContext(), R.string.report_pick_dialog_save_error);
                }
            }
        });
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if(this.listener != null) {
            // Called for every way the dialog closes, not only after OK.
            this.listener.onClosed(this.dialogOk);
        }
    }

    public interface ReportPickDialogListener {
        void onClosed(boolean ok);
    }
}
