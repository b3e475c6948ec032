/*
 * Robolectric UI tests that drive the content screens through the activity from AppTest: the
 * free-picks list, a pick's details sheet and translation, reports, unlocking a paid channel's
 * pick, the image viewer, the blog, bookmakers and ranking. Each test launches as a guest with
 * launch() or as an account with launchAs(), clicks views, and polls with waitUntil until
 * asynchronous database and server replies have rendered, while idle() runs the main looper. Data
 * changes arrive by writing into FirebaseStandIn, server failures by stopping Backend, and races
 * by holding Backend's LOCK monitor so a request waits. Private helpers read rows and texts from
 * RecyclerViews and WebView shadows, and reflection reads fragment fields that have no public
 * accessor.
 */
package lorvivik.ideappsolutions.com.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.ValueEventListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lorvivik.ideappsolutions.com.AppTest;
import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.infrastructure.LocalStorage;
import lorvivik.ideappsolutions.com.ui.FreePicksFragment;
import lorvivik.ideappsolutions.com.ui.HomeFragment;
import lorvivik.ideappsolutions.com.ui.ImageViewFragment;
import lorvivik.ideappsolutions.com.ui.RankingFragment;
import lorvivik.ideappsolutions.com.ui.channels.channel.SuscripcionesChannelFragment;
import lorvivik.ideappsolutions.com.ui.webview.BlogPostWebViewFragment;
import lorvivik.ideappsolutions.com.ui.webview.BookieReviewWebViewFragment;
import standin.Backend;
import standin.FirebaseStandIn;

/** Issue 8: free picks, a pick's details and translation, reports, the bookie link, unlocking, the image viewer, blog, bookmakers, ranking. */
@Config(qualifiers = "w411dp-h1600dp")
public class ContentTest extends AppTest {

    /**
     * The first free pick's argument, compared before translation and again after switching back
     * to the original.
     */
    private static final String ARGUMENT = "Alcaraz has won his last eight matches on clay.";
    /**
     * Base URL that every page loaded into a WebView must start with; the tests then expect a path
     * and a "?" query.
     */
    private static final String SITE = "http://app-site.example:18080/";
    /**
     * Database path of the paid channel pick's state; writing a new value here resolves the pick
     * in the unlock test.
     */
    private static final String VIP_PICK = "channels/ch_ana_vip/messages/-P8euraUKDz6QZFUmmz9/pick/state";

    @Test
    public void freePicksNewestFirstLiveWithCountdownBookieLinkAndEmptyOrErrorText() throws Exception {
        launch();
        click(R.id.free_picks_image);
        // The expected order is the list's newest-first sort, so a wrong sort fails here as a
        // timeout rather than as an assertion.
        waitUntil(() -> events().equals(Arrays.asList("Alcaraz - Sinner", "Milan - Roma", "Betis - Valencia")));
        // Row 0 starts in the future, so it shows the countdown (one day left) instead of a
        // result.
        View pending = row(0);
        assertTrue(shown(pending, R.id.pick_starts_in_layout));
        assertEquals("1", text(pending, R.id.pick_event_days_text));
        String seconds = text(pending, R.id.pick_event_seconds_text);
        // Both wall-clock time and the looper clock move forward by a second, so the next
        // countdown tick must render a different seconds value.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(seconds.equals(text(pending, R.id.pick_event_seconds_text)));
        assertFalse(shown(row(1), R.id.pick_starts_in_layout));
        // Row 1 has already started: no countdown, and its profit is shown instead.
        assertEquals("-2.00", text(row(1), R.id.pick_profit_text));
        assertFalse(shown(pending, R.id.pick_report_layout)); // guests can't report

        // C6: the bookie logo from bookie-affiliation-links opens the link outside the app
        assertTrue(shown(pending, R.id.bookie_image_layout));
        // Earlier started activities are discarded so the next read returns only the intent sent
        // by this click.
        shadowOf(activity).clearNextStartedActivities();
        pending.findViewById(R.id.pick_bookie_image).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://apuestas-sol.example/alta?ref=app", browser.getDataString());

        // a new pick arrives live on top; a bookie without a link keeps its name
        FirebaseStandIn.write("freePicks/-new", pick(301, "1X Deportes", 4));
        waitUntil(() -> events().size() == 4 && events().get(0).equals("Sevilla - Betis"));
        assertFalse(shown(row(0), R.id.bookie_image_layout));
        assertEquals("1X Deportes", text(row(0), R.id.pick_bookie_text));

        // Writing null removes the whole freePicks node; the list hides and the empty message
        // appears in its place.
        FirebaseStandIn.write("freePicks", null);
        waitUntil(() -> "No hay picks gratis por ahora.".equals(text(activity.getWindow().getDecorView(), R.id.last_free_picks_msg_text)));
        assertFalse(activity.findViewById(R.id.free_picks_recycler).isShown());

        // the stand-in database never cancels: the fragment's own listener is told directly
        Field f = FreePicksFragment.class.getDeclaredField("freePicksEventListener");
        f.setAccessible(true);
        ((ValueEventListener) f.get(current())).onCancelled(null);
        assertEquals("No se han podido cargar los picks gratis.", text(activity.getWindow().getDecorView(), R.id.last_free_picks_msg_text));
    }

    @Test
    public void freePicksPausedBeforeTheLinksArriveListenOnceResumed() throws Exception {
        launch();
        waitUntil(() -> current() instanceof HomeFragment);
        // the backend stand-in holds both link requests (pause and resume before the first reply)
        synchronized (getStatic(Backend.class, "LOCK")) {
            click(R.id.free_picks_image);
            assertTrue(current() instanceof FreePicksFragment);
            controller.pause().resume().pause();
        }
        FreePicksFragment fragment = current();
        Field links = FreePicksFragment.class.getDeclaredField("bookieAffiliationLinks");
        links.setAccessible(true);
        // The lambda wraps the checked reflection exception because the wait condition cannot
        // throw it.
        waitUntil(() -> { try { return links.get(fragment) != null; } catch (IllegalAccessException e) { throw new RuntimeException(e); } });
        // Extra real time plus idle() lets any work posted after the links arrived run, so the
        // zero count below is not just early.
        Thread.sleep(300);
        idle();
        assertEquals(0, listeners(fragment));
        controller.resume();
        waitUntil(() -> events().size() == 3);
        // Exactly one registration despite two resumes: a second one would make the list receive
        // every change twice.
        assertEquals(1, listeners(fragment));
    }

    /** How many times the fragment's free-picks listener is registered in the stand-in database. */
    private static int listeners(FreePicksFragment fragment) throws Exception {
        Field f = FreePicksFragment.class.getDeclaredField("freePicksEventListener");
        f.setAccessible(true);
        Object listener = f.get(fragment);
        Class<?> tree = Class.forName("com.google.firebase.database.LocalTree");
        int n = 0;
        for (String list : new String[] {"regs", "pending"})
            for (Object reg : (List<?>) getStatic(tree, list)) {
                Field value = reg.getClass().getDeclaredField("value");
                value.setAccessible(true);
                if (value.get(reg) == listener) n++;
            }
        return n;
    }

    @Test
    public void detailsTranslateAndFullScreenImage() {
        launchAs("luis@example.com");
        click(R.id.free_picks_image);
        waitUntil(() -> events().size() == 3);
        // Row 1 has neither an argument nor an image, so the details link is hidden.
        assertFalse(shown(row(1), R.id.pick_details_text)); // no argument, no image
        row(0).findViewById(R.id.pick_details_text).performClick();
        Dialog sheet = waitForDialog();
        TextView argument = sheet.findViewById(R.id.pick_argument_text);
        assertEquals(ARGUMENT, argument.getText().toString());
        sheet.findViewById(R.id.translate_link_text).performClick();
        // The translation arrives asynchronously; once shown, the translate link hides and the
        // link back to the original replaces it.
        waitUntil(() -> argument.getText().toString().equals("Alcaraz ha ganado sus últimos ocho partidos en tierra batida."));
        assertFalse(shown(sheet.getWindow().getDecorView(), R.id.translate_link_text));
        sheet.findViewById(R.id.show_original_link_text).performClick();
        idle();
        assertEquals(ARGUMENT, argument.getText().toString());

        // C8: the pick image opens the full-screen viewer, whose back button returns
        sheet.findViewById(R.id.pick_image).performClick();
        idle();
        assertTrue(current() instanceof ImageViewFragment);
        // The viewer receives the image URL in its "image" argument.
        assertEquals("http://app-site.example:18080/images/blog.png", current().requireArguments().getString("image"));
        assertTrue(activity.findViewById(R.id.photo_view).isShown());
        // The viewer hides the app bar (height 0) and relies on its own back button.
        assertEquals(0, activity.getAppBarHeight());
        activity.findViewById(R.id.backButton).performClick();
        idle();
        assertTrue(current() instanceof FreePicksFragment);
        // The first activity is torn down before launching again under the author's account.
        controller.pause().stop().destroy();

        // the author reads the original only
        launchAs("marta@example.com");
        click(R.id.free_picks_image);
        waitUntil(() -> events().size() == 3);
        row(0).findViewById(R.id.pick_details_text).performClick();
        assertFalse(shown(waitForDialog().getWindow().getDecorView(), R.id.translate_link_text));
    }

    /**
     * Seconds in waitUntil-based flows differ by timing; this test checks the report dialog's
     * validation, the sent report, a server refusal and a reply that arrives after leaving.
     */
    @Test
    public void reportRefusesBlankTextAndToastsTheResult() throws Exception {
        launchAs("luis@example.com");
        click(R.id.free_picks_image);
        waitUntil(() -> events().size() == 3);
        row(0).findViewById(R.id.pick_report_layout).performClick();
        AlertDialog report = (AlertDialog) waitForDialog();
        EditText text = report.findViewById(R.id.edit_text);
        // Only spaces counts as blank: the positive button shows a message dialog and sends
        // nothing.
        text.setText("   ");
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Escribe el motivo del reporte."));
        // Only the message dialog closes; the report dialog keeps showing, so the same EditText is
        // reused.
        ShadowDialog.getLatestDialog().dismiss();
        text.setText("La cuota ya es 1.70");
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "Gracias. Hemos recibido tu reporte.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(report.isShowing());
        // The server's in-memory JSON holds the reports; the last entry is the one just sent, and
        // joining its fields lets one assertion check pick id, uid and text.
        JSONArray reports = ((JSONObject) getStatic(Class.forName("standin.BackendStore"), "db")).getJSONArray("pickReports");
        JSONObject sent = reports.getJSONObject(reports.length() - 1);
        assertEquals("201 u_luis La cuota ya es 1.70", sent.getInt("pickId") + " " + sent.getString("uid") + " " + sent.getString("text"));

        // the server refuses a pick it doesn't know: toast, and the dialog stays open
        FirebaseStandIn.write("freePicks/-new", pick(999, "Bet Uno", 1));
        // Four rows mean the new pick is on screen and, being newest, is row 0.
        waitUntil(() -> events().size() == 4);
        row(0).findViewById(R.id.pick_report_layout).performClick();
        AlertDialog again = (AlertDialog) waitForDialog();
        ((EditText) again.findViewById(R.id.edit_text)).setText("Evento equivocado");
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "No se ha podido enviar el reporte.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(again.isShowing());

        // the answer reaches the dialog after the user left the list: dropped, no crash
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Thread.sleep(1000); // the answer is queued; the main looper doesn't run it yet
        leave();
        idle();
        assertTrue(current() instanceof HomeFragment);
    }

    /** Leaves the current screen at once (back), without running the main looper. */
    private void leave() {
        androidx.fragment.app.Fragment screen = current();
        activity.getNavController().popBackStack();
        screen.getParentFragmentManager().executePendingTransactions();
    }

    @Test
    public void lockedPendingPickInPaidChannelUnlocksOnThisDeviceOnly() {
        launchAs("luis@example.com");
        click(R.id.dest_channels);
        waitUntil(() -> row("Ana VIP") != null);
        row("Ana VIP").performClick();
        waitUntil(() -> current() instanceof SuscripcionesChannelFragment && pickCard() != null);
        View card = pickCard();
        // While locked, the content, details link and report button are all hidden.
        assertFalse(shown(card, R.id.pick_content_layout));
        assertFalse(shown(card, R.id.pick_details_text));
        assertFalse(shown(card, R.id.pick_report_layout));
        card.findViewById(R.id.pick_content_unlock_button).performClick();
        idle();
        assertTrue(shown(card, R.id.pick_starts_in_layout));
        // The unlock stores just this pick's id; toString gives the bracketed list form.
        assertEquals("[101]", LocalStorage.getUnlockedPickIds(context()).toString());
        card.findViewById(R.id.pick_details_text).performClick();
        assertEquals("Dos equipos en buena racha goleadora.", ((TextView) waitForDialog().findViewById(R.id.pick_argument_text)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // kept on this device when the channel opens again
        activity.getNavController().popBackStack();
        waitUntil(() -> row("Ana VIP") != null);
        row("Ana VIP").performClick();
        waitUntil(() -> current() instanceof SuscripcionesChannelFragment && pickCard() != null);
        assertTrue(shown(pickCard(), R.id.pick_content_layout));

        // once resolved every subscriber sees it and the stored id goes
        FirebaseStandIn.write(VIP_PICK, 2L);
        waitUntil(() -> LocalStorage.getUnlockedPickIds(context()).length() == 0);
        assertTrue(shown(pickCard(), R.id.pick_status_layout));
    }

    /**
     * Builds a pending free pick as a database map: date is now, so it sorts first, and eventDate
     * is 3_600_000 ms (one hour) later, so its countdown is shown.
     */
    private static Map<String, Object> pick(int id, String bookie, int bookieId) {
        long now = System.currentTimeMillis();
        Map<String, Object> p = new HashMap<>();
        Object[] kv = {"id", id, "competition", "LaLiga", "event", "Sevilla - Betis", "pick", "1", "odds", "2.00", "stake", "5", "state", 1,
                "date", now, "eventDate", now + 3_600_000L, "bookie", bookie, "bookieId", bookieId, "tipsterAlias", "ana", "tipsterUID", "u_ana"};
        // kv alternates key and value, so k steps by two over the keys and k + 1 reads each value;
        // kv must have even length.
        for (int k = 0; k < kv.length; k += 2) p.put((String) kv[k], kv[k + 1]);
        return p;
    }

    /**
     * Returns the newest showing dialog that is not the one latest when called; before is null
     * when no dialog has been shown yet.
     */
    private static Dialog waitForDialog() {
        Dialog before = ShadowDialog.getLatestDialog();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * idle() after the click lets navigation and any posted work finish before the caller inspects
     * the screen.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private List<String> events() {
        return column(R.id.free_picks_recycler, R.id.pick_event_text);
    }

    /**
     * Reads one text from each laid-out row only, not every adapter item; returns an empty list
     * while the list is missing or hidden, so polling conditions never hit a null list.
     */
    private List<String> column(int listId, int textId) {
        List<String> out = new ArrayList<>();
        RecyclerView list = activity.findViewById(listId);
        for (int i = 0; list != null && list.isShown() && i < list.getChildCount(); i++) out.add(text(list.getChildAt(i), textId));
        return out;
    }

    private View row(int i) {
        return ((RecyclerView) activity.findViewById(R.id.free_picks_recycler)).getChildAt(i);
    }

    /**
     * First channel row whose texts contain the channel name, or null while the list has not
     * rendered it.
     */
    private View row(String channel) {
        return child(R.id.channels_recycler, v -> texts(v).contains(channel));
    }

    /**
     * Matches the paid pick's card both when locked (unlock button shown) and when unlocked (event
     * name shown), since the unlock button view exists in both states.
     */
    private View pickCard() {
        return child(R.id.messages_recycler_view, v -> v.findViewById(R.id.pick_content_unlock_button) != null
                && (texts(v).contains("Real Madrid - Sevilla") || shown(v, R.id.pick_content_unlock_button)));
    }

    /**
     * First laid-out child passing the test, or null when the list is absent or nothing matches.
     */
    private View child(int listId, java.util.function.Predicate<View> test) {
        RecyclerView list = activity.findViewById(listId);
        for (int i = 0; list != null && i < list.getChildCount(); i++) if (test.test(list.getChildAt(i))) return list.getChildAt(i);
        return null;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * isShown is also false when any ancestor is hidden, not only the view itself.
     */
    private static boolean shown(View v, int id) {
        return v.findViewById(id).isShown();
    }

    @Test
    public void blogFeaturedPostCategoryTabsAndPostPage() throws Exception {
        launch();
        click(R.id.blog_image);
        waitUntil(() -> titles().size() == 2);
        assertEquals("Todos | Noticias | Estrategia | Premium", screen(activity.findViewById(R.id.tab_layout)));
        assertEquals(Arrays.asList("Gestión del stake paso a paso", "Novedades de la app"), titles());
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // Tab 2 keeps one post, tab 3 none; tab 0 restores both before clicking the first post.
        tabs.getTabAt(2).select();
        idle();
        assertEquals(Arrays.asList("Gestión del stake paso a paso"), titles());
        tabs.getTabAt(3).select();
        idle();
        assertEquals(Arrays.asList(), titles());
        tabs.getTabAt(0).select();
        idle();

        ((RecyclerView) activity.findViewById(R.id.blog_posts_recycler)).getChildAt(0).performClick();
        waitUntil(() -> current() instanceof BlogPostWebViewFragment && url() != null);
        assertTrue(url().startsWith(SITE + "blog/gestion-stake?"));
        // The post page hides the app bar and shows its own back button.
        assertEquals(0, activity.getAppBarHeight());
        assertTrue(activity.findViewById(R.id.backButton).isShown());
        activity.findViewById(R.id.backButton).performClick();
        waitUntil(() -> titles().size() == 2);

        activity.findViewById(R.id.featured_image).performClick();
        waitUntil(() -> current() instanceof BlogPostWebViewFragment && url() != null);
        assertTrue(url().startsWith(SITE + "blog/premium-tipster?"));

        // a failed load says so and goes back
        Backend.stop();
        activity.getNavController().popBackStack();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(screen(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("No se han podido cargar las entradas del blog."));
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertTrue(current() instanceof HomeFragment);

        // the failed load is answered after the user left the blog: nothing is shown, no crash
        Backend.start();
        synchronized (getStatic(Backend.class, "LOCK")) { // the list request waits in the server
            click(R.id.blog_image);
            // leave() pops before the reply, and stopping the server while the request still waits
            // makes it fail; the sleep and idle() then deliver that failure to a screen that is
            // gone.
            leave();
            Backend.stop(); // and fails
        }
        Thread.sleep(1000);
        idle();
        assertTrue(current() instanceof HomeFragment);
    }

    @Test
    public void bookmakersReviewPageAndAffiliationLogo() throws Exception {
        launch();
        waitUntil(() -> activity.findViewById(R.id.bookmakers_image).isShown());
        click(R.id.bookmakers_image);
        waitUntil(() -> list().getChildCount() == 4);
        // Row 0's visible texts are its bonus line and its review button.
        assertEquals(Arrays.asList("Bono de bienvenida de 100 €", "Ver análisis"), texts(list().getChildAt(0)));

        list().getChildAt(0).findViewById(R.id.view_review_button).performClick();
        waitUntil(() -> current() instanceof BookieReviewWebViewFragment && url() != null);
        assertTrue(url().startsWith(SITE + "bookmakers/bet-uno/review?"));
        activity.getNavController().popBackStack();
        waitUntil(() -> list() != null && list().getChildCount() == 4);

        shadowOf(activity).clearNextStartedActivities();
        list().getChildAt(1).findViewById(R.id.bookie_image).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://apuestas-sol.example/alta?ref=app", browser.getDataString());
        // Row 3 has no link, so no activity is started after the queue was emptied by the previous
        // read.
        list().getChildAt(3).findViewById(R.id.bookie_image).performClick(); // no affiliation link
        assertNull(shadowOf(activity).getNextStartedActivity());

        // a reload on resume that fails keeps the rows shown, the adapter's count with them
        Backend.stop();
        controller.pause().resume();
        // pause/resume starts a reload; the sleep lets it fail before idle() runs its callback.
        Thread.sleep(500);
        idle();
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals(4, list().getChildCount());
    }

    @Test
    public void rankingShowsRankingsPageWithTheUsersToken() {
        launch();
        click(R.id.ranking_image);
        waitUntil(() -> current() instanceof RankingFragment && url() != null);
        assertTrue(url().startsWith(SITE + "m/rankings?"));
        assertNull(headers());
        assertTrue(activity.findViewById(R.id.nav_bottom).isShown());
        controller.pause().stop().destroy();

        launchAs("luis@example.com");
        click(R.id.dest_ranking);
        waitUntil(() -> current() instanceof RankingFragment && url() != null);
        assertTrue(url().startsWith(SITE + "m/rankings?"));
        assertTrue(headers().get("Authorization").startsWith("Bearer "));
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.bookies_recycler);
    }

    private List<String> titles() {
        return column(R.id.blog_posts_recycler, R.id.title_text);
    }

    private WebView webView() {
        // Null while no fragment or view exists, so url() can be polled during navigation.
        View root = current() == null ? null : current().getView();
        return root == null ? null : root.findViewById(R.id.webview);
    }

    private String url() {
        return webView() == null ? null : shadowOf(webView()).getLastLoadedUrl();
    }

    /**
     * Extra headers passed with the last loadUrl, null when none were passed; needs the WebView to
     * exist.
     */
    private Map<String, String> headers() {
        return shadowOf(webView()).getLastAdditionalHttpHeaders();
    }
}
