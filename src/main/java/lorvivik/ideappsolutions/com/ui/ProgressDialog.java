/*
 * Shows a modal dialog with a title and a message passed through newInstance. The dialog cannot be
 * cancelled by the user, so the caller has to dismiss it.
 */
package lorvivik.ideappsolutions.com.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import lorvivik.ideappsolutions.com.R;

public class ProgressDialog extends DialogFragment {
    
    //Arguments:
    private static final String KEY_ARG_TITLE = "title";
    private static final String KEY_ARG_MESSAGE = "message";
    //-------------------------
    
    public static ProgressDialog newInstance(String title, String message) {
        // Title and message travel in the arguments bundle, so they are read back when the system
        // recreates the fragment.
        ProgressDialog frag = new ProgressDialog();
        Bundle args = new Bundle();
        args.putString(KEY_ARG_TITLE, title);
        args.putString(KEY_ARG_MESSAGE, message);
        frag.setArguments(args);
        return frag;
    }
    
    private String title;
    private String message;
    private TextView messageText;
    
    public ProgressDialog() {
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog built by the superclass is not used; the AlertDialog built below replaces it.
        super.onCreateDialog(savedInstanceState);
        
        Bundle args = getArguments();
        // Arguments are read again on every dialog creation, so the title and message survive
        // recreation.
        this.title = args.getString(KEY_ARG_TITLE);
        this.message = args.getString(KEY_ARG_MESSAGE);
        
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View loadingLayout = inflater.inflate(R.layout.dialog_progress, null);
        
        this.messageText = loadingLayout.findViewById(R.id.message_text);
        this.messageText.setText(this.message);
        
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(this.title)
                .setView(loadingLayout)
                .create();
        
        // setCancelable(false) on the DialogFragment blocks the back button and outside touches,
        // so only code can close the dialog.
        setCancelable(false);
        
        return dialog;
    }
}
