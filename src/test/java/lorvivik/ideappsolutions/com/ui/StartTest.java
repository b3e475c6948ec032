/*
 * Robolectric tests of MainActivity's start and Home screen. They cover the appInfo switches that
 * end the app with a dialog, session restore for a signed-in user, and the sign-outs that follow a
 * failed data load, another account's snapshot or another device's token. They also check the push
 * token and app events written to the backend, the unread chats badge, deep links, Home notices
 * and the toolbar style of each destination. Remote values are set with FirebaseStandIn.write
 * before or during a run, and backend JSON is reached through BackendStore's static db. style()
 * reduces the toolbar to a short string, so each destination's look is a single equality check.
 */
package lorvivik.ideappsolutions.com.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import lorvivik.ideappsolutions.com.AppTest;
import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.api.AppEventsApi;
import lorvivik.ideappsolutions.com.framework.Localization;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.services.FbMessagingService;
import lorvivik.ideappsolutions.com.ui.webview.PublicProfileWebViewFragment;
import standin.Backend;
import standin.FirebaseStandIn;

/** The start (A1-A10) and Home (C1-C2): kill switches, session restore and checks, push token, events, toolbar. */
public class StartTest extends AppTest {

    /**
     * Checked exceptions are rethrown unchecked so this can be called inside waitUntil lambdas, as
     * the premium notice test does.
     */
    private static JSONObject backend(String path) {
        try {
            JSONObject o = getStatic(Class.forName("standin.BackendStore"), "db");
            for (String k : path.split("/")) o = o.getJSONObject(k);
            return o;
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /**
     * Returns the newest element of appEvents and throws when the array is empty. The object stays
     * live, so later waits can watch fields the backend adds to it.
     */
    private static JSONObject lastAppEvent() throws Exception {
        JSONArray events = ((JSONObject) getStatic(Class.forName("standin.BackendStore"), "db")).getJSONArray("appEvents");
        return events.getJSONObject(events.length() - 1);
    }

    private int destination() {
        return activity.getNavController().getCurrentDestination().getId();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private Menu bottomMenu() {
        return ((BottomNavigationView) view(R.id.nav_bottom)).getMenu();
    }

    /**
     * isShown is true only when the view and all of its ancestors are visible.
     */
    private boolean shown(int id) {
        return view(id).isShown();
    }

    /** Toolbar style as MainActivity sets it, plus whether the bottom menu shows. */
    private String style() {
        // Checks run in order: an app bar of height zero gives "none", then the logo, then the
        // image layout with or without a subtitle, then the title display option. For example, the
        // chats list yields "title" and an open chat yields "image".
        String bar = activity.getAppBarHeight() == 0 ? "none" : shown(R.id.toolbar_logo) ? "logo"
                : shown(R.id.toolbar_image_text_layout) ? (shown(R.id.toolbar_text2) ? "image+subtitle" : "image")
                : (activity.getSupportActionBar().getDisplayOptions() & androidx.appcompat.app.ActionBar.DISPLAY_SHOW_TITLE) != 0 ? "title" : "?";
        return bar + (shown(R.id.nav_bottom) ? "+menu" : "");
    }

    /** The finish dialog is asserted, then its dismiss listener (finishAndRemoveTask + System.exit) is detached. */
    private static void assertFinishDialog(int message) {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(context().getString(message), ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        // The listener is removed before dismiss, so the dismiss cannot finish the task or exit
        // the test process.
        d.setOnDismissListener(null);
        d.dismiss();
    }

    private void assertSignedOutOnHome() {
        // The wait needs both a signed-out user and a toast, so the toast text checked next
        // belongs to this sign-out.
        waitUntil(() -> FirebaseAuth.getInstance().getCurrentUser() == null && ShadowToast.getLatestToast() != null);
        assertEquals(context().getString(R.string.main_activity_session_closed), ShadowToast.getTextOfLatestToast());
        waitUntil(() -> current() instanceof HomeFragment && shown(R.id.login_register_layout));
    }

    @Test
    public void guestStartShowsHome() {
        launch();
        waitUntil(() -> current() instanceof HomeFragment && shown(R.id.bookmakers_image));
        assertEquals(R.id.dest_home, destination());
        String screen = screen(activity.getWindow().getDecorView());
        // The guest Home texts must appear in this order.
        assertTrue(screen, screen.contains("Iniciar sesión | Registrarse | Tipsters premium | Tipsters gratuitos"));
        assertEquals("logo+menu", style());
        // Guests get no chats item in the toolbar menu.
        assertNull(((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.menu_chats));
        assertTrue(bottomMenu().findItem(R.id.dest_my_account).isEnabled());
        assertFalse(shown(R.id.can_apply_to_premium_layout));
        // The bookmakers shortcut follows appInfo.androidBookiesDisabled.
        FirebaseStandIn.write("appInfo/androidBookiesDisabled", true);
        waitUntil(() -> current() instanceof HomeFragment && !shown(R.id.bookmakers_image));
    }

    @Test
    public void killSwitchesEndTheApp() {
        FirebaseStandIn.write("appInfo/androidMaintenance", true);
        launch();
        assertFinishDialog(R.string.main_activity_maintenance_mode);
        // Each launch ends with a destroy so that the next launch builds a fresh activity.
        controller.pause().stop().destroy();

        FirebaseStandIn.write("appInfo/androidMaintenance", false);
        // A minimum of 106 is above the app version "105" that the session test reads, so the
        // update dialog ends the app.
        FirebaseStandIn.write("appInfo/androidMinVersion", 106);
        // drawActivityEnabled is a static that outlives the destroyed activity, so it is set to
        // false again before each relaunch.
        setStatic(MainActivity.class, "drawActivityEnabled", false);
        launch();
        assertFinishDialog(R.string.main_activity_min_app_version);
        controller.pause().stop().destroy();

        // A minimum of 105 equals the app version and passes; the missing network then ends the
        // app.
        FirebaseStandIn.write("appInfo/androidMinVersion", 105);
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        setStatic(MainActivity.class, "drawActivityEnabled", false);
        launch();
        assertFinishDialog(R.string.main_activity_no_internet_connection);
    }

    @Test
    public void signedInStartRestoresSession() throws Exception {
        // The language code is cleared first, so "es" afterwards shows that restoring the session
        // set it.
        Localization.languageCode = null;
        launchAs("luis@example.com");
        // Waiting for both the admin data and the written appInfo means every restore step checked
        // below has run.
        waitUntil(() -> MainActivity.getAdminUserData() != null && FirebaseStandIn.read("users/u_luis/appInfo") != null);
        assertEquals("Luis Martín", MainActivity.getUserData().name);
        assertEquals("es", Localization.languageCode);
        assertFalse(shown(R.id.login_register_layout));
        assertTrue(bottomMenu().findItem(R.id.dest_channels).isEnabled() && bottomMenu().findItem(R.id.dest_my_account).isEnabled());
        // A8 support user, A9 app version, A4 the host's push token as the single device.
        assertEquals("Equipo Lorvivik", MainActivity.getAdminUserData().name);
        Map<?, ?> appInfo = (Map<?, ?>) FirebaseStandIn.read("users/u_luis/appInfo");
        assertEquals("android", appInfo.get("deviceType"));
        assertEquals("105", appInfo.get("appVersion"));
        assertEquals("host-device:APA91bHostToken", FirebaseStandIn.read("users/u_luis/deviceConfig/deviceToken"));
        assertEquals("android", FirebaseStandIn.read("users/u_luis/deviceConfig/deviceType"));
        // A6: resumed event with the device data; pause closes it.
        waitUntil(() -> AppEventsApi.lastResumedEventId != 0);
        JSONObject event = lastAppEvent();
        assertEquals("u_luis", event.getString("uid"));
        // app_version joins the version code and, in parentheses, the version name.
        assertEquals("105 (3.0.64)", event.getString("app_version"));
        controller.pause();
        // Pausing marks the same event object with is_paused "1" rather than adding a new event.
        waitUntil(() -> "1".equals(event.optString("is_paused")));
        controller.resume();
        waitUntil(() -> AppEventsApi.lastResumedEventId != 0);
        // The appEventsTimer posts a not-paused event on the open one every interval.
        JSONObject resumed = lastAppEvent();
        // The interval is in milliseconds. Right after writing it nothing is posted yet; advancing
        // the looper 61 seconds passes one 60-second tick, which sends is_paused "0".
        FirebaseStandIn.write("appInfo/appEventsTimer", 60000);
        idle();
        assertFalse(resumed.has("is_paused"));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        waitUntil(() -> "0".equals(resumed.optString("is_paused")));
        // A5: the topic subscription is tried; offline it fails and stays pending for the next sign-in.
        assertFalse(activity.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getBoolean("subscription_status", false));
    }

    @Test
    public void failingBasicDataLogsOut() {
        // A one-element array serves as a flag the callback lambda can set. The login happens
        // before launch so that startup finds a session, and the backend is then stopped so the
        // basic data load fails.
        boolean[] done = new boolean[1];
        lorvivik.ideappsolutions.com.firebase.FbUser.login(context(), "luis@example.com", PASSWORD, (s, e, d) -> done[0] = true);
        waitUntil(() -> done[0]);
        Backend.stop();
        launch();
        assertSignedOutOnHome();
    }

    @Test
    public void accountWithoutUserDataLogsOut() {
        FirebaseStandIn.write("users/u_luis/userData", null);
        boolean[] done = new boolean[1];
        lorvivik.ideappsolutions.com.firebase.FbUser.login(context(), "luis@example.com", PASSWORD, (s, e, d) -> done[0] = true);
        waitUntil(() -> done[0]);
        launch();
        assertSignedOutOnHome();
    }

    @Test
    public void appEventsTimerStopsAtZeroAndWithTheActivity() {
        launchAs("luis@example.com");
        // The private handler and runnable are read by reflection to see whether the timer loop is
        // posted.
        Handler handler = field(activity, "handler");
        Runnable timer = field(activity, "runnable");
        FirebaseStandIn.write("appInfo/appEventsTimer", 60000);
        waitUntil(() -> handler.hasCallbacks(timer));
        // at zero the loop does not post itself again; a positive value starts it again
        FirebaseStandIn.write("appInfo/appEventsTimer", 0);
        waitUntil(() -> Long.valueOf(0).equals(field(activity, "appEventsInterval")));
        // The pending post is removed and the runnable is run once by hand; with an interval of
        // zero it must not post itself again.
        handler.removeCallbacks(timer);
        timer.run();
        assertFalse(handler.hasCallbacks(timer));
        FirebaseStandIn.write("appInfo/appEventsTimer", 60000);
        waitUntil(() -> handler.hasCallbacks(timer));
        // the loop ends with the activity
        controller.pause().stop().destroy();
        // Destroying the activity removes the pending timer callback.
        assertFalse(handler.hasCallbacks(timer));
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
    }

    @Test
    public void snapshotOfAnotherAccountLogsOut() {
        launchAs("luis@example.com");
        // The auth user becomes another account while the activity still listens to the first
        // user's data. The next snapshot therefore belongs to an account that is not signed in,
        // and the app signs out.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ana@example.com", PASSWORD);
        FirebaseStandIn.write("users/u_luis/userData/name", "Luis M.");
        assertSignedOutOnHome();
    }

    @Test
    public void otherDeviceLogsOutUnlessMultiSession() {
        launchAs("luis@example.com");
        // With isMultiSession true, a different device token leaves the user signed in. With it
        // false, the next foreign token signs the user out. Each phase writes the flag before the
        // token.
        FirebaseStandIn.write("users/u_luis/isMultiSession", true);
        FirebaseStandIn.write("users/u_luis/deviceConfig/deviceToken", "other-device");
        idle();
        waitUntil(() -> Boolean.TRUE.equals(FirebaseStandIn.read("users/u_luis/isMultiSession")));
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        FirebaseStandIn.write("users/u_luis/isMultiSession", false);
        FirebaseStandIn.write("users/u_luis/deviceConfig/deviceToken", "another-device");
        assertSignedOutOnHome();
    }

    @Test
    public void unreadChatsBadge() {
        // Five total messages with none read leave an unread count, so the badge shows; setting
        // the read count to 5 hides it.
        FirebaseStandIn.write("users/u_luis/userData/chats/u_ana/totalMessages", 5);
        launchAs("luis@example.com");
        waitUntil(() -> ((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.menu_chats) != null);
        View badge = ((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.menu_chats).getActionView().findViewById(R.id.badge);
        waitUntil(() -> badge.getVisibility() == View.VISIBLE);
        FirebaseStandIn.write("users/u_luis/userData/chats/u_ana/totalMessagesRead", 5);
        waitUntil(() -> badge.getVisibility() == View.GONE);
        // after a pause and resume, with no new menu, the badge still follows the unread count
        controller.pause().resume();
        FirebaseStandIn.write("users/u_luis/userData/chats/u_ana/totalMessages", 6);
        waitUntil(() -> badge.getVisibility() == View.VISIBLE);
        ((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.menu_chats).getActionView().performClick();
        idle();
        assertEquals(R.id.dest_chats, destination());
        assertEquals("title", style());
        // Opening a chat switches the toolbar from a plain title to the image style.
        App.abrirChat(activity.getNavController(), "Ana Ruiz", "", "u_ana");
        idle();
        assertEquals("image", style());
    }

    @Test
    public void refreshedPushTokenReplacesTheRegisteredOne() {
        launchAs("luis@example.com");
        // Each refresh calls onNewToken on a freshly set up service.
        Robolectric.setupService(FbMessagingService.class).onNewToken("host-device:NewToken");
        waitUntil(() -> "host-device:NewToken".equals(FirebaseStandIn.read("users/u_luis/deviceConfig/deviceToken")));
        idle();
        // The app's own token update must not be taken for a login on another device.
        assertNotNull("the token update is no other device", FirebaseAuth.getInstance().getCurrentUser());
        // Multi-session accounts keep one entry per device token.
        FirebaseStandIn.write("users/u_luis/isMultiSession", true);
        for (String token : new String[] {"host-device:SecondToken", "host-device:ThirdToken"})
            Robolectric.setupService(FbMessagingService.class).onNewToken(token);
        waitUntil(() -> "android".equals(FirebaseStandIn.read("users/u_luis/deviceTokens/host-device:ThirdToken")));
        // After two refreshes only the newest token's entry remains, so a refresh replaces this
        // device's entry rather than adding one.
        assertEquals(1, ((Map<?, ?>) FirebaseStandIn.read("users/u_luis/deviceTokens")).size());
    }

    @Test
    public void deepLinkOpensPublicProfile() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://picks.example/tipster/ana"));
        // The activity is built with the VIEW intent so that startup handles the link, and it
        // opens the tipster's public profile.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        waitUntil(() -> current() instanceof PublicProfileWebViewFragment
                && shadowOf(((PublicProfileWebViewFragment) current()).getWebView()).getLastLoadedUrl() != null);
        String url = shadowOf(((PublicProfileWebViewFragment) current()).getWebView()).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://app-site.example:18080/tipster/m/ana"));
        assertEquals("none", style());
    }

    @Test
    public void homeShortcutsAndToolbarStyles() {
        launch();
        waitUntil(() -> current() instanceof HomeFragment && shown(R.id.bookmakers_image));
        // Each pair is a Home shortcut and the destination it must open.
        int[][] shortcuts = {{R.id.premium_tipsters_image, R.id.dest_tipsters}, {R.id.free_tipsters_image, R.id.dest_tipsters},
                {R.id.free_picks_image, R.id.dest_free_picks}, {R.id.blog_image, R.id.dest_blog},
                {R.id.ranking_image, R.id.dest_ranking}, {R.id.bookmakers_image, R.id.dest_bookies}};
        for (int[] s : shortcuts) {
            view(s[0]).performClick();
            idle();
            assertEquals(s[1], destination());
            if (s[0] == R.id.free_tipsters_image)
                assertEquals(1, activity.getNavController().getCurrentBackStackEntry().getArguments().getInt("tab"));
            // Tipsters and ranking are bottom-menu destinations and keep the logo and menu; the
            // others show a plain title.
            boolean topLevel = s[1] == R.id.dest_tipsters || s[1] == R.id.dest_ranking;
            assertEquals(topLevel ? "logo+menu" : "title", style());
            // Popping back to Home lets the next shortcut start from Home again.
            activity.getNavController().popBackStack(R.id.dest_home, false);
            idle();
        }
        // Bottom menu: each tab and its toolbar.
        int[] tabs = {R.id.dest_tipsters, R.id.dest_channels, R.id.dest_ranking, R.id.dest_my_account, R.id.dest_home};
        for (int tab : tabs) {
            view(tab).performClick();
            idle();
            assertEquals(tab, destination());
            assertEquals("logo+menu", style());
        }
        view(R.id.login_button).performClick();
        idle();
        assertEquals(R.id.dest_login, destination());
        // The login screen has no toolbar and no bottom menu.
        assertEquals("none", style());
    }

    @Test
    public void premiumNoticesOpenAndClose() throws Exception {
        // The promoted flag is set on the backend user before launch, so Home shows that notice
        // beside the apply notice.
        backend("users/u_marta").put("show_toast_promoted_to_premium", true);
        launchAs("marta@example.com");
        waitUntil(() -> shown(R.id.can_apply_to_premium_layout) && shown(R.id.promoted_to_premium_layout));
        clickSpan((TextView) view(R.id.can_apply_to_premium_text_view));
        assertEquals(R.id.dest_my_account_go_premium, destination());
        activity.getNavController().popBackStack();
        idle();
        clickSpan((TextView) view(R.id.promoted_to_premium_text_view));
        assertEquals(R.id.dest_blog_post, destination());
        assertEquals("premium-tipster", activity.getNavController().getCurrentBackStackEntry().getArguments().getString("blogPostUrl"));
        activity.getNavController().popBackStack();
        idle();
        view(R.id.can_apply_to_premium_close_button).performClick();
        view(R.id.promoted_to_premium_close_button).performClick();
        idle();
        assertFalse(shown(R.id.can_apply_to_premium_layout) || shown(R.id.promoted_to_premium_layout));
        // The close buttons must clear both flags on the backend; optBoolean gives false when a
        // flag is missing.
        waitUntil(() -> !backend("users/u_marta").optBoolean("show_toast_can_apply_to_premium")
                && !backend("users/u_marta").optBoolean("show_toast_promoted_to_premium"));
    }

    /**
     * Clicks the first ClickableSpan in the text; the array index throws when the text has none.
     */
    private static void clickSpan(TextView text) {
        ClickableSpan[] spans = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        spans[0].onClick(text);
        idle();
    }
}
