/*
 * Robolectric tests of the Channels tab and the channel screen, driven through the app's own UI.
 * Each test seeds or edits data through FirebaseStandIn or the backend's JSON store, signs in as a
 * known user with AppTest's helpers, opens the list or a channel, then waits on the main looper
 * until the screen or the stored data changes. The helpers at the end find channel and message
 * rows by their visible texts, read private state by reflection, build message maps and move a
 * subscription's end date relative to now.
 */
package lorvivik.ideappsolutions.com.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import lorvivik.ideappsolutions.com.AppTest;
import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.infrastructure.MessagePaginator;
import lorvivik.ideappsolutions.com.ui.MainActivity;
import lorvivik.ideappsolutions.com.ui.channels.channel.SuscripcionesChannelFragment;
import lorvivik.ideappsolutions.com.ui.messages.ChatFragment;
import lorvivik.ideappsolutions.com.ui.messages.MessagesFragment;
import lorvivik.ideappsolutions.com.ui.webview.PublicProfileWebViewFragment;
import lorvivik.ideappsolutions.com.ui.webview.RenewSubscriptionFragment;
import standin.FirebaseStandIn;

/** Issue 10: the channels a user subscribes to, from the Channels tab. */
public class ChannelsTest extends AppTest {

    /**
     * Titles exactly as the rows display them. row() matches them against a row's texts, so a
     * change in the seeded titles breaks every lookup.
     */
    private static final String VIP = "Ana VIP", FREE = "Ana · Picks gratis", OFFICIAL = "Canal oficial";
    /**
     * Luis's entry for the paid channel. Whether it is still there shows whether leaving the
     * channel happened.
     */
    private static final String LUIS_VIP = "users/u_luis/userData/channels/ch_ana_vip";

    @Test
    public void subscriptionsListNewestFirstWithUnreadCounts() {
        launchAs("luis@example.com");
        openChannels();
        // Waiting for the FREE row means the list has bound its rows before positions 0 and 1 are
        // read.
        waitUntil(() -> row(FREE) != null);
        RecyclerView list = activity.findViewById(R.id.channels_recycler);
        assertEquals(VIP, texts(list.getChildAt(0)).get(0));
        assertEquals(OFFICIAL, texts(list.getChildAt(1)).get(0));
        // Unread counts appear as bare digit texts in the rows: 2 for VIP, 1 for FREE.
        assertTrue(texts(row(VIP)).contains("2"));
        assertTrue(texts(row(FREE)).contains("1"));
        assertEquals(View.GONE, activity.findViewById(R.id.tab_layout).getVisibility());

        // Writing null removes the whole channels node, which must switch the screen to its
        // empty-list text.
        FirebaseStandIn.write("users/u_luis/userData/channels", null);
        waitUntil(() -> activity.findViewById(R.id.no_channels_text).getVisibility() == View.VISIBLE);
    }

    @Test
    public void guestSeesLoginPromptAndActiveTipsterGetsMyChannelsTab() {
        // launch() without signing in, so the app runs as a guest.
        launch();
        openChannels();
        waitUntil(() -> visible(R.id.no_user_fragment));
        assertFalse(visible(R.id.channels_recycler));
        // The guest activity is destroyed here because launchAs replaces controller, and teardown
        // only destroys the one it holds then.
        controller.pause().stop().destroy();

        launchAs("ana@example.com");
        openChannels();
        // A tipster's tab bar is checked by the exact joined texts of its two tabs.
        waitUntil(() -> screen(activity.findViewById(R.id.tab_layout)).equals("Mis canales | Suscripciones"));
    }

    @Test
    public void readFreeChannelMarksViewsTranslatesAndPagesBack() {
        // Message times are relative to now: m_es 1 minute old, m_img 2 minutes, m_audio 3
        // minutes, plus 60 messages from 50 days back, 66 in all.
        long now = System.currentTimeMillis();
        String ch = "channels/ch_ana_free/messages/";
        FirebaseStandIn.write(ch + "m_es", msg(0, now - 60_000, "Buenos días a todos.", "es"));
        Map<String, Object> image = msg(1, now - 120_000, "Mi análisis", "es");
        image.put("imageUri", "http://app-site.example:18080/files/blog.png");
        FirebaseStandIn.write(ch + "m_img", image);
        Map<String, Object> audio = msg(2, now - 180_000, null, null);
        audio.put("audioUri", "http://app-site.example:18080/files/audio.mp4");
        audio.put("duration", 65_000);
        FirebaseStandIn.write(ch + "m_audio", audio);
        // The 50L forces long arithmetic, because 50 days is 4 320 000 000 ms, more than an int
        // holds. The i * 60_000L gap gives each old message its own time.
        for (int i = 0; i < 60; i++) FirebaseStandIn.write(ch + "old" + i, msg(0, now - 50L * 86_400_000 - i * 60_000L, "Antiguo " + i, "es"));
        // The count matches the 66 seeded messages. Opening the channel must copy it into Luis's
        // totalMessagesRead.
        FirebaseStandIn.write("usersChannels/ch_ana_free/totalMessages", 66);

        launchAs("luis@example.com");
        openChannel(FREE);
        RecyclerView messages = activity.findViewById(R.id.messages_recycler_view);
        assertTrue(screen(messages).contains("Mi análisis"));
        // The first page holds 50 of the 66, and the rest wait for a scroll to the top.
        assertEquals(50, messages.getAdapter().getItemCount());
        assertTrue(((TextView) activity.findViewById(R.id.toolbar_text2)).getText().toString().startsWith("1 "));
        assertEquals(66L, FirebaseStandIn.read("users/u_luis/userData/channels/ch_ana_free/totalMessagesRead"));
        // Position 0 is the newest message, so position 2 is the audio message, three minutes old.
        // It is scrolled into view so its holder exists.
        messages.scrollToPosition(2);
        idle();
        // A duration of 65 000 ms is 1 minute 5 seconds, shown as 01:05.
        assertTrue(texts(messages.findViewHolderForAdapterPosition(2).itemView).contains("01:05"));
        messages.scrollToPosition(0);
        idle();

        // E3: the visible recent message is counted as viewed by this user
        String day = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.of("UTC")).format(Instant.ofEpochMilli(now - 60_000));
        // Moves the paused looper's clock 1.1 s forward, so tasks posted with a delay up to that
        // run. idle() alone only runs tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // The views node is keyed by the message's UTC day in yyyy-MM-dd, which is why day is
        // built the same way.
        waitUntil(() -> FirebaseStandIn.read("channelsMessagesViews/" + day + "/channels/ch_ana_free/messages/m_es/users/u_luis/uid") != null);

        // E4: a message in another language arrives; translate it and show the original again
        waitUntil(() -> MainActivity.getUserData().translations_locale != null);
        // m_en is stamped now, newer than the rest, and its locale en differs from the es of the
        // others.
        FirebaseStandIn.write(ch + "m_en", msg(0, now, "Good morning, pick at noon.", "en"));
        waitUntil(() -> texts(messages).contains("Good morning, pick at noon."));
        View english = holderWith(messages, "Good morning, pick at noon.");
        // Only the row whose locale differs offers the translate link.
        assertTrue(visibleIn(english, R.id.translate_link_text));
        assertFalse(visibleIn(holderWith(messages, "Buenos días a todos."), R.id.translate_link_text));
        english.findViewById(R.id.translate_link_text).performClick();
        // The translated text comes back as the original prefixed with the target locale in
        // brackets.
        waitUntil(() -> texts(english).contains("[es] Good morning, pick at noon."));
        english.findViewById(R.id.show_original_link_text).performClick();
        idle();
        assertTrue(texts(english).contains("Good morning, pick at noon."));

        // older page when scrolled to the top
        messages.scrollToPosition(50);
        // The 66 seeded messages plus m_en make 67 once the older page is added.
        waitUntil(() -> messages.getAdapter().getItemCount() == 67);
    }

    @Test
    public void pauseDuringFirstLoadStillObservesNewMessages() throws Exception {
        launchAs("luis@example.com");
        openChannels();
        waitUntil(() -> row(FREE) != null);
        row(FREE).performClick();
        // One main-looper task at a time until the first page is loading; the screen pauses and resumes there.
        long end = System.currentTimeMillis() + 10000;
        // Steps the looper one task at a time so the pause lands while the paginator's loading
        // flag is set. Sleeping when idle lets background replies post work.
        while (!firstPageLoading()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(20);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Pausing and resuming mid-load must not lose the listener for new messages.
        controller.pause().resume();
        RecyclerView messages = activity.findViewById(R.id.messages_recycler_view);
        // Waits for the first page and its rows first, so the message written next can only come
        // through the live listener.
        waitUntil(() -> !firstPageLoading() && messages.getChildCount() > 0);
        FirebaseStandIn.write("channels/ch_ana_free/messages/m_new", msg(0, System.currentTimeMillis(), "Pick de última hora", "es"));
        waitUntil(() -> texts(messages).contains("Pick de última hora"));
    }

    @Test
    public void freeChannelMenuMutesOpensStatsAndChatAndLeaves() throws Exception {
        launchAs("luis@example.com");
        openChannel(FREE);
        // Menu actions are used only after the stats item has become visible.
        waitUntil(() -> menu().findItem(R.id.menu_ver_estadisticas).isVisible());

        clickMenu(R.id.menu_silenciar_notificaciones);
        // Mute is stored as a boolean in Luis's channel entry: true after muting, false after
        // turning notifications back on.
        waitUntil(() -> Boolean.TRUE.equals(FirebaseStandIn.read("users/u_luis/userData/channels/ch_ana_free/mute")));
        waitUntil(() -> menu().findItem(R.id.menu_activar_notificaciones).isVisible());
        assertEquals("Notificaciones silenciadas", ShadowToast.getTextOfLatestToast());
        clickMenu(R.id.menu_activar_notificaciones);
        waitUntil(() -> Boolean.FALSE.equals(FirebaseStandIn.read("users/u_luis/userData/channels/ch_ana_free/mute")));

        clickMenu(R.id.menu_ver_estadisticas);
        // Stats open Ana's public profile page, with her alias and a verEstadisticas flag as
        // arguments.
        assertTrue(current() instanceof PublicProfileWebViewFragment);
        assertEquals("ana", current().requireArguments().getString("alias"));
        assertTrue(current().requireArguments().getBoolean("verEstadisticas"));
        activity.getNavController().popBackStack();
        idle();
        // After coming back the menu may be rebuilt, so the wait covers both the chat item's
        // presence and its enabled state.
        waitUntil(() -> menu().findItem(R.id.menu_abrir_chat) != null && menu().findItem(R.id.menu_abrir_chat).isEnabled());
        clickMenu(R.id.menu_abrir_chat);
        assertTrue(current() instanceof ChatFragment);
        assertEquals("u_ana", current().requireArguments().getString(ChatFragment.KEY_ARG_RECEIVER_UID));
        activity.getNavController().popBackStack();
        idle();

        waitUntil(() -> menu().findItem(R.id.menu_salir_del_canal) != null && menu().findItem(R.id.menu_salir_del_canal).isVisible());
        clickMenu(R.id.menu_salir_del_canal);
        waitUntil(() -> row(OFFICIAL) != null);
        // Leaving deletes Luis's entry and fills in endDate on backend subscription row 2.
        assertNull(FirebaseStandIn.read("users/u_luis/userData/channels/ch_ana_free"));
        assertFalse(subscription(2).optString("endDate").isEmpty());
        assertNull(row(FREE));

        // official channels can't be muted or left
        openChannel(OFFICIAL);
        // Waits until the official channel's menu is ready before checking which items are hidden.
        waitUntil(() -> menu().findItem(R.id.menu_abrir_chat).isEnabled());
        assertFalse(menu().findItem(R.id.menu_silenciar_notificaciones).isVisible());
        assertFalse(menu().findItem(R.id.menu_salir_del_canal).isVisible());
        assertFalse(menu().findItem(R.id.menu_ver_estadisticas).isVisible());
    }

    @Test
    public void menuStillFollowsChangesAfterTheAppWasInTheBackground() {
        launchAs("luis@example.com");
        openChannel(FREE);
        waitUntil(() -> menu().findItem(R.id.menu_silenciar_notificaciones).isVisible());
        // A full stop and restart of the activity. The mute item must still follow stored changes
        // afterwards.
        controller.pause().stop().restart().start().resume();
        idle();
        clickMenu(R.id.menu_silenciar_notificaciones);
        waitUntil(() -> menu().findItem(R.id.menu_activar_notificaciones).isVisible());
        assertFalse(menu().findItem(R.id.menu_silenciar_notificaciones).isVisible());
    }

    @Test
    public void translationArrivingAfterTheRowShowsAnotherMessageIsDropped() throws Exception {
        FirebaseStandIn.write("channels/ch_ana_free/messages/m_en", msg(0, System.currentTimeMillis(), "Good morning, pick at noon.", "en"));
        launchAs("luis@example.com");
        waitUntil(() -> MainActivity.getUserData().translations_locale != null);
        openChannel(FREE);
        RecyclerView messages = activity.findViewById(R.id.messages_recycler_view);
        waitUntil(() -> texts(messages).contains("Good morning, pick at noon."));
        View row = holderWith(messages, "Good morning, pick at noon.");
        RecyclerView.ViewHolder holder = messages.getChildViewHolder(row);
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) messages.getAdapter();
        // Finds another adapter position with the same view type, so the same holder can be bound
        // to a different message.
        int other = 0;
        while (other == holder.getAdapterPosition() || adapter.getItemViewType(other) != holder.getItemViewType()) other++;

        // The translation request goes out first, and the holder is rebound before any reply can
        // arrive.
        row.findViewById(R.id.translate_link_text).performClick();
        // the row is reused for another message before the reply comes
        adapter.bindViewHolder(holder, other);
        assertFalse(texts(row).contains("Good morning, pick at noon."));
        // The backend's JSON store is read by reflection. A messageTranslations array there shows
        // that the request arrived.
        JSONObject db = AppTest.getStatic(Class.forName("standin.BackendStore"), "db");
        waitUntil(() -> db.optJSONArray("messageTranslations") != null);
        // About half a second of idling gives a late reply time to land. It must not show in the
        // reused row.
        for (int i = 0; i < 25; i++) { Thread.sleep(20); idle(); }
        assertFalse(texts(row).contains("[es] Good morning, pick at noon."));
    }

    @Test
    public void paidChannelIsSecureLocksPendingPickAndShowsStatus() throws Exception {
        // Ten days plus 12 hours (43 200 000 ms). The dialog text is matched only up to "y 1", so
        // 11 or 12 remaining hours both pass.
        subscriptionEnds(10 * 86_400_000L + 43_200_000L);
        launchAs("luis@example.com");
        openChannel(VIP);
        waitUntil(() -> menu().findItem(R.id.menu_estado_suscripcion).isVisible());
        // FLAG_SECURE on the window keeps the paid channel's content out of screenshots.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // On a paid channel the second toolbar text stays empty.
        assertEquals("", ((TextView) activity.findViewById(R.id.toolbar_text2)).getText().toString());
        // With 10 days left the short-time badge stays hidden. The 36-hour test below shows it.
        assertFalse(menu().findItem(R.id.menu_subscription_status).isVisible());
        assertFalse(menu().findItem(R.id.menu_salir_del_canal).isVisible());

        RecyclerView messages = activity.findViewById(R.id.messages_recycler_view);
        // Unread messages come with a "2 mensajes nuevos" marker, and the pick's match text stays
        // hidden until the pick is unlocked.
        assertTrue(screen(messages).contains("2 mensajes nuevos"));
        assertFalse(screen(messages).contains("Real Madrid - Sevilla"));
        messages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.pick_content_unlock_button).performClick();
        idle();
        assertTrue(screen(messages).contains("Real Madrid - Sevilla"));

        clickMenu(R.id.menu_estado_suscripcion);
        AlertDialog dialog = waitForDialog("Tu suscripción al canal Ana VIP caduca en 10 días y 1");
        // Here the negative button only closes the dialog: the channel screen stays and Luis's
        // entry remains.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(current() instanceof SuscripcionesChannelFragment);
        assertNotNull(FirebaseStandIn.read(LUIS_VIP));
    }

    @Test
    public void expiredSubscriptionHidesMessagesAndClosingLeaves() throws Exception {
        // Ended one day ago.
        subscriptionEnds(-86_400_000L);
        launchAs("luis@example.com");
        openChannels();
        waitUntil(() -> row(VIP) != null);
        // Opening an expired paid channel shows the expiry dialog and hides the messages.
        row(VIP).performClick();
        AlertDialog dialog = waitForDialog("Tu suscripción ha caducado.");
        assertFalse(visible(R.id.messages_recycler_view));
        // In the expired case the negative button leaves the channel. Luis's entry and the
        // channel's user entry go, and the VIP row disappears from the list.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> row(FREE) != null && row(VIP) == null);
        assertNull(FirebaseStandIn.read(LUIS_VIP));
        assertNull(FirebaseStandIn.read("channels/ch_ana_vip/users/u_luis"));
    }

    @Test
    public void expiredSubscriptionRenewLeavesAndOpensRenewPage() throws Exception {
        // Ended two hours ago.
        subscriptionEnds(-7_200_000L);
        launchAs("luis@example.com");
        openChannels();
        waitUntil(() -> row(VIP) != null);
        row(VIP).performClick();
        AlertDialog dialog = waitForDialog("Tu suscripción ha caducado.");
        // renew_button is found among the dialog's own views, not as a standard dialog button.
        dialog.findViewById(R.id.renew_button).performClick();
        waitUntil(() -> current() instanceof RenewSubscriptionFragment);
        assertNull(FirebaseStandIn.read(LUIS_VIP));
        // The renewal page's URL carries Ana's alias and order 3, the id of Luis's VIP
        // subscription row.
        waitUntil(() -> String.valueOf(shadowOf(activity.<WebView>findViewById(R.id.webview)).getLastLoadedUrl()).contains("m/tipster/ana/order/3"));
        activity.getNavController().popBackStack();
        idle();
        // Back from the renewal page lands on the channels list again.
        waitUntil(() -> row(FREE) != null);
    }

    @Test
    public void fewDaysLeftShowsBadgeThatOpensTheDialog() throws Exception {
        // 36 hours left gives 1 day and 11 or 12 hours, so the dialog text is matched up to "y 1".
        subscriptionEnds(36 * 3_600_000L);
        launchAs("luis@example.com");
        openChannel(VIP);
        // With little time left the badge item shows, and the messages stay visible.
        waitUntil(() -> menu().findItem(R.id.menu_subscription_status).isVisible());
        assertTrue(visible(R.id.messages_recycler_view));
        menu().findItem(R.id.menu_subscription_status).getActionView().performClick();
        AlertDialog dialog = waitForDialog("Tu suscripción al canal Ana VIP caduca en 1 día y 1");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative button keeps the subscription here as well.
        assertNotNull(FirebaseStandIn.read(LUIS_VIP));
    }

    // ---------------------------------------------------------------- helpers

    private void openChannels() {
        // Clicks the view with the Channels destination id, as a user's tap would.
        activity.findViewById(R.id.dest_channels).performClick();
        idle();
    }

    private void openChannel(String name) {
        openChannels();
        waitUntil(() -> row(name) != null);
        row(name).performClick();
        // The channel counts as ready when its fragment is current, the menu has the chat item and
        // at least one message row is laid out.
        waitUntil(() -> current() instanceof SuscripcionesChannelFragment && menu().findItem(R.id.menu_abrir_chat) != null
                && activity.<RecyclerView>findViewById(R.id.messages_recycler_view).getChildCount() > 0);
    }

    private boolean firstPageLoading() {
        // Reads MessagesFragment's private paginator by reflection. Its loading flag marks a page
        // request in progress.
        if (!(current() instanceof MessagesFragment)) return false;
        try {
            Field f = MessagesFragment.class.getDeclaredField("messagePaginator");
            f.setAccessible(true);
            MessagePaginator paginator = (MessagePaginator) f.get(current());
            return paginator != null && paginator.loading;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private View row(String name) {
        RecyclerView list = activity.findViewById(R.id.channels_recycler);
        // Returns null while the list is missing or hidden, so callers can wait on it.
        if (list == null || !list.isShown()) return null;
        for (int i = 0; i < list.getChildCount(); i++) if (texts(list.getChildAt(i)).contains(name)) return list.getChildAt(i);
        return null;
    }

    /**
     * Only laid-out children are searched, so the message must be on screen.
     */
    private static View holderWith(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        throw new AssertionError("no message " + text);
    }

    private boolean visible(int id) {
        View v = activity.findViewById(id);
        // isShown also needs every ancestor visible.
        return v != null && v.isShown();
    }

    private static boolean visibleIn(View v, int id) {
        return v.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void clickMenu(int id) {
        // Fails the test when the menu does not handle the item, for example when it is missing or
        // disabled.
        assertTrue(menu().performIdentifierAction(id, 0));
        idle();
    }

    private static AlertDialog waitForDialog(String text) {
        // The dialog is recognised by the start of its joined texts, title first, so a prefix of
        // the message is enough.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && screen(ShadowDialog.getLatestDialog().getWindow().getDecorView()).startsWith(text));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static Map<String, Object> msg(int type, long time, String text, String locale) {
        // type, time and totalViews of 2 are always set. Text and locale are added only when
        // given, so the audio message has neither.
        Map<String, Object> m = new HashMap<>();
        m.put("type", type);
        m.put("time", time);
        m.put("totalViews", 2);
        if (text != null) m.put("textContent", text);
        if (locale != null) m.put("locale", locale);
        return m;
    }

    /** Backend subscription row (stand-in data), as the server would keep it. */
    private static JSONObject subscription(int id) throws Exception {
        // subscriptions is an array of JSON rows in the backend's static db, and a row is picked
        // by its id field.
        JSONArray rows = AppTest.<JSONObject>getStatic(Class.forName("standin.BackendStore"), "db").getJSONArray("subscriptions");
        for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).getInt("id") == id) return rows.getJSONObject(i);
        throw new AssertionError("no subscription " + id);
    }

    /** Moves the end of Luis's paid subscription to Ana VIP to now + offset. */
    private static void subscriptionEnds(long offsetMillis) throws Exception {
        // The end date is written as Madrid local time in yyyy-MM-dd HH:mm:ss. An offset of -86
        // 400 000 ms puts it one day before now.
        subscription(3).put("endDate", DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.of("Europe/Madrid"))
                .format(Instant.ofEpochMilli(System.currentTimeMillis() + offsetMillis)));
    }
}
