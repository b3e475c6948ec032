/*
 * Exercises the chats list and the chat screen end to end. Tests seed chat records and messages
 * with FirebaseStandIn.write, launch signed in, and then check list rows, message view types and
 * the paths written for both users. The message lists are expected newest first, so position 0
 * holds the latest item. Media runs through Robolectric shadows: an image picker result, a
 * MediaRecorder driven by touch events with its duration faked through
 * ShadowMediaMetadataRetriever, and a MediaPlayer whose prepare outcome is set per data source.
 * Private fields of the fragment's recorder and player are read by reflection with field(), which
 * ties the tests to the names audioRecorder, mediaRecorder, audioPlayer and mediaPlayer.
 */
package lorvivik.ideappsolutions.com.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;


import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import lorvivik.ideappsolutions.com.AppTest;
import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.ui.HomeFragment;
import lorvivik.ideappsolutions.com.ui.MainActivity;
import lorvivik.ideappsolutions.com.ui.messages.ChatFragment;
import lorvivik.ideappsolutions.com.ui.messages.MessagesFragment.ViewType;
import standin.FirebaseStandIn;

/** Issue 12: direct chats between two users. */
public class ChatsTest extends AppTest {

    @Test
    public void chatsListNewestFirstWithNamesFetchedAndEmptyText() {
        launch();
        waitUntil(() -> current() instanceof HomeFragment);
        assertNull(menu().findItem(R.id.menu_chats));
        // The first activity is torn down fully before data is written and a second one is
        // launched as a user.
        controller.pause().stop().destroy();

        Map<String, Object> chat = new HashMap<>();
        chat.put("userId", "u_marta");
        chat.put("lastMessage", "¿Te sirve el pick?");
        chat.put("lastMessageDate", System.currentTimeMillis());
        // With two messages and none read, the row's unread counter is expected to show "2".
        chat.put("totalMessages", 2);
        chat.put("totalMessagesRead", 0);
        FirebaseStandIn.write("users/u_luis/userData/chats/u_marta", chat);
        launchAs("luis@example.com");
        openChats();
        RecyclerView list = activity.findViewById(R.id.chats_recycler);
        // The seeded chat has no userName, so "Marta López" must be fetched by its userId. With
        // lastMessageDate set to now it is the newest row, at position 0.
        waitUntil(() -> list.getChildCount() == 2 && texts(list.getChildAt(0)).contains("Marta López"));
        assertTrue(texts(list.getChildAt(0)).contains("¿Te sirve el pick?"));
        assertTrue(texts(list.getChildAt(0)).contains("2"));
        assertEquals("Ana Ruiz", texts(list.getChildAt(1)).get(0));
        // Ana's chat has nothing unread, so its counter is INVISIBLE.
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.unread_messages_text).getVisibility());

        // Writing null removes every chat, and the empty-state layout must appear.
        FirebaseStandIn.write("users/u_luis/userData/chats", null);
        waitUntil(() -> activity.findViewById(R.id.no_data_layout).isShown());
    }

    @Test
    public void twoUsersExchangeTextMessages() {
        launchAs("luis@example.com");
        RecyclerView messages = openChatWith("Ana Ruiz");
        // Before sending, position 0 is Luis's own message on the right and position 1 is Ana's on
        // the left.
        assertEquals(ViewType.TEXT_RIGHT.ordinal(), messages.getAdapter().getItemViewType(0));
        assertEquals(ViewType.TEXT_LEFT.ordinal(), messages.getAdapter().getItemViewType(1));
        activity.<EditText>findViewById(R.id.message_edit_text).setText("¿Y el de mañana?");
        activity.findViewById(R.id.send_button).performClick();
        // One send updates lastMessage on both users' chat records and writes the sender's name
        // into the receiver's record.
        waitUntil(() -> "¿Y el de mañana?".equals(FirebaseStandIn.read("users/u_ana/userData/chats/u_luis/lastMessage")));
        assertEquals("Luis Martín", FirebaseStandIn.read("users/u_ana/userData/chats/u_luis/userName"));
        assertEquals("¿Y el de mañana?", FirebaseStandIn.read("users/u_luis/userData/chats/u_ana/lastMessage"));
        waitUntil(() -> messages.getAdapter().getItemCount() == 4 && texts(messages.getChildAt(0)).contains("¿Y el de mañana?"));
        assertEquals(ViewType.TEXT_RIGHT.ordinal(), messages.getAdapter().getItemViewType(0));

        // The same conversation is then checked from Ana's side, where Luis's message shows on the
        // left.
        switchTo("ana@example.com");
        RecyclerView received = openChatWith("Luis Martín");
        waitUntil(() -> texts(received.getChildAt(0)).contains("¿Y el de mañana?"));
        assertEquals(ViewType.TEXT_LEFT.ordinal(), received.getAdapter().getItemViewType(0));
        // Opening the chat marks all four messages read; the value is compared as a Long.
        waitUntil(() -> Long.valueOf(4).equals(FirebaseStandIn.read("users/u_ana/userData/chats/u_luis/totalMessagesRead")));
    }

    @Test
    public void chatSendsImageAndAudio() throws Exception {
        launchAs("luis@example.com");
        RecyclerView messages = openChatWith("Ana Ruiz");

        activity.findViewById(R.id.attach_button).performClick();
        idle();
        // The picker intent that was started is answered with a local image file, and the confirm
        // dialog is then accepted.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri image = Uri.fromFile(new File("stubs/data/files/avatar.png").getAbsoluteFile());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(image));
        okOfLatestDialog();
        // An image message sets lastMessage to "Imagen" on the receiver's chat record.
        waitUntil(() -> "Imagen".equals(FirebaseStandIn.read("users/u_ana/userData/chats/u_luis/lastMessage")));
        waitUntil(() -> messages.getAdapter().getItemCount() == 4);
        assertEquals(ViewType.IMAGE_RIGHT.ordinal(), messages.getAdapter().getItemViewType(0));

        // The permission is granted before ACTION_DOWN, so pressing the button starts recording
        // straight away.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        View record = activity.findViewById(R.id.record_button);
        record.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        // Exactly one audio*.mp4 file must exist in the cache dir once recording has started.
        File[] recorded = activity.getCacheDir().listFiles((dir, name) -> name.startsWith("audio") && name.endsWith(".mp4"));
        assertEquals(1, recorded.length);
        // The 4000 ms duration is registered before ACTION_UP, so the confirm dialog shows
        // "00:04", which is 4000 / 1000 = 4 seconds.
        ShadowMediaMetadataRetriever.addMetadata(recorded[0].toString(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        record.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        idle();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("00:04"));
        okOfLatestDialog();
        waitUntil(() -> "Audio".equals(FirebaseStandIn.read("users/u_luis/userData/chats/u_ana/lastMessage")));
        waitUntil(() -> messages.getAdapter().getItemCount() == 5);
        assertEquals(ViewType.AUDIO_RIGHT.ordinal(), messages.getAdapter().getItemViewType(0));
        @SuppressWarnings("unchecked")
        Map<String, Object> mirror = (Map<String, Object>) FirebaseStandIn.read("usersChats/u_ana/u_luis/messages");
        assertTrue(mirror.values().stream().anyMatch(m -> Long.valueOf(4000).equals(((Map<?, ?>) m).get("duration"))
                && String.valueOf(((Map<?, ?>) m).get("audioUri")).startsWith("file:")));
    }

    @Test
    public void chatRowsStayRecyclableAfterRebindsAndFailedLookups() {
        // The chat's user u_gone has no profile to look up, and lastMessageDate 1 sorts it after
        // Ana's chat.
        Map<String, Object> chat = new HashMap<>();
        chat.put("userId", "u_gone");
        chat.put("lastMessage", "Hola");
        chat.put("lastMessageDate", 1L);
        FirebaseStandIn.write("users/u_luis/userData/chats/u_gone", chat);
        launchAs("luis@example.com");
        openChats();
        RecyclerView list = activity.findViewById(R.id.chats_recycler);
        waitUntil(() -> list.getChildCount() == 2 && texts(list.getChildAt(0)).contains("Ana Ruiz"));
        // Updating lastMessage rebinds Ana's row; both holders must end recyclable after this
        // rebind and after the failed name lookup.
        FirebaseStandIn.write("users/u_luis/userData/chats/u_ana/lastMessage", "¿Otro pick?");
        waitUntil(() -> texts(list.getChildAt(0)).contains("¿Otro pick?"));
        waitUntil(() -> list.getChildViewHolder(list.getChildAt(0)).isRecyclable()
                && list.getChildViewHolder(list.getChildAt(1)).isRecyclable());
    }

    /** Robolectric's recorder, except that stop fails as after a very short tap. */
    @Implements(MediaRecorder.class)
    public static class ShortTapRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            // Throws in place of a normal stop, in the way a recording too short to keep fails.
            throw new RuntimeException("stop failed");
        }
    }

    @Test
    @Config(shadows = ShortTapRecorder.class)
    public void tooShortRecordingReleasesTheRecorder() {
        launchAs("luis@example.com");
        openChatWith("Ana Ruiz");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        View record = activity.findViewById(R.id.record_button);
        record.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        // References are taken before ACTION_UP, because afterwards the recorder's mediaRecorder
        // field is expected to be null.
        Object recorder = field(current(), "audioRecorder");
        MediaRecorder mediaRecorder = field(recorder, "mediaRecorder");
        record.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        idle();
        // The failed stop must still release the MediaRecorder.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(mediaRecorder).getState());
        assertNull(field(recorder, "mediaRecorder"));
    }

    @Test
    public void audioRowsPlayTheirOwnMessageAfterAFailedPrepare() {
        long now = System.currentTimeMillis();
        for (int i = 1; i <= 2; i++) {
            Map<String, Object> audio = new HashMap<>();
            // Two audio messages from Ana with times now+1 and now+2, so audio2 is the newest.
            audio.put("type", 2);
            audio.put("time", now + i);
            audio.put("audioUri", "file:///audio" + i + ".mp4");
            audio.put("duration", 4000);
            audio.put("locale", "es");
            audio.put("sender", "u_ana");
            FirebaseStandIn.write("usersChats/u_luis/u_ana/messages/-audio" + i, audio);
        }
        // audio1 never finishes preparing (the test reports its failure); audio2 prepares at once
        ShadowMediaPlayer.addMediaInfo(audioSource(1), new ShadowMediaPlayer.MediaInfo(4000, -1));
        ShadowMediaPlayer.addMediaInfo(audioSource(2), new ShadowMediaPlayer.MediaInfo(4000, 0));
        launchAs("luis@example.com");
        RecyclerView messages = openChatWith("Ana Ruiz");
        // A single MediaPlayer from the fragment's audioPlayer serves every row.
        MediaPlayer player = field(field(current(), "audioPlayer"), "mediaPlayer");
        // newest first: audio2 at 0, audio1 at 1
        waitUntil(() -> messages.findViewHolderForAdapterPosition(1) != null);
        RecyclerView.ViewHolder row2 = messages.findViewHolderForAdapterPosition(0);
        messages.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.play_button).performClick();
        idle();
        // The error ends the stuck prepare of audio1; after it, row 0 must still start audio2.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        row2.itemView.findViewById(R.id.play_button).performClick();
        waitUntil(player::isPlaying);
        assertEquals(audioSource(2), shadowOf(player).getDataSource());
        // the playing row's holder reused for audio1: play there loads audio1, not the old audio
        row2.itemView.findViewById(R.id.pause_button).performClick();
        // Binding row2's holder to position 1 reuses it for audio1, mimicking recycling.
        messages.getAdapter().bindViewHolder(row2, 1);
        row2.itemView.findViewById(R.id.play_button).performClick();
        idle();
        assertEquals(audioSource(1), shadowOf(player).getDataSource());
    }

    /**
     * Built from the same URI as the seeded messages, so it can be compared with the player's data
     * source.
     */
    private static DataSource audioSource(int i) {
        return DataSource.toDataSource(context(), Uri.parse("file:///audio" + i + ".mp4"));
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) {
        try {
            for (Class<?> c = o.getClass(); ; c = c.getSuperclass())
                for (Field f : c.getDeclaredFields())
                    if (f.getName().equals(name)) {
                        // setAccessible lets private fields be read.
                        f.setAccessible(true);
                        return (T) f.get(o);
                    }
        } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
    }

    @Test
    public void supportLinkOpensChatWithAdmin() {
        launchAs("luis@example.com");
        // The admin data is awaited first, since the link opens a chat with that user.
        waitUntil(() -> MainActivity.getAdminUserData() != null);
        activity.findViewById(R.id.dest_my_account).performClick();
        idle();
        TextView support = activity.findViewById(R.id.support_text);
        Spanned text = (Spanned) support.getText();
        // The span is searched over just the first character of "soporte", and the first match is
        // used.
        ClickableSpan link = text.getSpans(text.toString().indexOf("soporte"), text.toString().indexOf("soporte") + 1, ClickableSpan.class)[0];
        link.onClick(support);
        idle();
        assertTrue(current() instanceof ChatFragment);
        assertEquals("u_admin", current().requireArguments().getString(ChatFragment.KEY_ARG_RECEIVER_UID));
        assertEquals("Equipo Lorvivik", activity.<TextView>findViewById(R.id.toolbar_text).getText().toString());
    }


    /**
     * Only the first row is clicked, so the named chat must be the newest one; the method then
     * waits until the messages list has children.
     */
    private RecyclerView openChatWith(String name) {
        openChats();
        RecyclerView list = activity.findViewById(R.id.chats_recycler);
        waitUntil(() -> list.getChildCount() > 0 && texts(list.getChildAt(0)).contains(name));
        list.getChildAt(0).performClick();
        waitUntil(() -> current() instanceof ChatFragment);
        RecyclerView messages = activity.findViewById(R.id.messages_recycler_view);
        waitUntil(() -> messages.getChildCount() > 0);
        return messages;
    }

    private static void okOfLatestDialog() {
        // Waits for an AndroidX AlertDialog that is showing, then presses its positive button.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static MotionEvent touch(int action) {
        // Down time and event time are equal, at point (10, 10) with no meta state.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, 10, 0);
    }
}
