/*
 * Robolectric tests cover a channel owner's screens, and each test opens one of the owner's
 * channels through OwnerTest helpers. The tests act on the views and check the visible text, plus
 * the data stored under the channel paths, which they read with node, field and
 * FirebaseStandIn.read. Sending is tested with text, an image with a caption, and recorded audio.
 * The message context menu is tested for copy, edit and delete. Scheduled messages, subscribers
 * and channel activity are reached through the toolbar menu. Tests that recreate the activity
 * reassign activity from controller, because later helpers read that field.
 */
package lorvivik.ideappsolutions.com.mychannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.ui.channels.channel.ActividadChannelFragment;
import lorvivik.ideappsolutions.com.ui.channels.channel.ChannelUsersFragment;
import lorvivik.ideappsolutions.com.ui.channels.channel.CheckAudioDialog;
import lorvivik.ideappsolutions.com.ui.channels.channel.CronChannelFragment;
import lorvivik.ideappsolutions.com.ui.channels.channel.MisCanalesChannelFragment;
import standin.Backend;
import standin.FirebaseStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class MyChannelTest extends OwnerTest {

    /**
     * These are the message and scheduled-message nodes of the paid channel, which node and field
     * read by path.
     */
    private static final String MSGS = "channels/ch_ana_vip/messages", CRON = "channels/ch_ana_vip/cronMessages";

    /**
     * Types into the message field, taps send and runs pending work. It is used both for normal
     * sends and for scheduled sends.
     */
    private void send(String text) {
        ((EditText) current().getView().findViewById(R.id.message_edit_text)).setText(text);
        current().getView().findViewById(R.id.send_button).performClick();
        idle();
    }

    @Test
    public void ownerOpensHisChannelWithWritingBar() {
        openMyChannel("Ana VIP");
        View view = current().getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.message_edit_layout).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.new_pick_button).getVisibility());
        assertTrue(screen(), screen().contains("Ana VIP"));
        assertTrue(screen(), screen().contains("1 suscriptores"));
        assertTrue(screen(), screen().contains("Real Madrid - Sevilla"));
    }

    @Test
    public void sendsTextAndIgnoresBlankText() {
        openMyChannel("Ana VIP");
        int before = node(MSGS).size();
        send("   ");
        // Blank text is dropped: the message count is unchanged.
        assertEquals(before, node(MSGS).size());
        send("Hoy doble pick");
        // The test waits on the channel summary's lastMessage, then checks that the stored text
        // message has type 0 and totalViews 1.
        waitUntil(() -> "Hoy doble pick".equals(FirebaseStandIn.read("usersChannels/ch_ana_vip/lastMessage")));
        assertEquals(0L, field(MSGS, "textContent", "Hoy doble pick", "type"));
        assertEquals(1L, field(MSGS, "textContent", "Hoy doble pick", "totalViews"));
        waitUntil(() -> screen().contains("Hoy doble pick"));
    }

    @Test
    public void sendsImageWithCaption() throws Exception {
        openMyChannel("Ana VIP");
        ((EditText) current().getView().findViewById(R.id.message_edit_text)).setText("Mirad la cuota");
        current().getView().findViewById(R.id.attach_button).performClick();
        idle();
        // After the picker answers with an image, the caption dialog is prefilled with the text
        // typed beforehand.
        answerImagePicker();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText caption = dialog.findViewById(R.id.text);
        assertEquals("Mirad la cuota", caption.getText().toString());
        ok(dialog);
        waitUntil(() -> "Mirad la cuota".equals(FirebaseStandIn.read("usersChannels/ch_ana_vip/lastMessage")));
        // The image message (type 1) stores a file URI, and its path must name an existing file
        // under the owner's channel image folder.
        File image = new File(Uri.parse((String) field(MSGS, "type", 1L, "imageUri")).getPath());
        assertTrue(image.getPath(), image.isFile() && image.getPath().contains("users/u_ana/services/ch_ana_vip/images/"));
        assertFalse(dialog.isShowing());
        openContextMenuOf("Mirad la cuota", "Eliminar");
        // Deleting the message from its context menu also deletes that image file.
        waitUntil(() -> !image.exists());
    }

    /** Holds the record button for 4 s: the host's microphone is Robolectric's recorder shadow, told the length here. */
    private void record() {
        ((EditText) current().getView().findViewById(R.id.message_edit_text)).setText("");
        View button = current().getView().findViewById(R.id.record_button);
        // Permission is granted here. recordsAndSendsAudio first presses without it to check that
        // RECORD_AUDIO gets requested.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The down event starts recording into a cache file whose name begins with "audio", and
        // exactly one such file must exist.
        File[] recorded = context().getCacheDir().listFiles((d, n) -> n.startsWith("audio"));
        assertEquals(1, recorded.length);
        // Registering a 4000 ms duration for that file is what the check dialog shows as "00:04"
        // and what gets stored as duration.
        ShadowMediaMetadataRetriever.addMetadata(recorded[0].getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        // The up event at 4000 ms ends recording and opens the check dialog.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 4000, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    @Test
    public void recordsAndSendsAudio() {
        openMyChannel("Ana VIP");
        View button = current().getView().findViewById(R.id.record_button);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        record();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog shows the 4000 ms duration as "00:04".
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("00:04"));
        ok(dialog);
        // The audio message is found by type 2; it stores both the duration and a URI under the
        // channel's audio folder.
        waitUntil(() -> field(MSGS, "type", 2L, "audioUri") != null);
        assertEquals(4000L, field(MSGS, "type", 2L, "duration"));
        assertTrue(((String) field(MSGS, "type", 2L, "audioUri")).contains("users/u_ana/services/ch_ana_vip/audios/"));
    }

    /**
     * Searches the current screen's child fragments for the audio check dialog. It returns null
     * when there is none, which the restore test asserts.
     */
    private CheckAudioDialog audioDialog() {
        for (Fragment f : current().getChildFragmentManager().getFragments()) if (f instanceof CheckAudioDialog) return (CheckAudioDialog) f;
        return null;
    }

    @Test
    public void closingTheAudioCheckReleasesItsPlayer() throws Exception {
        openMyChannel("Ana VIP");
        record();
        // Reflection reads the dialog's private player so that its shadow state can be checked
        // after the negative button; END is the released state.
        Field field = CheckAudioDialog.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        MediaPlayer player = (MediaPlayer) field.get(audioDialog());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void audioCheckRestoredWithoutItsRecordingCloses() {
        openMyChannel("Ana VIP");
        record();
        assertTrue(audioDialog() != null);
        // a new process: newInstance's statics are gone when the system restores the dialog
        setStatic(CheckAudioDialog.class, "inicializado", false);
        setStatic(CheckAudioDialog.class, "audioFile", null);
        // The restored dialog finds no recording and must close itself, leaving the channel screen
        // with no check dialog.
        controller.recreate();
        activity = controller.get();
        idle();
        assertTrue(current() instanceof MisCanalesChannelFragment);
        assertNull(audioDialog());
    }

    private void openContextMenuOf(String text, String item) {
        RecyclerView list = messages();
        View row = null;
        // Rows get view holders only near the visible range, so the list is scrolled one position
        // at a time until a bound row contains the text.
        for (int i = 0; row == null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && texts(holder.itemView).contains(text)) row = holder.itemView;
        }
        // A long press opens the message menu, whose list item with the matching label is clicked.
        row.performLongClick();
        idle();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < alert.getListView().getCount(); i++) {
            if (item.equals(alert.getListView().getItemAtPosition(i).toString()))
                alert.getListView().performItemClick(alert.getListView().getChildAt(i), i, i);
        }
        idle();
    }

    @Test
    public void editsCopiesAndDeletesFromContextMenu() {
        openMyChannel("Ana · Picks gratis");
        String hello = "Hola a todos, aquí tendréis un pick gratis cada día.";
        // This is the key under which the free channel's welcome message is stored, used to read
        // back its edited text and then its deletion.
        String key = "-P8BE3-U76PzqcvuiaUM";
        openContextMenuOf(hello, "Copiar");
        ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(hello, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        openContextMenuOf(hello, "Editar");
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.edit_text)).setText("Un pick gratis cada día");
        ok(edit);
        waitUntil(() -> "Un pick gratis cada día".equals(FirebaseStandIn.read("channels/ch_ana_free/messages/" + key + "/textContent")));

        openContextMenuOf("Un pick gratis cada día", "Eliminar");
        waitUntil(() -> FirebaseStandIn.read("channels/ch_ana_free/messages/" + key) == null);
        RecyclerView list = messages();
        // After the deletion, two messages remain in the list.
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void schedulesMessageOnlyForAFutureDate() {
        openMyChannel("Ana VIP");
        shadowOf(activity).clickMenuItem(R.id.menu_cron);
        waitUntil(() -> current() instanceof CronChannelFragment && screen().contains("Mañana a las 12:00 publico el pick del día."));
        send("Pick programado");
        // Without a date and time, both text and audio are refused with the same toast. The reset
        // lets the second check see a fresh toast.
        assertEquals("Indica la fecha y la hora.", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        record();
        assertEquals("Indica la fecha y la hora.", ShadowToast.getTextOfLatestToast());
        View header = current().getView().findViewById(R.id.cron_time_header_layout);
        // A date one day back is rejected as not later than now, and the schedule still holds only
        // its one fixture entry.
        pickDateTime(header, day(-1));
        send("Pick programado");
        assertEquals("La fecha y hora deben ser posteriores a la actual.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, node(CRON).size());

        Calendar when = day(1);
        pickDateTime(header, when);
        send("Pick programado");
        // An accepted schedule is stored with cronState "sync". Its time is compared at minute
        // precision by dividing milliseconds by 60000.
        waitUntil(() -> "sync".equals(field(CRON, "textContent", "Pick programado", "cronState")));
        assertEquals(when.getTimeInMillis() / 60000, (Long) field(CRON, "textContent", "Pick programado", "time") / 60000);
        waitUntil(() -> screen().contains("Pick programado"));

        // With the backend stopped, the message is still stored but as "async", and a failure
        // toast is shown.
        Backend.stop();
        send("Sin servidor");
        waitUntil(() -> "async".equals(field(CRON, "textContent", "Sin servidor", "cronState")));
        assertTrue(ShadowToast.showedToast("No se ha podido programar el mensaje."));

        // the same failure answered after the owner left the screen shows nothing
        ShadowToast.reset();
        ((EditText) current().getView().findViewById(R.id.message_edit_text)).setText("Ya me fui");
        current().getView().findViewById(R.id.send_button).performClick();
        // Back is pressed right after sending, so the failure answers with the screen gone and no
        // toast appears.
        activity.getOnBackPressedDispatcher().onBackPressed();
        waitUntil(() -> "async".equals(field(CRON, "textContent", "Ya me fui", "cronState")));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void listsChannelSubscribers() {
        openMyChannel("Ana VIP");
        shadowOf(activity).clickMenuItem(R.id.menu_view_users);
        waitUntil(() -> current() instanceof ChannelUsersFragment && screen().contains("Luis Martín"));
        assertTrue(screen(), screen().contains("1 suscriptores"));

        // the session ends while the app is away; the screen comes back without a user
        FirebaseAuth.getInstance().signOut();
        controller.recreate();
        activity = controller.get();
        idle();
        // The recreated subscriber screen must come back without a user, and pausing then runs its
        // lifecycle in that state.
        assertTrue(current() instanceof ChannelUsersFragment);
        controller.pause();
        idle();
    }

    @Test
    public void showsActivityOfPaidChannelOnly() {
        openMyChannel("Ana VIP");
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The activity item is visible for the paid channel, and the activity screen hides the
        // writing bar.
        assertTrue(toolbar.getMenu().findItem(R.id.menu_channel_activity).isVisible());
        shadowOf(activity).clickMenuItem(R.id.menu_channel_activity);
        waitUntil(() -> current() instanceof ActividadChannelFragment && screen().contains("Luis Martín ha renovado su suscripción."));
        assertTrue(screen().contains("Luis Martín se ha suscrito al canal (plan mensual)."));
        assertEquals(View.GONE, current().getView().findViewById(R.id.message_edit_layout).getVisibility());

        // Returning to the channel list and opening the free channel must hide the activity item
        // in the same toolbar.
        activity.getNavController().popBackStack(R.id.dest_channels, false);
        openMyChannel("Ana · Picks gratis");
        assertFalse(toolbar.getMenu().findItem(R.id.menu_channel_activity).isVisible());
    }
}
