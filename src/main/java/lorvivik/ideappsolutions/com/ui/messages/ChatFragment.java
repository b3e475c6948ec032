/*
 * One-to-one chat screen built on MessagesFragment. It reads the other user's name, image and uid
 * from its arguments and gives the base class the locations it works with. Message lists sit under
 * usersChats, with the two uids in each order. Chat summaries sit under
 * users/<uid>/userData/chats. Uploads go to a storage folder under the sender's uid. While
 * resumed, Notifications.chatUserUid names this receiver. Messages whose sender is the signed-in
 * user are shown with right-side view types.
 */
package lorvivik.ideappsolutions.com.ui.messages;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;

import lorvivik.ideappsolutions.com.framework.StringUtils;
import lorvivik.ideappsolutions.com.infrastructure.Notifications;
import lorvivik.ideappsolutions.com.models.Message;
import lorvivik.ideappsolutions.com.ui.MainActivity;

public class ChatFragment extends MessagesFragment {

    /**
     * Argument keys. ChatsFragment fills all three when it opens a chat.
     */
    public static final String KEY_ARG_CHAT_NAME = "chatName";
    public static final String KEY_ARG_CHAT_IMAGE = "chatImage";
    public static final String KEY_ARG_RECEIVER_UID = "receiverUid";

    private String chatName;
    private String chatImage;
    private String receiverUid;

    public ChatFragment() {
        super();
        // El receiverChat siempre se crea
        writeMessagesEnabled = true;
        hasReceiverChat = true;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        Bundle args = getArguments();
        // The fragment needs an arguments bundle. Without one, getArguments returns null and this
        // line throws.
        chatName = args.getString(KEY_ARG_CHAT_NAME);
        chatImage = args.getString(KEY_ARG_CHAT_IMAGE);
        receiverUid = args.getString(KEY_ARG_RECEIVER_UID);

        // Notifications for this receiver are closed before the base class builds the view.
        Notifications.closeChatNotifications(getContext(), receiverUid);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    //region Contexto, toolbar

    private void setupToolbar() {
        // The cast assumes the host is MainActivity.
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.setupToolbarImageText(getContext(), chatImage, chatName, null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreateView reads the arguments, so on a first attach chatName and
        // chatImage are still null. onResume repeats the call with the real values.
        setupToolbar();
    }

    @Override
    public void onResume() {
        super.onResume();
        setupToolbar();
        // This shared static names the chat in the foreground only between onResume and onPause.
        Notifications.chatUserUid = receiverUid;
    }

    @Override
    public void onPause() {
        super.onPause();
        Notifications.chatUserUid = null;
    }

    //endregion

    //region Referencias, paths, refs

    @Override
    protected DatabaseReference firebaseMessagesReference() {
        // The reference methods need a signed-in user. With none, getCurrentUser returns null and
        // getUid throws.
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        return FirebaseDatabase.getInstance().getReference()
                .child("usersChats")
                .child(firebaseUser.getUid())
                .child(receiverUid)
                .child("messages");
    }

    @Override
    protected DatabaseReference firebaseMessagesReceiverReferencee() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        return FirebaseDatabase.getInstance().getReference()
                .child("usersChats")
                .child(receiverUid)
                .child(firebaseUser.getUid())
                .child("messages");
    }

    @Override
    protected DatabaseReference firebaseTotalMessagesReadParentReference() {
        // The read counter's parent is the chat summary itself, and the message total sits beside
        // it as its totalMessages child.
        return chatReference();
    }

    @Override
    protected DatabaseReference firebaseTotalMessagesCountReference() {
        return chatReference().child("totalMessages");
    }

    @Override
    protected void configureMessage(HashMap<String, Object> messageData) {
        super.configureMessage(messageData);
        // The sender uid is added after the base fields. viewTypeOfMessage compares it with the
        // current uid to pick the side.
        messageData.put("sender", FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    @Override
    protected ViewType viewTypeOfMessage(Message message) {
        // Messages sent by the current user switch each left type to its right variant. Other
        // senders, and types other than the three left ones, keep what the base returned.
        ViewType viewType = super.viewTypeOfMessage(message);
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (
                !StringUtils.isNullOrEmpty(message.sender) &&
                        firebaseUser != null && message.sender.equals(firebaseUser.getUid())
        ) {
            if (viewType == ViewType.TEXT_LEFT) {
                return ViewType.TEXT_RIGHT;
            } else if (viewType == ViewType.IMAGE_LEFT) {
                return ViewType.IMAGE_RIGHT;
            } else if (viewType == ViewType.AUDIO_LEFT) {
                return ViewType.AUDIO_RIGHT;
            }
        }
        return viewType;
    }

    //endregion

    //region Storages

    @Override
    protected String imagesStoragePath() {
        String senderUid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Both upload folders sit under the sender's uid. For A writing to B they are
        // users/A/chats/B/ and users/A/chats/B/audios/.
        return String.format("users/%s/chats/%s/", senderUid, receiverUid);
    }

    @Override
    protected String audiosStoragePath() {
        String senderUid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        return String.format("users/%s/chats/%s/audios/", senderUid, receiverUid);
    }

    //endregion

    //region Referencias, paths, refs

    @Override
    protected DatabaseReference chatReference() {
        // Own summary is users/A/userData/chats/B. receiverChatReference gives the mirror,
        // users/B/userData/chats/A.
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        return FirebaseDatabase.getInstance().getReference()
                .child("users")
                .child(firebaseUser.getUid())
                .child("userData")
                .child("chats")
                .child(receiverUid);
    }

    @Override
    protected DatabaseReference receiverChatReference() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        return FirebaseDatabase.getInstance().getReference()
                .child("users")
                .child(receiverUid)
                .child("userData")
                .child("chats")
                .child(firebaseUser.getUid());
    }

    //endregion

    //region Configurar data de los objetos Chat

    @Override
    protected void configureChat(HashMap<String, Object> chatData) {
        // Our own summary describes the other person, using the name and image from the arguments.
        chatData.put("userId", receiverUid);
        chatData.put("userName", this.chatName);
        chatData.put("userImage", this.chatImage);
    }

    @Override
    protected void configureReceiverChat(HashMap<String, Object> chatData) {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // If no user is signed in or the inherited userData has not loaded, the map is left
        // unchanged, so the receiver's summary gets no user fields.
        if (firebaseUser != null && userData != null) {
            chatData.put("userId", firebaseUser.getUid());
            chatData.put("userName", userData.name);
            chatData.put("userImage", userData.image);
        }
    }

    //endregion
}
