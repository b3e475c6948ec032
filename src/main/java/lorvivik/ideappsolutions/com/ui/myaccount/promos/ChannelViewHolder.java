/*
 * Displays one channel row for a RecyclerView: the constructor looks up the row's image, texts and
 * menu button once, and bind fills them from a Channel. Both promo channel adapters create these
 * holders from the same row layout, and each adapter decides what the menu button does.
 */
package lorvivik.ideappsolutions.com.ui.myaccount.promos;

import android.view.View;
import android.widget.ImageButton;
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
    public ImageButton menuButton;

    public ChannelViewHolder(View itemView) {
        super(itemView);

        this.channelImage = itemView.findViewById(R.id.channel_image);
        this.channelNameText = itemView.findViewById(R.id.channel_name_text);
        this.channelDescriptionText = itemView.findViewById(R.id.channel_description_text);
        this.menuButton = itemView.findViewById(R.id.menu_button);
    }

    /**
     * Loads channel.image through Glide, cropped to a circle, into the image view and sets the
     * name; the description text is not touched here.
     */
    public void bind(Channel channel) {

        Glide.with(itemView)
                .load(channel.image)
                .circleCrop()
                .into(this.channelImage);

        this.channelNameText.setText(channel.name);
    }
}
