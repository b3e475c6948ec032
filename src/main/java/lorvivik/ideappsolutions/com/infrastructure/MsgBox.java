/*
 * Shows AlertDialogs with an OK button, or with Yes and No buttons. The OK and No buttons get null
 * listeners, so they only close the dialog. Only the four-argument showString and showYesNo call
 * back into the caller, each handing a button view to a View.OnClickListener.
 */
package lorvivik.ideappsolutions.com.infrastructure;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import lorvivik.ideappsolutions.com.R;

/**
 * Cuadros de mensaje sencillos (aceptar, o sí/no).
 */
public class MsgBox {

    // cancelable: el cuadro también se puede cerrar con atrás o tocando fuera.
    public static void show(Context context, int titleResId, int messageResId, boolean cancelable) {
        new AlertDialog.Builder(context)
                .setTitle(titleResId)
                .setMessage(messageResId)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.general_ok, null)
                .show();
    }

    public static void showString(Context context, String title, String message) {
        // A null onOk means the dialog just closes, with no callback.
        showString(context, title, message, null);
    }

    // onOk se llama cuando se cierra el cuadro (con aceptar o con atrás).
    public static void showString(Context context, String title, String message, View.OnClickListener onOk) {
        // create() instead of show(), so the dismiss listener can be attached before the dialog
        // appears.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.general_ok, null)
                .create();
        // The callback hangs on dismiss rather than on the button, and it always receives the
        // positive button's view, even when another way closed the dialog.
        if (onOk != null)
            dialog.setOnDismissListener(d -> onOk.onClick(dialog.getButton(DialogInterface.BUTTON_POSITIVE)));
        dialog.show();
    }

    public static void showYesNo(Context context, String title, String message, View.OnClickListener onYes) {
        // The builder leaves the dialog cancelable, so back or an outside tap closes it without
        // calling onYes.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.general_yes, (d, which) -> onYes.onClick(((AlertDialog) d).getButton(which)))
                .setNegativeButton(R.string.general_no, null)
                .show();
    }
}
