/*
 * Holds one row of the channel list. The constructor looks up the image, name and description
 * views once, and bind fills them from a Channel, loading its image with Glide and a circle crop.
 * ChannelsFragment's adapter creates these holders and calls bind for each position.
 */
package lorvivik.ideappsolutions.com.ui.myaccount.channels;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.models.Channel;

public class ChannelViewHolder extends RecyclerView.ViewHolder {
    public ImageView channelImage;
    public TextView channelNameText;
    public TextView channelDescriptionText;

    public ChannelViewHolder(View itemView) {
        super(itemView);
        channelImage = itemView.findViewById(R.id.channel_image);
        channelNameText = itemView.findViewById(R.id.channel_name_text);
        channelDescriptionText = itemView.findViewById(R.id.channel_description_text);
    }

    public void bind(Channel channel) {
        Glide.with(itemView).load(channel.image).circleCrop().into(channelImage);
        channelNameText.setText(channel.name);
        channelDescriptionText.setText(channel.description);
    }
}
