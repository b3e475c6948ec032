/*
 * Robolectric tests for the tipster lists: the premium and free tabs, how rows are sorted and what
 * they show, name search, the filter bottom sheet, opening a profile or a chat from a row, and the
 * sheet after the activity is recreated. Each test launches through AppTest and finds the visible
 * pager page through its child fragment. It collects tipster names from the rows attached to that
 * page's RecyclerView. Backend data is edited in place through BackendStore's static db JSON
 * before launching. Backend.stop makes the following loads end in a failure toast or message.
 */
package lorvivik.ideappsolutions.com.tipsters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lorvivik.ideappsolutions.com.AppTest;
import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.ui.messages.ChatFragment;
import lorvivik.ideappsolutions.com.ui.tipsters.TipsterSearchFilterBottomDialog;
import lorvivik.ideappsolutions.com.ui.webview.PublicProfileWebViewFragment;
import standin.Backend;

/** Issue 9: the premium and free tipster lists, search, filters, profile and chat. */
@Config(qualifiers = "w411dp-h891dp")
public class TipstersTest extends AppTest {

    /**
     * Expected premium tab names in display order; comparing the whole list checks which rows
     * loaded and also how they are sorted.
     */
    private static final List<String> PREMIUM = Arrays.asList("Sofía Vidal", "Ana Ruiz", "Pedro Sanz");

    @Test
    public void tabsSortRowsAndHomeShortcutsPickTheTab() throws Exception {
        // the backend answers Pedro first; the app orders by premium type, then score
        backend("users/t_pedro/tipster/stats").put("score", 99.0);
        launch();
        click(R.id.premium_tipsters_image);
        waitUntil(() -> names().equals(PREMIUM));
        View sofia = row(0);
        // texts() gathers every text in the row, so this checks the number formatting: two
        // decimals, a thousands separator, a leading plus on a positive value, and a percent with
        // one decimal.
        assertTrue(texts(sofia).containsAll(Arrays.asList("97.20", "1,210", "+133.50", "15.3%")));
        // A positive yield is drawn in the green value colour; the negative free-tab yield further
        // down is drawn in red.
        assertEquals(color(R.color.colorValorVerde), ((TextView) sofia.findViewById(R.id.yield_text)).getCurrentTextColor());
        assertTrue(shown(sofia, R.id.tipster_premium_type_image));
        // A guest sees no chat icon; the profile test shows it after sign-in.
        assertFalse(shown(sofia, R.id.send_message_image));
        assertEquals(4.9f, ((android.widget.RatingBar) sofia.findViewById(R.id.rating_bar)).getRating(), 0.01f);
        // Pick status icons are tinted by result, so the default colour of each tint list
        // identifies the state shown.
        assertEquals(color(R.color.danger), tint(sofia, R.id.pick_status_4));
        assertEquals(color(R.color.success), tint(sofia, R.id.pick_status_1));
        // expandable bar with the tab's picture and colour
        assertTrue(activity.findViewById(R.id.tipsters_image).isShown());
        // The toolbar background colour follows the selected tab and changes when the free tab is
        // picked.
        assertEquals(color(R.color.colorTipstersPremium), background());

        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        waitUntil(() -> names().equals(Arrays.asList("Lucía Castro", "Marta López", "Jorge Pardo")));
        View jorge = row(2);
        assertEquals("-2.5%", ((TextView) jorge.findViewById(R.id.yield_text)).getText().toString());
        assertEquals(color(R.color.colorValorRojo), ((TextView) jorge.findViewById(R.id.yield_text)).getCurrentTextColor());
        assertFalse(shown(jorge, R.id.tipster_premium_type_image));
        assertFalse(shown(jorge, R.id.pick_status_4)); // pending
        assertFalse(shown(jorge, R.id.pick_status_7)); // no pick
        assertEquals(color(R.color.info), tint(row(0), R.id.pick_status_10));
        assertEquals(color(R.color.colorTipstersFree), background());

        // Home's shortcuts open the tab they name, even over the saved Free tab
        click(R.id.dest_home);
        // On Home the expandable bar with the tab picture is hidden.
        assertFalse(activity.findViewById(R.id.tipsters_image).isShown());
        click(R.id.premium_tipsters_image);
        // The premium shortcut must land on page 0 even though the free tab was the last one
        // selected.
        waitUntil(() -> pager().getCurrentItem() == 0 && names().equals(PREMIUM));
        click(R.id.dest_home);
        click(R.id.free_tipsters_image);
        waitUntil(() -> pager().getCurrentItem() == 1 && names().size() == 3 && names().get(0).equals("Lucía Castro"));

        // With the backend stopped, opening the list again ends in the load-failure toast.
        Backend.stop();
        click(R.id.dest_home);
        click(R.id.premium_tipsters_image);
        waitUntil(() -> "No se han podido cargar los tipsters.".equals(ShadowToast.getTextOfLatestToast()));

        // the failure arrives after the user left the list: no toast, no crash
        click(R.id.dest_home);
        Backend.start();
        int toasts;
        // Holding Backend's static LOCK keeps the list request from being answered, so the
        // fragment can be popped and its view destroyed while the call is still open. Stopping the
        // backend inside the block makes that call fail only after the user has left.
        synchronized (getStatic(Backend.class, "LOCK")) { // the list request waits in the server
            click(R.id.premium_tipsters_image);
            androidx.fragment.app.Fragment tipsters = current();
            activity.getNavController().popBackStack();
            tipsters.getParentFragmentManager().executePendingTransactions();
            idle();
            // The toast count is taken before the failure arrives, so any later toast from the
            // popped list would raise it.
            toasts = ShadowToast.shownToastCount();
            Backend.stop(); // and fails
        }
        // The sleep lets the failed request return off the main thread, and idle runs whatever it
        // posted; an unchanged count shows no toast appeared.
        Thread.sleep(1000);
        idle();
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void searchByNameAndFilterSheet() {
        launch();
        click(R.id.dest_tipsters);
        waitUntil(() -> names().equals(PREMIUM));
        EditText search = page().findViewById(R.id.filter_edit_text);
        // Upper case and a trailing space still match one tipster, so the search ignores case and
        // surrounding spaces.
        search.setText("ANA ");
        idle();
        assertEquals(Arrays.asList("Ana Ruiz"), names());
        search.setText("");
        idle();

        // sport + minimum score, then clear
        Dialog sheet = openFilter();
        assertTrue(shown(sheet, R.id.tipster_premium_type_spinner));
        select(sheet, R.id.deporte_spinner, "Fútbol");
        ((SeekBar) sheet.findViewById(R.id.score_seek_bar)).setProgress(95);
        assertEquals("Puntuación mínima: 95", ((TextView) sheet.findViewById(R.id.score_text)).getText().toString());
        apply(sheet);
        assertEquals(Arrays.asList("Sofía Vidal"), names());
        TextView clear = page().findViewById(R.id.quitar_filtros_text);
        assertTrue(clear.isShown());
        // The clear-filters link resets the list to all three names and hides itself.
        clear.performClick();
        idle();
        assertEquals(PREMIUM, names());
        assertFalse(clear.isShown());

        // premium type, only on the premium tab
        sheet = openFilter();
        // The premium type spinner exists only on the premium tab; picking this type leaves one
        // tipster.
        select(sheet, R.id.tipster_premium_type_spinner, "Plata");
        apply(sheet);
        assertEquals(Arrays.asList("Ana Ruiz"), names());

        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        waitUntil(() -> names().size() == 3);
        sheet = openFilter();
        // On the free tab the sheet hides the premium type spinner.
        assertFalse(shown(sheet, R.id.tipster_premium_type_spinner));
        ((SeekBar) sheet.findViewById(R.id.yield_seek_bar)).setProgress(5);
        ((SeekBar) sheet.findViewById(R.id.beneficio_seek_bar)).setProgress(10);
        ((SeekBar) sheet.findViewById(R.id.numero_picks_seek_bar)).setProgress(100);
        apply(sheet);
        // Yield 5, profit 10 and 100 picks as minimums together leave only the first free tipster.
        assertEquals(Arrays.asList("Lucía Castro"), names());

        // lists that can't load: a message, then the sheet closes
        Backend.stop();
        EditText field = page().findViewById(R.id.filter_edit_text);
        // The sheet opens from an ACTION_UP near the field's right end. With the backend stopped,
        // the sheet's sport list fails to load.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, field.getRight() - 4, 10, 0));
        waitUntil(() -> screen(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("No se han podido cargar los deportes."));
        // The filter sheet is the shown dialog that has an ok_button; the message dialog shown
        // over it is the latest dialog.
        Dialog failed = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.ok_button) != null).findFirst().get();
        // Dismissing the error message must also close the sheet that could not load.
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertFalse(failed.isShowing());
    }

    @Test
    public void rowOpensPublicProfileAndChatIconNeedsSignIn() {
        launch();
        click(R.id.dest_tipsters);
        waitUntil(() -> names().equals(PREMIUM));
        row(1).performClick();
        waitUntil(() -> current() instanceof PublicProfileWebViewFragment && webView().getUrl() != null);
        assertTrue(webView().getUrl().startsWith("http://app-site.example:18080/tipster/m/ana?"));
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        // The guest activity is torn down before a signed-in launch builds a new one.
        controller.pause().stop().destroy();

        launchAs("luis@example.com");
        click(R.id.dest_tipsters);
        waitUntil(() -> names().equals(PREMIUM));
        assertTrue(shown(row(1), R.id.send_message_image));
        row(1).findViewById(R.id.chat_layout).performClick();
        idle();
        assertTrue(current() instanceof ChatFragment);
        // The chat opens with the tipster's uid as receiverUid, and the toolbar shows the
        // tipster's name.
        assertEquals("u_ana", current().requireArguments().getString("receiverUid"));
        assertEquals("Ana Ruiz", ((TextView) activity.findViewById(R.id.toolbar_text)).getText().toString());
    }

    @Test
    public void filterSheetRestoredWithoutItsFilterCloses() throws Exception {
        launch();
        click(R.id.dest_tipsters);
        waitUntil(() -> names().equals(PREMIUM));
        Dialog sheet = openFilter();
        // a new process after the system killed the app: the sheet's statics are gone
        setStatic(TipsterSearchFilterBottomDialog.class, "searchFilter", null);
        controller.recreate();
        activity = controller.get();
        waitUntil(() -> names().equals(PREMIUM));
        // The sleep and idle give the restored sheet time to close itself. The check then allows
        // only the original sheet among the showing dialogs that have an ok_button.
        Thread.sleep(500);
        idle();
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d != sheet && d.isShowing() && d.findViewById(R.id.ok_button) != null));
    }

    /**
     * The latest dialog is recorded before the tap so that a new sheet can be told apart from one
     * already shown. The method then waits until the progress layout is hidden, which means the
     * sheet's lists have finished loading.
     */
    private Dialog openFilter() {
        EditText search = page().findViewById(R.id.filter_edit_text);
        Dialog before = ShadowDialog.getLatestDialog();
        search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, search.getRight() - 4, 10, 0));
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet != before && sheet.isShowing());
        waitUntil(() -> !shown(sheet, R.id.progress_bar_layout));
        return sheet;
    }

    /**
     * Matches each adapter item's view text against the wanted label. The loop does not stop at a
     * match, so when several items match, the last one stays selected.
     */
    private static void select(Dialog sheet, int spinnerId, String text) {
        Spinner spinner = sheet.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++)
            if (texts(spinner.getAdapter().getView(i, null, spinner)).contains(text)) spinner.setSelection(i);
        idle();
    }

    private static void apply(Dialog sheet) {
        sheet.findViewById(R.id.ok_button).performClick();
        idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private ViewPager2 pager() {
        return activity.findViewById(R.id.pager);
    }

    /**
     * The tag is "f" plus the current position, the tag FragmentStateAdapter gives a page fragment
     * when item ids equal positions. The result is null while there is no pager or the page
     * fragment has not been created yet.
     */
    private View page() {
        androidx.fragment.app.Fragment f = pager() == null ? null : current().getChildFragmentManager().findFragmentByTag("f" + pager().getCurrentItem());
        return f == null ? null : f.getView();
    }

    /**
     * Only rows attached to the RecyclerView are read, so this lists what is laid out. It returns
     * an empty list while the page or its list is missing.
     */
    private List<String> names() {
        List<String> out = new ArrayList<>();
        RecyclerView list = page() == null ? null : page().findViewById(R.id.tipsters_recycler_view);
        for (int i = 0; list != null && i < list.getChildCount(); i++)
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.pick_tipster_name_text)).getText().toString());
        return out;
    }

    /**
     * The index is a child index among attached rows, which matches the adapter position only
     * while the list is scrolled to the top.
     */
    private View row(int i) {
        return ((RecyclerView) page().findViewById(R.id.tipsters_recycler_view)).getChildAt(i);
    }

    private WebView webView() {
        return current().requireView().findViewById(R.id.webview);
    }

    private int background() {
        return ((ColorDrawable) activity.findViewById(R.id.toolbar_background).getBackground()).getColor();
    }

    private static int tint(View row, int id) {
        return ((ImageView) row.findViewById(id)).getImageTintList().getDefaultColor();
    }

    /**
     * Checks only this view's own visibility, unlike isShown, which also needs visible ancestors
     * and an attached window.
     */
    private static boolean shown(View v, int id) {
        return v.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static boolean shown(Dialog d, int id) {
        return shown(d.getWindow().getDecorView(), id);
    }

    private static int color(int id) {
        return context().getColor(id);
    }

    /**
     * Walks the db JSON by slash-separated keys; getJSONObject throws on a missing key. The
     * returned object is the stored one, so a put on it changes the data the backend serves.
     */
    private static JSONObject backend(String path) throws Exception {
        JSONObject o = getStatic(Class.forName("standin.BackendStore"), "db");
        for (String k : path.split("/")) o = o.getJSONObject(k);
        return o;
    }
}
