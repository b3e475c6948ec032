/*
 * Drives the new-pick sheet and the settle-pick dialog through the UI as the channel owner, then
 * checks what reached the backend store and the database tree. Picks are opened either from the
 * owner's channel or from My account, My picks. The helpers openNewPick, fill and publish feed the
 * sheet, and newPickDialog returns null once the sheet has closed, so a test waits on it after a
 * save. Backend data is read and edited in place through the static JSONObject that backend()
 * returns, so changes made before launch shape what the app loads.
 */
package lorvivik.ideappsolutions.com.mychannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.api.BookieApi;
import lorvivik.ideappsolutions.com.firebase.FbUser;
import lorvivik.ideappsolutions.com.ui.MainActivity;
import lorvivik.ideappsolutions.com.ui.mispronosticos.MisPronosticosFragment;
import lorvivik.ideappsolutions.com.ui.myaccount.MyAccountMenuFragment;
import lorvivik.ideappsolutions.com.ui.picks.NewPickBottomDialog;
import standin.FirebaseStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class PicksTest extends OwnerTest {

    /**
     * Reads the static field named "db" of standin.BackendStore, looked up by name at run time. It
     * is the live object, so a put on it changes later backend answers within the same test.
     */
    private static JSONObject backend() throws Exception {
        return getStatic(Class.forName("standin.BackendStore"), "db");
    }

    /**
     * Scans the "picks" array and returns the first pick whose event matches, or null. optString
     * gives "" for a pick with no event, so such a pick is skipped rather than throwing.
     */
    private static JSONObject backendPick(String event) throws Exception {
        JSONArray picks = backend().getJSONArray("picks");
        for (int i = 0; i < picks.length(); i++)
            if (event.equals(picks.getJSONObject(i).optString("event"))) return picks.getJSONObject(i);
        return null;
    }

    /**
     * Signs in, opens My account, waits for its content layout to become visible, and only then
     * fires the menu item. It then waits until the picks list holds at least one row.
     */
    private void openMyPicks(String email) {
        launchAs(email);
        activity.findViewById(R.id.dest_my_account).performClick();
        waitUntil(() -> current() instanceof MyAccountMenuFragment
                && current().getView().findViewById(R.id.content_layout).getVisibility() == View.VISIBLE);
        ((NavigationView) current().getView().findViewById(R.id.my_account_nav_view)).getMenu()
                .performIdentifierAction(R.id.dest_my_picks, 0);
        waitUntil(() -> current() instanceof MisPronosticosFragment
                && ((RecyclerView) current().getView().findViewById(R.id.picks_recycler_view)).getAdapter().getItemCount() > 0);
    }

    /**
     * Searches only the child fragments of the current screen. A null result means the sheet is
     * not open or has already closed, which is how tests detect a completed save.
     */
    private NewPickBottomDialog newPickDialog() {
        for (Fragment f : current().getChildFragmentManager().getFragments())
            if (f instanceof NewPickBottomDialog) return (NewPickBottomDialog) f;
        return null;
    }

    /** Opens the new-pick sheet and waits for its sport and bookie lists (or a moment, when they can't load). */
    private View openNewPick(boolean lists) {
        // The sheet is added asynchronously, so the wait checks both that the fragment exists and
        // that its view has been created.
        current().getView().findViewById(R.id.new_pick_button).performClick();
        waitUntil(() -> newPickDialog() != null && newPickDialog().getView() != null);
        View sheet = newPickDialog().getView();
        Spinner sport = sheet.findViewById(R.id.deporte_spinner), bookie = sheet.findViewById(R.id.bookie_spinner);
        // With lists false, the loads are expected to fail, so the wait gives them a fixed 1500 ms
        // of wall-clock time instead of a condition. With lists true, it waits until both spinners
        // have at least one item.
        long end = System.currentTimeMillis() + 1500;
        waitUntil(() -> lists ? sport.getAdapter().getCount() > 0 && bookie.getAdapter().getCount() > 0 : System.currentTimeMillis() > end);
        return sheet;
    }

    private static void fill(View sheet, String competition, String event, String pick, String odds) {
        ((EditText) sheet.findViewById(R.id.competition_text)).setText(competition);
        ((EditText) sheet.findViewById(R.id.event_text)).setText(event);
        ((EditText) sheet.findViewById(R.id.pick_text)).setText(pick);
        ((EditText) sheet.findViewById(R.id.odds_text)).setText(odds);
    }

    /**
     * This helper applies only when validation fails. It reads the text of the latest dialog's
     * message and closes it, so calling it after a successful save would read whatever dialog came
     * last.
     */
    private static String publish(View sheet) {
        sheet.findViewById(R.id.ok_button).performClick();
        idle();
        return msgBox();
    }

    @Test
    public void channelListSkipsAMissingChannel() {
        // Adds a channel reference to Ana's channel list that has no channel behind it. The
        // spinner must still settle at the two real channels, so the dangling entry is dropped,
        // not shown.
        FirebaseStandIn.write("users/u_ana/tipsterData/channels/ch_gone", Collections.singletonMap("uid", "ch_gone"));
        openMyPicks("ana@example.com");
        Spinner channels = openNewPick(true).findViewById(R.id.channel_spinner);
        waitUntil(() -> channels.getAdapter().getCount() == 2);
    }

    @Test
    public void noBookiesAndNoChannelsAreEmptyLists() throws Exception {
        // Empties the bookie list, and writing null removes Ana's channels node. Both callbacks
        // must report success with an empty list, not a failure.
        backend().put("bookies", new JSONArray());
        FirebaseStandIn.write("users/u_ana/tipsterData/channels", null);
        launchAs("ana@example.com");
        List<String> results = new ArrayList<>();
        BookieApi.list(MainActivity.getUserData().tipsterId, (success, bookies) -> results.add(success + " " + bookies));
        FbUser.getUserChannels((success, channels) -> results.add(success + " " + channels));
        waitUntil(() -> results.size() == 2);
        // Both strings are the same, so the order in which the two callbacks arrive does not
        // affect the assertion.
        assertEquals(Arrays.asList("true []", "true []"), results);
    }

    @Test
    public void createsPickFromChannel() throws Exception {
        openMyChannel("Ana VIP");
        View sheet = openNewPick(true);
        // The odds use a comma as the decimal separator. They are stored as "1.75", which shows
        // the comma is accepted and normalised to a dot.
        fill(sheet, "LaLiga", "Barcelona - Girona", "Gana local", "1,75");
        pickDateTime(sheet.findViewById(R.id.date_overlay_layout), day(2));
        sheet.findViewById(R.id.ok_button).performClick();
        waitUntil(() -> newPickDialog() == null);
        JSONObject pick = backendPick("Barcelona - Girona");
        // Opening from the channel preselects it, so channelId is the channel's own id, 3. The
        // stake seekbar is never touched, which is why the stake saved is "1.0".
        assertEquals(3, pick.getInt("channelId"));
        assertEquals(1, pick.getInt("sport"));
        assertEquals("1.75", pick.getString("odds"));
        assertEquals("1.0", pick.getString("stake"));
        waitUntil(() -> screen().contains("Barcelona - Girona"));
    }

    @Test
    public void createsLivePickWithImageFromMyPicks() throws Exception {
        openMyPicks("ana@example.com");
        View sheet = openNewPick(true);
        Spinner channels = sheet.findViewById(R.id.channel_spinner);
        waitUntil(() -> channels.getAdapter().getCount() == 2);
        // The channel list puts "Ana VIP" at position 0. Choosing position 1 leads to channelId 2
        // in the saved pick.
        assertEquals("Ana VIP", channels.getAdapter().getItem(0));
        channels.setSelection(1);
        // The live option hides the date row, so this pick is saved with no date chosen. It is
        // stored with time 2.
        sheet.findViewById(R.id.live_radio_button).performClick();
        assertEquals(View.GONE, sheet.findViewById(R.id.date_layout).getVisibility());
        fill(sheet, "Copa del Rey", "Atlético - Getafe", "Más de 1.5 goles", "1.40");
        sheet.findViewById(R.id.add_image_layout).performClick();
        idle();
        answerImagePicker();
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.image).getVisibility());

        // an upload that fails (here the storage folder can't be made) closes the progress dialog
        String storage = System.getProperty("standin.storage.dir");
        // Points the storage folder at the PNG file itself. Because a regular file already sits
        // there, no folder can be created under it and the upload fails. The finally block puts
        // the previous value back before any assertion runs.
        System.setProperty("standin.storage.dir", new File(context().getCacheDir(), "ticket.png").getPath());
        try {
            sheet.findViewById(R.id.ok_button).performClick();
            idle();
        } finally {
            System.setProperty("standin.storage.dir", storage);
        }
        assertEquals("No se ha podido subir la imagen.", ShadowToast.getTextOfLatestToast());
        // The sheet stays open, but it has no child fragments left, so the progress dialog is
        // gone. A second OK press can then retry with the storage path restored.
        assertTrue(newPickDialog().getChildFragmentManager().getFragments().isEmpty());

        sheet.findViewById(R.id.ok_button).performClick();
        waitUntil(() -> newPickDialog() == null);
        JSONObject pick = backendPick("Atlético - Getafe");
        assertEquals(2, pick.getInt("channelId"));
        assertEquals(2, pick.getInt("time"));
        // The message argument prints the actual path if it does not contain the owner's
        // picks-image folder.
        assertTrue(pick.getString("image"), pick.getString("image").contains("users/u_ana/picksImages/"));
        // The pick is also written under freePicks, keyed by its messageKey.
        assertTrue(FirebaseStandIn.read("freePicks/" + pick.getString("messageKey")) != null);
        waitUntil(() -> screen().contains("Atlético - Getafe"));
    }

    @Test
    public void newPickDialogChecksFieldsInOrder() throws Exception {
        openMyChannel("Ana VIP");
        View sheet = openNewPick(true);
        // Each row fills one more field than the row before. The expected message names the first
        // field still invalid, which shows the checks run in field order. Odds of "1" and "1000"
        // are both rejected, so valid odds lie strictly between 1 and 1000.
        String[][] steps = {{"", "", "", "", "Indica la competición"}, {"LaLiga", "", "", "", "Indica el evento"},
                {"LaLiga", "Villarreal - Celta", "", "", "Indica el pronóstico"}, {"LaLiga", "Villarreal - Celta", "1", "", "Indica la cuota"},
                {"LaLiga", "Villarreal - Celta", "1", "1", "La cuota debe ser mayor que 1"},
                {"LaLiga", "Villarreal - Celta", "1", "1000", "La cuota debe ser menor que 1000"}};
        for (String[] step : steps) {
            fill(sheet, step[0], step[1], step[2], step[3]);
            assertEquals(step[4], publish(sheet));
        }
        fill(sheet, "LaLiga", "Villarreal - Celta", "1", "2,5");
        ((SeekBar) sheet.findViewById(R.id.stake_seekbar)).setProgress(0);
        assertEquals("Selecciona un stake", publish(sheet));
        ((SeekBar) sheet.findViewById(R.id.stake_seekbar)).setProgress(10);
        assertEquals("Indica la fecha del evento", publish(sheet));
        // Yesterday at 12:00 in the app's time zone must fail the future-date check for this
        // owner.
        pickDateTime(sheet.findViewById(R.id.date_overlay_layout), day(-1));
        assertEquals("La fecha del evento debe ser posterior a la actual", publish(sheet));
        // No attempt in this test passed validation, so nothing with this event reaches the
        // backend.
        assertNull(backendPick("Villarreal - Celta"));
    }

    @Test
    public void nonPremiumNeedsImageAndPastDateNeedsPermission() throws Exception {
        // Grants Marta permission to publish past picks before launch. Her past date is therefore
        // accepted, and the check that fails next is the missing image.
        backend().getJSONObject("users").getJSONObject("u_marta").getJSONObject("tipster").put("is_publish_past_picks_enabled", true);
        openMyPicks("marta@example.com");
        View sheet = openNewPick(true);
        fill(sheet, "ATP Roma", "Alcaraz - Zverev", "Zverev gana", "2.20");
        pickDateTime(sheet.findViewById(R.id.date_overlay_layout), day(-1));
        assertEquals("Adjunta una imagen del pick", publish(sheet));
    }

    @Test
    public void sportAndBookieRequiredWhenTheirListsDoNotLoad() throws Exception {
        // a device's spinner selects nothing while its list is empty; Robolectric's legacy one reports item 0
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            JSONArray sports = backend().getJSONArray("sports");
            // Both lists start empty. The original sports array is kept so it can be restored
            // after the first round.
            backend().put("sports", new JSONArray()).put("bookies", new JSONArray());
            openMyChannel("Ana VIP");
            for (int round = 0; round < 2; round++) {
                View sheet = openNewPick(false);
                // Round 0 expects 0 sports, and the message is about the sport. Round 1 runs after
                // the sports are restored, expects 4, and the sport is chosen. Only the
                // still-empty bookie list is then reported.
                int count = round * 4;
                waitUntil(() -> ((Spinner) sheet.findViewById(R.id.deporte_spinner)).getAdapter().getCount() == count);
                fill(sheet, "LaLiga", "Villarreal - Celta", "1", "2,5");
                pickDateTime(sheet.findViewById(R.id.date_overlay_layout), day(1));
                assertEquals(round == 0 ? "Selecciona el deporte" : "Selecciona la casa de apuestas", publish(sheet));
                // Closing the sheet and waiting for it to go makes the next round open a fresh
                // sheet that reloads its lists.
                newPickDialog().dismiss();
                backend().put("sports", sports);
                waitUntil(() -> newPickDialog() == null);
            }
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    /**
     * Looks only at rows currently laid out (getChildCount), not every adapter item. It waits
     * until a row with the event appears, then presses the correct button on every matching row
     * and returns the dialog shown last.
     */
    private static Dialog openCorrectDialog(RecyclerView list, String event) {
        waitUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++) if (texts(list.getChildAt(i)).contains(event)) return true;
            return false;
        });
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(event)) list.getChildAt(i).findViewById(R.id.pick_correct_button).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void settlesPendingPickFromMyPicks() throws Exception {
        openMyPicks("ana@example.com");
        RecyclerView list = current().getView().findViewById(R.id.picks_recycler_view);
        Dialog dialog = openCorrectDialog(list, "Real Madrid - Sevilla");
        // Choosing lost and confirming stores state 3 with a profit of "-5.00". The same state is
        // copied onto the channel message's pick, read back as a Long.
        dialog.findViewById(R.id.pick_lost_layout).performClick();
        dialog.findViewById(R.id.pick_correct_button).performClick();
        waitUntil(() -> !dialog.isShowing());
        JSONObject pick = backendPick("Real Madrid - Sevilla");
        assertEquals(3, pick.getInt("state"));
        assertEquals("-5.00", pick.getString("profit"));
        assertEquals(3L, FirebaseStandIn.read("channels/ch_ana_vip/messages/-P8euraUKDz6QZFUmmz9/pick/state"));
        waitUntil(() -> screen().contains("-5.00"));
    }

    @Test
    public void recalculatedOddsNeedValueAndReason() throws Exception {
        openMyChannel("Ana VIP");
        Dialog dialog = openCorrectDialog(messages(), "Real Madrid - Sevilla");
        // Ticking recalculated odds shows the odds field. Submitting with no outcome chosen then
        // produces two errors together: a MsgBox about the missing reason and an error on the
        // empty odds field.
        dialog.findViewById(R.id.recalculated_odds_check).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.recalculated_odds_layout).getVisibility());
        dialog.findViewById(R.id.pick_correct_button).performClick();
        idle();
        assertEquals("Selecciona el motivo de la corrección.", msgBox());
        assertEquals("Introduce una cuota válida", ((TextInputLayout) dialog.findViewById(R.id.recalculated_odds_text_layout)).getError().toString());
        dialog.findViewById(R.id.pick_null_layout).performClick();
        // Choosing the null outcome hides the recalculated-odds option.
        assertEquals(View.GONE, dialog.findViewById(R.id.recalculated_odds_check).getVisibility());
        dialog.findViewById(R.id.pick_won_layout).performClick();
        ((EditText) dialog.findViewById(R.id.recalculated_odds_text)).setText("1,70");
        ((Spinner) dialog.findViewById(R.id.recalculated_odds_type_spinner)).setSelection(1);
        idle();
        dialog.findViewById(R.id.pick_correct_button).performClick();
        waitUntil(() -> !dialog.isShowing());
        JSONObject pick = backendPick("Real Madrid - Sevilla");
        assertEquals(2, pick.getInt("state"));
        assertEquals("1.7", pick.getString("odds"));
        waitUntil(() -> "1.7".equals(FirebaseStandIn.read("channels/ch_ana_vip/messages/-P8euraUKDz6QZFUmmz9/pick/odds")));
    }

    @Test
    public void nullPickSettlesThoughRecalculatedOddsWereTickedBefore() throws Exception {
        openMyChannel("Ana VIP");
        Dialog dialog = openCorrectDialog(messages(), "Real Madrid - Sevilla");
        dialog.findViewById(R.id.recalculated_odds_check).performClick();
        // The option was ticked before null was chosen. Settling still succeeds with state 4, so
        // the hidden tick does not trigger the odds check.
        dialog.findViewById(R.id.pick_null_layout).performClick();
        dialog.findViewById(R.id.pick_correct_button).performClick();
        waitUntil(() -> !dialog.isShowing());
        assertEquals(4, backendPick("Real Madrid - Sevilla").getInt("state"));
    }
}
