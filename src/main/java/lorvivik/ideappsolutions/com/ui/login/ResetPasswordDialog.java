/*
 * Dialog that asks for an email and sends a password-reset email through FirebaseAuth.
 * onCreateDialog builds an AlertDialog with no handler on its positive button and attaches one
 * once the dialog is shown. That handler runs validar and sends the email only when the address
 * passes. Either outcome of the send closes the dialog and shows a toast.
 */
package lorvivik.ideappsolutions.com.ui.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;

import java.util.Locale;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.infrastructure.App;

public class ResetPasswordDialog extends DialogFragment {
    private TextInputLayout emailTextLayout;

    /**
     * Returns false and marks the field when the email is empty or does not match the email
     * pattern. When it passes, any earlier error is cleared, so a corrected entry removes the
     * message.
     */
    private Boolean validar(final String email){
        // Comprobaciones iniciales (antes de entrar en servidor) de formato de campos
        String errorMessage = null;
        if (TextUtils.isEmpty(email)){
            errorMessage = getString(R.string.general_validation_required_field);
        }else
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()){
            errorMessage = getString(R.string.reset_password_dialog_validation_email);
        }

        if (TextUtils.isEmpty(errorMessage)){
            emailTextLayout.setError(null);
            emailTextLayout.setErrorEnabled(false);
        }else {
            emailTextLayout.setErrorEnabled(true);
            emailTextLayout.setError(errorMessage);
            return false;
        }
        return true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_reset_password, null);
        emailTextLayout = view.findViewById(R.id.reset_password_email_text_layout);

        // The positive button gets a null listener here so the real one can be attached after the
        // dialog is shown.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.reset_password_dialog_title)
                .setView(view)
                .setPositiveButton(R.string.reset_password_dialog_ok, null)
                .setNegativeButton(R.string.general_cancel, null)
                .create();

        dialog.setOnShowListener( (dialogInterface) -> {

            // Setting the button's click listener directly replaces the built-in handler, which
            // would close the dialog on every click. With this, an invalid email leaves the dialog
            // open with the field error visible.
            Button button = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener( (view1) -> {

                String email = emailTextLayout.getEditText().getText().toString();

                // Validacion y envio del correo de restablecimiento
                if (validar(email)){
                    FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
                    // Firebase writes the reset email in the device's default language.
                    firebaseAuth.setLanguageCode(Locale.getDefault().getLanguage());
                    firebaseAuth.sendPasswordResetEmail(email)
                            // Correcto!
                            .addOnSuccessListener(aVoid -> {
                                dialogInterface.dismiss();
                                // The string resource is a format pattern that receives the email
                                // address.
                                App.showToast(this, String.format(view1.getContext().getString(R.string.reset_password_dialog_email_sent_ok), email));

                            })
                            // Error!
                            .addOnFailureListener(e -> {
                                dialogInterface.dismiss();
                                App.showToast(this, view1.getContext().getString(R.string.reset_password_dialog_email_sent_error));

                            });
                }
            });
        });

        return dialog;

    }

}
