/*
 * Binds one channel-subscription row of a notification settings list (channel image, name, tone
 * title, vibration description and an enable switch) and forwards row clicks and user switch
 * toggles to an optional listener. The constructor wires both view listeners once. bind can then
 * run again for each recycled row, raising the actualizandoControles flag while it fills the views
 * so that its own setChecked call is not reported as a user change.
 */
package lorvivik.ideappsolutions.com.ui.notifications;

import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.models.ChannelSubscription;
import lorvivik.ideappsolutions.com.models.NotificationSettings;

public class NotificationSettingsViewHolder extends RecyclerView.ViewHolder {

    /**
     * Callbacks a row reports upward; the holder keeps at most one implementation and skips both
     * calls when none is set.
     */
    public interface NotificationSettingViewHolderListener {
        void onClicked();
        void onSwitchCheckedChanged(final boolean enabled);
    }

    private ImageView channelImage;
    private TextView channelNameText;
    private TextView toneTitleText;
    private TextView vibrationText;
    private Switch enabledSwitch;

    private NotificationSettingViewHolderListener notificationSettingViewHolderListener;
    /**
     * True only while bind runs; the switch listener checks it to tell programmatic state changes
     * from user toggles.
     */
    private boolean actualizandoControles;

    public void setNotificationSettingViewHolderListener(NotificationSettingViewHolderListener notificationSettingViewHolderListener) {
        this.notificationSettingViewHolderListener = notificationSettingViewHolderListener;
    }

    public NotificationSettingsViewHolder(View itemView) {
        super(itemView);

        channelImage = itemView.findViewById(R.id.channel_image);
        channelNameText = itemView.findViewById(R.id.channel_name_text);
        toneTitleText = itemView
                .findViewById(R.id.tone_title_text);
        vibrationText = itemView
                .findViewById(R.id.vibration_text);
        enabledSwitch = itemView
                .findViewById(R.id.enabled_switch);

        itemView.setOnClickListener(view -> {
            if (notificationSettingViewHolderListener != null) {
                notificationSettingViewHolderListener.onClicked();
            }
        });

        enabledSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (actualizandoControles == false) {
                if (notificationSettingViewHolderListener != null) {
                    notificationSettingViewHolderListener.onSwitchCheckedChanged(enabledSwitch.isChecked());
                }
            }
        });
    }

    public void bind(final ChannelSubscription channelSubscription,
                     final NotificationSettings notificationSettings) {
        try {
            // Must be set before setChecked below, which fires the checked-change listener
            // whenever the new state differs from the recycled row's previous one.
            actualizandoControles = true;

            Glide.with(itemView)
                    .load(channelSubscription.image)
                    .circleCrop()
                    .into(channelImage);

            channelNameText.setText(channelSubscription.name);
            enabledSwitch.setChecked(channelSubscription.notificationsEnabled);
            // Official channels hide the switch so the row cannot toggle them, although the stored
            // checked state is still applied.
            enabledSwitch.setVisibility((channelSubscription.isOfficial) ? View.GONE : View.VISIBLE);
            toneTitleText.setText(notificationSettings.toneTitle);
            // Indexes the descriptions array by enum ordinal, so the array must list its entries
            // in the same order as the vibration constants and have at least as many.
            vibrationText.setText(NotificationSettings.vibrationOptionsDescriptions(itemView.getResources())[notificationSettings.vibration.ordinal()]);
        }
        finally {
            // Cleared in finally so that an exception while binding cannot leave later user
            // toggles silently ignored.
            actualizandoControles = false;
        }
    }


}
