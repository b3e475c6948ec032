package lorvivik.ideappsolutions.com.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;


import org.junit.Test;

import lorvivik.ideappsolutions.com.AppTest;
import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.ui.HomeFragment;
import lorvivik.ideappsolutions.com.ui.messages.ChatFragment;
import standin.FirebaseStandIn;

/** A chat message sent by one user raises the other's unread count (server-kept totalMessages). */
public class UnreadCountTest extends AppTest {

    @Test
    public void sentChatMessageShowsAsUnreadToTheReceiver() {
        // Ana has already read 3 of the messages from Luis. One more message should bring the
        // total to 4 and leave exactly 1 unread for her.
        FirebaseStandIn.write("users/u_ana/userData/chats/u_luis/totalMessagesRead", 3);
        launchAs("luis@example.com");
        openChats();
        RecyclerView list = activity.findViewById(R.id.chats_recycler);
        waitUntil(() -> list.getChildCount() > 0 && texts(list.getChildAt(0)).contains("Ana Ruiz"));
        list.getChildAt(0).performClick();
        waitUntil(() -> current() instanceof ChatFragment);
        RecyclerView messages = activity.findViewById(R.id.messages_recycler_view);
        waitUntil(() -> messages.getChildCount() > 0);
        activity.<EditText>findViewById(R.id.message_edit_text).setText("¿Juegas hoy?");
        activity.findViewById(R.id.send_button).performClick();
        // A sent message raises totalMessages on both sides of the chat to 4.
        waitUntil(() -> Long.valueOf(4).equals(FirebaseStandIn.read("users/u_ana/userData/chats/u_luis/totalMessages")));
        // The sender's own read count follows his total, so Luis has nothing unread.
        waitUntil(() -> Long.valueOf(4).equals(FirebaseStandIn.read("users/u_luis/userData/chats/u_ana/totalMessagesRead")));
        assertEquals(4L, FirebaseStandIn.read("users/u_luis/userData/chats/u_ana/totalMessages"));

        // Ana is a different user, so her unread state comes from her own chat node, not from
        // anything Luis's session holds.
        switchTo("ana@example.com");
        waitUntil(() -> current() instanceof HomeFragment && menu().findItem(R.id.menu_chats) != null);
        View badge = menu().findItem(R.id.menu_chats).getActionView().findViewById(R.id.badge);
        // The chats badge in the menu shows once her total exceeds her read count.
        waitUntil(() -> badge.getVisibility() == View.VISIBLE);
        openChats();
        RecyclerView chats = activity.findViewById(R.id.chats_recycler);
        // The newest message becomes the row's preview, so waiting for its text means the row
        // reflects the send.
        waitUntil(() -> chats.getChildCount() > 0 && texts(chats.getChildAt(0)).contains("¿Juegas hoy?"));
        assertEquals(View.VISIBLE, chats.getChildAt(0).findViewById(R.id.unread_messages_text).getVisibility());
        // The unread count is 4 total minus 3 read.
        assertTrue(texts(chats.getChildAt(0)).contains("1"));
    }
}
