/*
 * Holds the views of one chat row and fills them from a Chat. It shows a circle-cropped avatar
 * loaded with Glide, the name, the last message, its time for the app's timezone, and an unread
 * badge.
 */
package lorvivik.ideappsolutions.com.ui.messages;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.framework.Fecha;
import lorvivik.ideappsolutions.com.framework.Numero;
import lorvivik.ideappsolutions.com.framework.StringUtils;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.models.Chat;

public class ChatViewHolder extends RecyclerView.ViewHolder {
    public ImageView chatImage;
    public TextView chatNameText;
    public TextView lastMessageText;
    public TextView lastMessageTimeText;
    public TextView unreadMessagesText;

    public ChatViewHolder(View itemView) {
        super(itemView);
        chatImage = itemView.findViewById(R.id.chat_image);
        chatNameText = itemView.findViewById(R.id.chat_name_text);
        lastMessageText = itemView.findViewById(R.id.last_message_text);
        lastMessageTimeText = itemView.findViewById(R.id.last_message_time_text);
        unreadMessagesText = itemView.findViewById(R.id.unread_messages_text);
    }

    public void bind(Chat chat) {
        Glide.with(itemView)
                .load(chat.image)
                .circleCrop()
                .into(chatImage);

        chatNameText.setText(chat.name);

        lastMessageText.setText(chat.lastMessage);

        // A date of 0 or less counts as no last message. The time text is cleared so a recycled
        // row does not keep the previous chat's time.
        if (chat.lastMessageDate > 0) {
            lastMessageTimeText.setText(Fecha.toSameDayDateTimeString(chat.lastMessageDate, App.getTimezoneId()));
        } else {
            lastMessageTimeText.setText(StringUtils.empty());
        }

        long unreadMessages = chat.unreadMessages();
        // The count text is only set when positive. A zero count hides the badge with INVISIBLE,
        // not GONE, so its space stays and the row layout does not shift.
        if (unreadMessages > 0) {
            unreadMessagesText.setText(Numero.format(unreadMessages));
        }
        unreadMessagesText.setVisibility(unreadMessages == 0 ? View.INVISIBLE : View.VISIBLE);
    }
}
