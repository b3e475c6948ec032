package lorvivik.ideappsolutions.com.myaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lorvivik.ideappsolutions.com.AppTest;
import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.framework.ActivityUtils;
import lorvivik.ideappsolutions.com.models.Sport;
import lorvivik.ideappsolutions.com.ui.MainActivity;
import lorvivik.ideappsolutions.com.ui.MonthYearPickerDialog;
import lorvivik.ideappsolutions.com.ui.channels.channel.CorrectPickDialog;
import lorvivik.ideappsolutions.com.ui.mispronosticos.MisPronosticosFragment;
import lorvivik.ideappsolutions.com.ui.myaccount.MyAccountMenuFragment;
import lorvivik.ideappsolutions.com.ui.myaccount.SubscriptionDetailWebViewFragment;
import lorvivik.ideappsolutions.com.ui.picks.NewPickBottomDialog;
import lorvivik.ideappsolutions.com.ui.picks.PickBottomDialog;
import lorvivik.ideappsolutions.com.ui.picks.ReportPickDialog;
import standin.FirebaseStandIn;

/** My account (jobs G1-G9): the menu by role, profile, deletion request, settings, my picks, subscriptions. */
@Config(qualifiers = "h1600dp")
public class MyAccountTest extends AppTest {

    // Helpers shared with the invoices tests.

    public static JSONObject db(String path) throws Exception {
        // Walks the backend's JSON by path. Empty segments are skipped, so "" returns the root. A
        // missing key throws JSONException.
        JSONObject o = getStatic(Class.forName("standin.BackendStore"), "db");
        for (String k : path.split("/")) if (!k.isEmpty()) o = o.getJSONObject(k);
        return o;
    }

    /**
     * Linear search by "id". Returns null when no row has it.
     */
    public static JSONObject row(String table, int id) throws Exception {
        JSONArray a = db("").getJSONArray(table);
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getInt("id") == id) return a.getJSONObject(i);
        return null;
    }

    public static int destination(MainActivity a) {
        return a.getNavController().getCurrentDestination().getId();
    }

    public static String dialogText() {
        // Waits for a showing dialog, then reads its android.R.id.message text.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    public static void pressDialog(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(which)).performClick();
        idle();
    }

    /** Opens My account from the bottom menu and waits for its data. */
    public static Menu openMenu(MainActivity a) {
        a.findViewById(R.id.dest_my_account).performClick();
        // Visible content_layout means the menu's data has loaded, not just that the screen
        // exists.
        waitUntil(() -> ActivityUtils.currentFragment(a) instanceof MyAccountMenuFragment
                && ActivityUtils.currentFragment(a).getView().findViewById(R.id.content_layout).getVisibility() == View.VISIBLE);
        return ((NavigationView) ActivityUtils.currentFragment(a).getView().findViewById(R.id.my_account_nav_view)).getMenu();
    }

    public static void clickItem(MainActivity a, int id) {
        openMenu(a).performIdentifierAction(id, 0);
        idle();
    }

    public static View rowWith(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        throw new AssertionError(text + " not in " + texts(list));
    }

    /** Picks a month in the month/year picker that the date button opens. */
    public static void pickMonth(View dateButton, String yyyyMm) {
        dateButton.performClick();
        idle();
        View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((NumberPicker) d.findViewById(R.id.month_picker)).setValue(Integer.parseInt(yyyyMm.substring(5, 7)));
        ((NumberPicker) d.findViewById(R.id.year_picker)).setValue(Integer.parseInt(yyyyMm.substring(0, 4)));
        pressDialog(Dialog.BUTTON_POSITIVE);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T v(int id) {
        // Unchecked cast: a wrong view type fails at the caller's assignment.
        return (T) current().getView().findViewById(id);
    }

    private void open(int item, Class<?> screen) {
        clickItem(activity, item);
        // The screen counts as open once its progress bar is no longer visible.
        waitUntil(() -> screen.isInstance(current()) && v(R.id.progress_bar).getVisibility() != View.VISIBLE);
    }

    private Menu reopenMenu() {
        // Going via Home rebuilds the menu, so it reflects data edited since it was last shown.
        activity.findViewById(R.id.dest_home).performClick();
        waitUntil(() -> destination(activity) == R.id.dest_home);
        return openMenu(activity);
    }

    private static String items(Menu menu) {
        List<String> items = new ArrayList<>();
        // Lists only visible items, with titles joined by ", ".
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).isVisible()) items.add(menu.getItem(i).getTitle().toString());
        return String.join(", ", items);
    }

    private static void clickSpan(TextView text, int index) {
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[index].onClick(text);
        idle();
    }

    private static <T> T shown(Fragment f, Class<T> type) {
        // idle() first, so a dialog fragment just requested is attached before the search.
        idle();
        for (Fragment c : f.getChildFragmentManager().getFragments()) if (type.isInstance(c)) return type.cast(c);
        throw new AssertionError("no " + type.getSimpleName());
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> type) {
        // Depth-first search that includes v itself. Returns the first match, or null.
        if (type.isInstance(v)) return (T) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    // G1 (the menu by role, support and FAQ links, load errors) and G2 (public profile or the no-profile dialog).

    @Test
    public void guestMenuOffersOnlyLogin() {
        launch();
        // A guest sees nothing but Iniciar sesión.
        assertEquals("Iniciar sesión", items(openMenu(activity)));
        // The user header is hidden for guests.
        assertEquals(View.GONE, ((NavigationView) v(R.id.my_account_nav_view)).getHeaderView(0).getVisibility());
        TextView support = v(R.id.support_text);
        assertEquals("¿Necesitas ayuda? Consulta las preguntas frecuentes.", support.getText().toString());
        clickSpan(support, 0);
        assertEquals(R.id.dest_faq, destination(activity));
        activity.getNavController().navigateUp();
        clickItem(activity, R.id.dest_login);
        assertEquals(R.id.dest_login, destination(activity));
    }

    @Test
    public void userMenuSupportChat() {
        launchAs("luis@example.com");
        assertEquals("Notificaciones, Mi perfil, Mis suscripciones, Facturas, Ajustes, Cerrar sesión", items(openMenu(activity)));
        assertTrue(screen(current().getView()).contains("Luis Martín"));
        // The support link opens the admin's chat, so the admin's data must be loaded before the
        // tap.
        waitUntil(() -> MainActivity.getAdminUserData() != null);
        clickSpan(v(R.id.support_text), 0);
        assertEquals(R.id.dest_chat, destination(activity));
    }

    /** A free tipster, then as master, then inactive without public profile: the dialog leads to My picks, no new-pick button. */
    @Test
    public void tipsterMenuByType() throws Exception {
        launchAs("marta@example.com");
        assertEquals("Mi perfil público, Mis picks, Notificaciones, Mi perfil, Mis canales, Mis suscripciones, Facturas, Ajustes, "
                + "Hazte premium, Cerrar sesión", items(openMenu(activity)));
        // Backend edits take effect on the next menu open. Type 3 is the case labelled "master".
        db("users/u_marta/tipster").put("tipster_type_id", 3);
        assertFalse("master", reopenMenu().findItem(R.id.dest_my_account_go_premium).isVisible());
        db("users/u_marta/tipster").put("tipster_type_id", 1).put("is_active", false).put("is_public", false);
        // Inactive is written both to the backend row and to userData.
        FirebaseStandIn.write("users/u_marta/userData/isActive", false);
        assertFalse("inactive", reopenMenu().findItem(R.id.dest_my_account_go_premium).isVisible());
        clickItem(activity, R.id.dest_public_profile_aux);
        // Without a public profile, the item shows this dialog instead of opening the profile.
        assertEquals("Todavía no tienes perfil público. Se crea cuando publicas tus primeros picks.", dialogText());
        pressDialog(Dialog.BUTTON_POSITIVE);
        waitUntil(() -> current() instanceof MisPronosticosFragment);
        // An inactive tipster gets no new-pick button.
        assertEquals(View.GONE, v(R.id.new_pick_button).getVisibility());
    }

    @Test
    public void premiumTipsterMenuAndPublicProfile() {
        launchAs("ana@example.com");
        assertEquals("Mi perfil público, Mis picks, Notificaciones, Mi perfil, Mis canales, Mis suscripciones, Facturas, Ajustes, "
                + "Promociones, Gestionar premium, Cerrar sesión", items(openMenu(activity)));
        View header = ((NavigationView) v(R.id.my_account_nav_view)).getHeaderView(0);
        assertEquals(View.VISIBLE, header.findViewById(R.id.my_account_tipster_premium_type_image).getVisibility());
        clickItem(activity, R.id.dest_public_profile_aux);
        assertEquals(R.id.dest_public_profile, destination(activity));
    }

    /** Settings fail to load, back to the menu, which fails too, back to Home. */
    @Test
    public void loadErrorsGoBack() {
        launchAs("luis@example.com");
        openMenu(activity);
        // The backend stops only after the menu loaded, so the settings load is what fails first.
        standin.Backend.stop();
        clickItem(activity, R.id.dest_settings);
        assertEquals("No se han podido cargar los ajustes.", dialogText());
        pressDialog(Dialog.BUTTON_POSITIVE);
        assertEquals(R.id.dest_my_account, destination(activity));
        // Going back reloads the menu, which fails as well and leads on to Home.
        waitUntil(() -> dialogText().equals("No se han podido cargar los datos de tu cuenta."));
        pressDialog(Dialog.BUTTON_POSITIVE);
        assertEquals(R.id.dest_home, destination(activity));
    }

    /** The profile's load fails after the user went back. */
    @Test
    public void profileLoadFailingAfterLeavingIsDropped() {
        launchAs("luis@example.com");
        openMenu(activity);
        holdingBackend(() -> {
            clickItem(activity, R.id.dest_my_profile);
            waitUntil(() -> current() instanceof lorvivik.ideappsolutions.com.ui.myaccount.MyProfileFragment);
            leaveNow(activity);
            standin.Backend.stop();
        });
        settle();
        assertEquals(R.id.dest_my_account, destination(activity));
    }

    /** The unsubscribe fails after the user went back. */
    @Test
    public void unsubscribeFailingAfterLeavingIsDropped() {
        launchAs("luis@example.com");
        clickItem(activity, R.id.dest_my_account_subscriptions);
        // Luis starts with 3 subscriptions.
        waitUntil(() -> v(R.id.subscriptions_recycler) != null && ((RecyclerView) v(R.id.subscriptions_recycler)).getChildCount() == 3);
        rowWith(v(R.id.subscriptions_recycler), "Ana · Picks gratis").findViewById(R.id.unsubscribe_button).performClick();
        idle();
        holdingBackend(() -> {
            pressDialog(Dialog.BUTTON_POSITIVE);
            leaveNow(activity);
            standin.Backend.stop();
        });
        settle();
        assertEquals(R.id.dest_my_account, destination(activity));
    }

    /** The subscriptions screen is recreated with the activity (rotation) and keeps its list. */
    @Test
    public void subscriptionsSurviveRecreation() {
        launchAs("luis@example.com");
        clickItem(activity, R.id.dest_my_account_subscriptions);
        waitUntil(() -> v(R.id.subscriptions_recycler) != null && ((RecyclerView) v(R.id.subscriptions_recycler)).getChildCount() == 3);
        // recreate() returns a new activity. The field must take it, or later lookups hit the
        // destroyed one.
        activity = controller.recreate().get();
        waitUntil(() -> v(R.id.subscriptions_recycler) != null && texts(v(R.id.subscriptions_recycler)).contains("Canal oficial"));
    }

    // G3: a tipster edits the profile (tipster fields, avatar upload, server validation).

    @Test
    public void tipsterEditsProfile() throws Exception {
        launchAs("marta@example.com");
        open(R.id.dest_my_profile, lorvivik.ideappsolutions.com.ui.myaccount.MyProfileFragment.class);
        assertEquals(View.VISIBLE, v(R.id.tipster_data_layout).getVisibility());
        assertEquals(View.VISIBLE, v(R.id.banner_image_button).getVisibility());
        assertEquals("Marta López", ((EditText) v(R.id.name_text)).getText().toString());
        assertEquals("Tenis", ((Sport) ((Spinner) v(R.id.sport_id_spinner)).getSelectedItem()).name);

        File png = new File(context().getCacheDir(), "avatar.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A real 40x40 PNG, so the picked image can be decoded and uploaded.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        v(R.id.user_image_button).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        ((EditText) v(R.id.name_text)).setText("Marta L.");
        ((EditText) v(R.id.biography_text)).setText("Tenis ATP y WTA");
        ((EditText) v(R.id.twitter_url_text)).setText("https://twitter.com/marta");
        v(R.id.save_button).performClick();
        waitUntil(() -> "Perfil guardado".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Marta L.", FirebaseStandIn.read("users/u_marta/userData/name"));
        assertTrue(((String) FirebaseStandIn.read("users/u_marta/userData/image")).contains("/uploads/u_marta-image"));
        assertEquals("Tenis ATP y WTA", db("users/u_marta/tipster").getString("biography"));
        assertEquals("https://twitter.com/marta", db("users/u_marta/tipster").getString("twitter_url"));

        ((EditText) v(R.id.alias_text)).setText("ana");
        v(R.id.save_button).performClick();
        assertEquals("El alias ya está en uso", dialogText());
    }

    // G3 for a normal user (no tipster fields), and G4: request the account deletion.

    @Test
    public void userEditsProfileAndRequestsDeletion() throws Exception {
        launchAs("luis@example.com");
        open(R.id.dest_my_profile, lorvivik.ideappsolutions.com.ui.myaccount.MyProfileFragment.class);
        assertEquals(View.GONE, v(R.id.tipster_data_layout).getVisibility());
        ((EditText) v(R.id.name_text)).setText("Luis M.");
        v(R.id.save_button).performClick();
        waitUntil(() -> "Perfil guardado".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Luis M.", db("users/u_luis").getString("name"));

        v(R.id.delete_account_button).performClick();
        assertEquals("¿Seguro que quieres eliminar tu cuenta? Esta acción no se puede deshacer.", dialogText());
        pressDialog(Dialog.BUTTON_POSITIVE);
        waitUntil(() -> dialogText().equals("Tu cuenta se ha eliminado."));
        JSONArray outbox = db("").getJSONArray("outbox");
        // The confirmation mail is the last outbox entry, addressed to Luis.
        assertEquals("luis@example.com", outbox.getJSONObject(outbox.length() - 1).getString("to"));
    }

    // G5: settings; the country is searched, the placeholder is refused.

    @Test
    public void changeSettings() throws Exception {
        launchAs("luis@example.com");
        open(R.id.dest_settings, lorvivik.ideappsolutions.com.ui.myaccount.SettingsFragment.class);
        Spinner country = v(R.id.country_id_spinner), zone = v(R.id.datetime_zone_spinner);
        assertEquals("España", country.getSelectedItem().toString());
        assertEquals("(UTC+01:00) Madrid", zone.getSelectedItem().toString());
        // Position 0 is the placeholder, which save refuses.
        country.setSelection(0);
        v(R.id.save_button).performClick();
        assertEquals("Selecciona tu país.", dialogText());
        pressDialog(Dialog.BUTTON_POSITIVE);

        country.performClick();
        idle();
        View search = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The country spinner opens a searchable dialog. "port" leaves exactly one match.
        find(search, EditText.class).setText("port");
        ListView list = find(search, ListView.class);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        assertEquals("Portugal", country.getSelectedItem().toString());
        zone.setSelection(2);
        ((Spinner) v(R.id.translations_locale_spinner)).setSelection(1);
        ((CheckBox) v(R.id.communications_consent_checkbox)).setChecked(true);
        v(R.id.save_button).performClick();
        waitUntil(() -> "Ajustes guardados".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject u = db("users/u_luis");
        // Checked as one string, so a failure shows all four values. The locale at position 1 is
        // "en".
        assertEquals("177 Europe/Lisbon en true", u.getInt("country_id") + " " + u.getString("datetime_zone") + " "
                + u.getString("translations_locale") + " " + u.getBoolean("communications_consent"));
        // The in-memory user data is updated as well as the backend.
        assertEquals(177, MainActivity.getUserData().country_id);
    }

    // G6: my picks by month or pending, the card actions and the new-pick button.

    @Test
    public void myPicksByMonthAndPending() throws Exception {
        launchAs("ana@example.com");
        clickItem(activity, R.id.dest_my_picks);
        waitUntil(() -> current() instanceof MisPronosticosFragment);
        Fragment f = current();
        RecyclerView list = v(R.id.picks_recycler_view);
        TextView date = v(R.id.date_button);
        waitUntil(() -> v(R.id.progress_bar).getVisibility() == View.GONE && date.length() > 0);
        // The expected count depends on the current month, so it is taken from seeded picks
        // 101-104 rather than fixed.
        String month = new java.text.SimpleDateFormat("yyyy-MM").format(new java.util.Date());
        int inMonth = 0;
        for (int id : new int[]{101, 102, 103, 104}) if (row("picks", id).getString("createdDate").startsWith(month)) inMonth++;
        assertEquals(inMonth, list.getAdapter().getItemCount());

        date.performClick();
        Calendar created = Calendar.getInstance();
        created.setTimeInMillis(FirebaseAuth.getInstance().getCurrentUser().getMetadata().getCreationTimestamp());
        // The picker starts at the year the account was created.
        assertEquals(created.get(Calendar.YEAR), ((NumberPicker) shown(f, MonthYearPickerDialog.class).getDialog()
                .findViewById(R.id.year_picker)).getMinValue());
        pressDialog(Dialog.BUTTON_NEGATIVE);
        // Jumps to the month of pick 104.
        pickMonth(date, row("picks", 104).getString("createdDate"));
        waitUntil(() -> texts(list).contains("Betis - Valencia"));

        v(R.id.ver_pendientes_button).performClick();
        // The pending view shows one pick and hides the month button.
        waitUntil(() -> texts(list).contains("Real Madrid - Sevilla") && list.getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, date.getVisibility());
        View card = rowWith(list, "Real Madrid - Sevilla");
        card.findViewById(R.id.pick_details_text).performClick();
        shown(f, PickBottomDialog.class).dismiss();
        card.findViewById(R.id.pick_report_layout).performClick();
        shown(f, ReportPickDialog.class).dismiss();
        card.findViewById(R.id.pick_correct_button).performClick();
        shown(f, CorrectPickDialog.class).dismiss();
        v(R.id.new_pick_button).performClick();
        shown(f, NewPickBottomDialog.class);
    }

    // G7-G9: subscriptions active and expired; cancel (refused, then done); detail page.

    @Test
    public void subscriptionsCancelAndDetail() throws Exception {
        launchAs("luis@example.com");
        clickItem(activity, R.id.dest_my_account_subscriptions);
        waitUntil(() -> v(R.id.subscriptions_recycler) != null && ((RecyclerView) v(R.id.subscriptions_recycler)).getChildCount() == 3);
        View tabs = current().getView();
        RecyclerView active = v(R.id.subscriptions_recycler);
        // Canal oficial and Ana VIP offer no unsubscribe button.
        assertEquals(View.GONE, rowWith(active, "Canal oficial").findViewById(R.id.unsubscribe_button).getVisibility());
        assertEquals(View.GONE, rowWith(active, "Ana VIP").findViewById(R.id.unsubscribe_button).getVisibility());

        // Subscription 2 is lent to another user, so the cancel is refused. It is restored right
        // after.
        row("subscriptions", 2).put("uid", "u_carlos");
        rowWith(active, "Ana · Picks gratis").findViewById(R.id.unsubscribe_button).performClick();
        assertEquals("¿Seguro que quieres cancelar esta suscripción?", dialogText());
        pressDialog(Dialog.BUTTON_POSITIVE);
        waitUntil(() -> "No se ha podido cancelar la suscripción.".equals(ShadowToast.getTextOfLatestToast()));
        row("subscriptions", 2).put("uid", "u_luis");
        rowWith(active, "Ana · Picks gratis").findViewById(R.id.unsubscribe_button).performClick();
        idle();
        pressDialog(Dialog.BUTTON_POSITIVE);
        waitUntil(() -> "Suscripción cancelada".equals(ShadowToast.getTextOfLatestToast()) && active.getChildCount() == 2);
        // A cancelled subscription gets an endDate.
        assertFalse(row("subscriptions", 2).getString("endDate").isEmpty());

        ((ViewPager2) tabs.findViewById(R.id.pager)).setCurrentItem(1, false);
        // Tab 1 lists expired subscriptions. ViewPager2's FragmentStateAdapter tags its pages "f"
        // plus the item id.
        waitUntil(() -> current().getChildFragmentManager().findFragmentByTag("f1") != null
                && texts(current().getChildFragmentManager().findFragmentByTag("f1").getView()).containsAll(List.of("Ana · Picks gratis", "Ana VIP")));
        ((ViewPager2) tabs.findViewById(R.id.pager)).setCurrentItem(0, false);
        idle();
        rowWith(active, "Canal oficial").findViewById(R.id.more_details_button).performClick();
        waitUntil(() -> current() instanceof SubscriptionDetailWebViewFragment);
        android.webkit.WebView web = ((SubscriptionDetailWebViewFragment) current()).getWebView();
        waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://app-site.example:18080/account/subscriptions/1/1?"));
        // The detail page is loaded with the user's bearer token.
        assertTrue(shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization").startsWith("Bearer "));
    }
}
