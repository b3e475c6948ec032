package lorvivik.ideappsolutions.com;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.HostToken;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import lorvivik.ideappsolutions.com.firebase.FbUser;
import lorvivik.ideappsolutions.com.framework.ActivityUtils;
import lorvivik.ideappsolutions.com.ui.HomeFragment;
import lorvivik.ideappsolutions.com.ui.MainActivity;
import lorvivik.ideappsolutions.com.ui.messages.ChatsFragment;
import standin.Backend;

import org.junit.After;
import org.robolectric.shadows.ShadowLog;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

/** Starts the stand-ins and the app as a phone would: MainActivity from the launcher, signed in through FbUser.login. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {

    protected static final String PASSWORD = "secret1";
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startStandIns() throws Exception {
        // Run with -Dlog=true to stream Android log output to stdout.
        if (Boolean.getBoolean("log")) ShadowLog.stream = System.out;
        Backend.start();
        // Every test starts from the same backend data.
        Backend.reset();
        // Drops FirebaseApp instances from the previous test, so they are built again on this
        // test's context.
        FirebaseApp.clearInstancesForTest();
        // MainActivity keeps these in statics, which outlive the activity across tests in one JVM.
        setStatic(MainActivity.class, "drawActivityEnabled", false);
        setStatic(MainActivity.class, "userData", null);
        // Registered before any launch, so the app's login finds a token as it would on a phone.
        HostToken.register(context(), "host-device:APA91bHostToken");
    }

    @After
    public void stopStandIns() {
        // Skipped when a test already destroyed the activity, so destroy is not called twice.
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
        FirebaseAuth.getInstance().signOut();
        Backend.stop();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches MainActivity and waits until the splash is released. */
    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The splash is held until MainActivity sets drawActivityEnabled.
        waitUntil(() -> getStatic(MainActivity.class, "drawActivityEnabled"));
        return activity;
    }

    /** Signs in through the app's own login (token, Firebase sign-in, device config), then launches. */
    protected MainActivity launchAs(String email) {
        signIn(email);
        launch();
        // launch() waits only for the splash. User data arrives later.
        waitUntil(() -> MainActivity.getUserData() != null);
        return activity;
    }

    /**
     * Ends this session and starts one as another user. Replies still due to the first session (its user data
     * request) arrive first, with no one signed in: a late one closes whatever session is open then.
     */
    protected MainActivity switchTo(String email) {
        controller.pause().stop().destroy();
        FirebaseAuth.getInstance().signOut();
        // Lets late replies from the first session arrive while no one is signed in.
        settle();
        // Reset only after settle(), so a late reply cannot leave its values behind for the new
        // session.
        setStatic(MainActivity.class, "drawActivityEnabled", false);
        setStatic(MainActivity.class, "userData", null);
        return launchAs(email);
    }

    /** Signs in through the app's own login (token, Firebase sign-in, device config). */
    private void signIn(String email) {
        // done[0]: the callback came. done[1]: the login succeeded. Arrays, so the lambda can
        // write them.
        boolean[] done = new boolean[2];
        // At most two attempts. A success ends the loop.
        for (int attempt = 0; attempt < 2 && !done[1]; attempt++) {
            // A second attempt only when Firebase's own background work, left by an earlier test in this JVM,
            // upset the host's token store: its log lines are printed so the cause stays visible.
            if (attempt > 0) {
                for (ShadowLog.LogItem item : ShadowLog.getLogs())
                    if (item.type >= android.util.Log.WARN) System.out.println("login retry, log: " + item);
                HostToken.register(context(), "host-device:APA91bHostToken");
            }
            // Cleared on each attempt, so the wait covers only this attempt's callback.
            done[0] = false;
            FbUser.login(context(), email, PASSWORD, (success, error, disabled) -> { done[0] = true; done[1] = success; });
            waitUntil(() -> done[0]);
        }
        assertTrue("login " + email, done[1]);
    }

    protected void navigate(int destinationId, Bundle args) {
        activity.getNavController().navigate(destinationId, args);
        idle();
    }

    /** The app bar's menu (Chats action, channel menus). */
    protected Menu menu() {
        return activity.<Toolbar>findViewById(R.id.toolbar).getMenu();
    }

    /** Opens the chats list from Home's Chats action, as a signed-in user does. */
    protected void openChats() {
        // The Chats item exists only once Home's menu is built, so both are awaited.
        waitUntil(() -> current() instanceof HomeFragment && menu().findItem(R.id.menu_chats) != null);
        // The item uses an action view, so the click goes to that view, as a tap would.
        menu().findItem(R.id.menu_chats).getActionView().performClick();
        waitUntil(() -> current() instanceof ChatsFragment);
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T current() {
        // Unchecked cast: a wrong T fails with ClassCastException in the caller. Null when no
        // fragment is shown.
        return (T) ActivityUtils.currentFragment(activity);
    }

    /** Runs the step with the backend stand-in's replies held back, as a slow server would. */
    protected static void holdingBackend(Runnable step) {
        // While the step runs, this thread holds Backend's LOCK, so backend work that needs it
        // waits and its replies are held back.
        synchronized ((Object) getStatic(Backend.class, "LOCK")) {
            step.run();
        }
    }

    /** Goes back from the current screen at once, with its closing animation; use it while replies are held back. */
    protected static void leaveNow(MainActivity a) {
        a.getNavController().popBackStack();
        // Runs the pop now, instead of leaving it queued on the looper.
        ActivityUtils.currentFragment(a).getParentFragmentManager().executePendingTransactions();
        // Moves the looper clock 2 s, so the closing animation ends.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }

    /** Runs the main looper for a while, so that late replies are handled. */
    protected static void settle() {
        // Wall-clock time, because replies come from other threads: 1.5 s in rounds of idle and a
        // 20 ms sleep.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (stand-in traffic runs on other threads). */
    protected static void waitUntil(BooleanSupplier condition) {
        // 10 s of wall-clock time. The condition is checked after each idle(), so posted work is
        // handled first.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Texts of the visible TextViews under a view. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A hidden view is skipped along with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        // Empty TextViews are left out, so list indexes count only non-empty texts.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    protected static String screen(View root) {
        // Example: texts "A" and "B" give "A | B".
        return String.join(" | ", texts(root));
    }

    /**
     * Static fields only: null is passed as the instance.
     */
    protected static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    protected static <T> T getStatic(Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
