/*
 * Shows a dialog telling the user how long their channel subscription has left, or that it has
 * expired. The channel's name and image are added once they load, and on dismissal the dialog
 * reports whether the renew button was pressed. newInstance stores the remaining time and channel
 * id in static fields rather than in fragment arguments, so every instance reads the values from
 * the latest call. If no newInstance call has run in this process, the instance dismisses itself
 * in onCreate. onCreateDialog renders the text at once, requests the channel and wires the renew
 * button, and onDismiss passes the renovar flag to the listener.
 */
package lorvivik.ideappsolutions.com.ui.channels.channel;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Lifecycle;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.firebase.FbChannel;
import lorvivik.ideappsolutions.com.models.Channel;

public class RenewSuscriptionDialog extends DialogFragment {
    /**
     * Receives true when the dialog closed through the renew button, and false for any other
     * dismissal, including the close button.
     */
    public interface OnDismissListener {
        void onDismiss(boolean renovar);
    }

    private static String tiempoRestante;
    private static String channelUid;
    private static boolean inicializado;

    private boolean renovar;
    private OnDismissListener onDismissListener;

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    public static RenewSuscriptionDialog newInstance(String tiempoRestante, String channelUid) {
        RenewSuscriptionDialog.tiempoRestante = tiempoRestante;
        RenewSuscriptionDialog.channelUid = channelUid;
        inicializado = true;

        return new RenewSuscriptionDialog();
    }

    /**
     * Picks the title from three string formats: expired when the channel is known and no
     * remaining time was given, the channel-named format when both are known, and the plain
     * remaining-time format while the channel is still null. The image is loaded only when the
     * channel has one. The lifecycle check skips the update when the Firebase callback lands after
     * the fragment has been destroyed, because getString needs an attached fragment.
     */
    private void updateUI(View view, Channel channel) {
        if (this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
            String text;
            if (channel != null) {
                if (RenewSuscriptionDialog.tiempoRestante == null) {
                    text = this.getString(R.string.renew_suscription_dialog_subscription_expired);
                }
                else {
                    text = String.format(
                        this.getString(R.string.renew_suscription_dialog_subscription_channel_expires),
                        channel.name,
                        RenewSuscriptionDialog.tiempoRestante
                    );
                }
            } else {
                text = String.format(
                    this.getString(R.string.renew_suscription_dialog_subscription_expires),
                    RenewSuscriptionDialog.tiempoRestante
                );
            }

            TextView titleText = view.findViewById(R.id.title_text);
            titleText.setText(text);

            ImageView channelImage = view.findViewById(R.id.channel_image);
            if (channel != null && channel.image != null) {
                RequestManager glide = Glide.with(view);

                glide.load(channel.image).circleCrop().into(channelImage);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The static flag is set only by newInstance, and without it the static text fields hold
        // nothing meant for this dialog.
        if (!RenewSuscriptionDialog.inicializado) {
            this.dismiss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        Activity activity = this.requireActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_renew_subscription, null);
        // Shows the text without a channel right away; the getChannel callback below fills in the
        // name and image once the channel arrives.
        this.updateUI(view, null);

        FbChannel.getChannel(RenewSuscriptionDialog.channelUid, (success, channel) -> {
            if (channel != null) {
                this.updateUI(view, channel);
            }
        });

        AlertDialog alertDialog = new AlertDialog.Builder(this.getActivity())
                .setView(view)
                .setNegativeButton(R.string.renew_suscription_dialog_close, null)
                .create();

        // The renew button lives in the custom layout rather than being a dialog button. Its click
        // therefore sets renovar itself before dismissing, and that value is what onDismiss
        // reports.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button renewButton = view.findViewById(R.id.renew_button);
                renewButton.setOnClickListener(v -> {
                    RenewSuscriptionDialog.this.renovar = true;
                    RenewSuscriptionDialog.this.dismiss();
                });
            }
        });

        return alertDialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        // Runs for every dismissal, so the listener also fires, with false, when the close button
        // closes the dialog.
        if (this.onDismissListener != null) {
            this.onDismissListener.onDismiss(this.renovar);
        }
    }
}
