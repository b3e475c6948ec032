/*
 * Shows the terms and conditions page in a WebView inside an AlertDialog, with OK and Cancel
 * buttons. Only OK reports back, through the listener set with setOnOkListener. A static flag set
 * by newInstance decides in onCreate whether the dialog may stay open.
 */
package lorvivik.ideappsolutions.com.ui.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

import java.util.Arrays;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.infrastructure.App;

public class TermsConditionsDialog extends DialogFragment {

    private static boolean inicializado = false;

    private TermsConditionsDialogListener listener;

    public TermsConditionsDialog() {
    }

    public void setOnOkListener(TermsConditionsDialogListener listener) {
        this.listener = listener;
    }

    public static TermsConditionsDialog newInstance() {
        inicializado = true;
        return new TermsConditionsDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static fields start false in a new process. A dialog the framework restores after the
        // process restarts, or one built with the plain constructor, never passed through
        // newInstance in this process, so it closes at once.
        if (!inicializado) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_terms_conditions, null);

        WebView webview = dialogView.findViewById(R.id.webview);

        WebSettings webSettings = webview.getSettings();
        // JavaScript is turned on before loadUrl, so scripts on the loaded page can run.
        webSettings.setJavaScriptEnabled(true);

        // The page address comes from App.buildUrl with the path segments "m" and "terms".
        webview.loadUrl(App.buildUrl(false, Arrays.asList("m", "terms"), null));

        return new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setPositiveButton(R.string.general_ok, (dialogInterface, i) -> {
                    // The listener lives only in this instance and may never have been set, so OK
                    // then just closes the dialog. Cancel has no handler and only closes it.
                    if (listener != null) {
                        listener.onOKTermsConditions();
                    }
                })
                .setNegativeButton(R.string.general_cancel, null)
                .create();
    }
}
