/*
 * Edits the text of a channel message. The dialog opens with the initial text, and OK calls
 * ChannelMessageTranslationApi.destroy for the message. Only when that call reports success is the
 * trimmed text written to textContent under messageRef and the dialog closed. newInstance puts its
 * arguments in static fields before constructing the fragment, and onCreate closes any instance
 * for which that never happened. onDismiss tells the listener whether the dialog closed through a
 * successful OK.
 */
package lorvivik.ideappsolutions.com.ui.channels.channel;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.database.DatabaseReference;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.api.ChannelMessageTranslationApi;
import lorvivik.ideappsolutions.com.api.CompletionListener;
import lorvivik.ideappsolutions.com.models.Message;

public class EditMessageTextDialog extends DialogFragment
{
    private EditText edit_text;

    /**
     * These static fields are shared by every instance. They are set in newInstance and read by
     * onCreateDialog and onOkButtonClicked.
     */
    private static String channelUid;
    private static Message message;
    private static DatabaseReference messageRef;
    private static String textoInicial;

    private static boolean inicializado;

    private EditMessageTextDialogListener listener;
    /**
     * Becomes true only on the success path of the OK button, and is reported to the listener from
     * onDismiss.
     */
    private boolean dialogOk = false;

    public EditMessageTextDialog() {}

    public interface EditMessageTextDialogListener
    {
        void onClosed(boolean dialogOk);
    }

    public void setEditMessageTextDialogListener(EditMessageTextDialogListener listener) {
        this.listener = listener;
    }

    public static EditMessageTextDialog newInstance(
            String pChannelUid, Message pMessage, DatabaseReference pMessageRef, String pTextoInicial)
    {
        channelUid = pChannelUid;
        message = pMessage;
        messageRef = pMessageRef;
        textoInicial = pTextoInicial;

        inicializado = true;

        return new EditMessageTextDialog();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (!inicializado) dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
    {
        super.onCreateDialog(savedInstanceState);

        // Inflate and set the layout for the dialog
        View dialogView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_edit_message_text, null);

        // edit text
        edit_text = dialogView.findViewById(R.id.edit_text);
        edit_text.setText(textoInicial);

        // Construir dialog
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.edit_message_text_dialog_title)
                .setView(dialogView)
                .setPositiveButton(R.string.edit_message_text_dialog_ok, null)
                .setNegativeButton(R.string.general_cancel, null)
                .create();

        // The positive button is created with a null listener and wired here instead. A handler
        // set through setPositiveButton would close the dialog on every click, but this way the
        // dialog stays open while the API call runs. AlertDialog.getButton returns the button only
        // once the dialog has been shown, which is why this is done in onShow.
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                Button okBtn = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                okBtn.setOnClickListener(v -> onOkButtonClicked());
            }
        });

        return dialog;
    }

    /**
     * If destroy reports failure, nothing happens: the dialog stays open and the stored text is
     * unchanged.
     */
    private void onOkButtonClicked()
    {
        // Referencia "this" en variable para hacer referencia desde la función onComplete
        final EditMessageTextDialog self = this;
        
        // Acción del botón OK
        ChannelMessageTranslationApi.destroy(channelUid, message, new CompletionListener()
        {
            @Override
            public void onComplete(boolean correcto, String msg)
            {
                if (correcto)
                {
                    // Texto
                    String texto = edit_text.getText().toString().trim();

                    // Firebase
                    messageRef.child("textContent").setValue(texto);

                    // Notificación
                    self.dialogOk = true; // Se chequea desde onDismiss()

                    // Cerrar el dialog
                    self.dismiss();
                }
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // The listener gets true only after a successful save. Cancel, back or a closing for any
        // other reason yield false.
        if (listener != null) listener.onClosed(dialogOk);
    }
}
