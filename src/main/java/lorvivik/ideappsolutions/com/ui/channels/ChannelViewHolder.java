package lorvivik.ideappsolutions.com.ui.channels;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import lorvivik.ideappsolutions.com.R;

/**
 * Caches the row views looked up from view_holder_channel so binding does not repeat findViewById.
 */
public class ChannelViewHolder extends RecyclerView.ViewHolder {
    public ImageView channelImage;

    public TextView channelNameText;
    public TextView lastMessageText;
    public TextView lastMessageTimeText;
    public TextView unreadMessagesText;

    public ChannelViewHolder(View itemView) {
        super(itemView);
        this.channelImage = itemView.findViewById(R.id.channel_image);
        this.channelNameText = itemView.findViewById(R.id.channel_name_text);
        this.lastMessageText = itemView.findViewById(R.id.last_message_text);
        this.lastMessageTimeText = itemView.findViewById(R.id.last_message_time_text);
        this.unreadMessagesText = itemView.findViewById(R.id.unread_messages_text);
    }
}
