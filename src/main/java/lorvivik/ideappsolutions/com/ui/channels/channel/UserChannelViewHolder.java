/*
 * Holds one list row showing a user's avatar and name: the constructor looks up both views once,
 * and bind fills them from a UserData, so a recycled row only needs bind again.
 */
package lorvivik.ideappsolutions.com.ui.channels.channel;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.models.UserData;

public class UserChannelViewHolder extends RecyclerView.ViewHolder {
    public ImageView userImage;
    public TextView userNameText;

    public UserChannelViewHolder(View itemView) {
        super(itemView);

        userImage = itemView.findViewById(R.id.user_image);
        userNameText = itemView.findViewById(R.id.user_name_text);
    }

    public void bind(UserData userData) {
        // Glide is tied to the row view, and loading into the same ImageView replaces any earlier
        // request, so a recycled row does not get a late image from its previous user.
        RequestManager glide = Glide.with(this.itemView);
        glide.load(userData.image).circleCrop().into(userImage);
        userNameText.setText(userData.name);
    }
}
