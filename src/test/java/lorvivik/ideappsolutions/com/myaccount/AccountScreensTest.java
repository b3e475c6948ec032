package lorvivik.ideappsolutions.com.myaccount;

import android.app.Dialog;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import lorvivik.ideappsolutions.com.AppTest;
import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.ui.myaccount.MyAccountMenuFragment;

/** Opens My Account items as a user does; taps rows, menus and dialogs of the screens. */
public abstract class AccountScreensTest extends AppTest {

    /**
     * Reselecting the bottom tab opens the My Account menu from any screen. The menu is returned
     * only once its data has loaded.
     */
    protected Menu myAccountMenu() {
        ((BottomNavigationView) activity.findViewById(R.id.nav_bottom)).setSelectedItemId(R.id.dest_my_account);
        waitForScreen(MyAccountMenuFragment.class);
        return ((NavigationView) view(R.id.my_account_nav_view)).getMenu();
    }

    protected void openMyAccountItem(int itemId) {
        // This runs the item as if tapped. idle() then lets the navigation it starts complete.
        myAccountMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** Until a screen of that class shows its loaded content. */
    protected void waitForScreen(Class<?> type) {
        // A type match alone passes while the screen is still loading. Here, loaded means
        // content_layout is shown.
        waitUntil(() -> type.isInstance(current()) && shown(R.id.content_layout));
    }

    protected boolean shown(int id) {
        View root = current() == null ? null : current().getView();
        // findViewById gives null when the current screen has no such id, so this yields false
        // instead of throwing.
        return root != null && root.findViewById(id) != null && root.findViewById(id).isShown();
    }

    /**
     * Looks only inside the current screen's view, not dialogs or the activity's toolbar.
     */
    protected <T extends View> T view(int id) { return current().getView().findViewById(id); }

    protected String text(int id) { return ((TextView) view(id)).getText().toString(); }

    protected void type(int id, String text) { ((TextView) view(id)).setText(text); }

    protected List<String> rows(int listId) { return texts(view(listId)); }

    protected void click(int id) {
        view(id).performClick();
        idle();
    }

    /** The row of the list that shows the text. */
    protected View row(int listId, String text) {
        RecyclerView list = view(listId);
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        // Only rows laid out as children are searched. On null, tapRow fails with a
        // NullPointerException.
        return null;
    }

    protected void tapRow(int listId, String text) {
        row(listId, text).performClick();
        idle();
    }

    protected Dialog childDialog() {
        // Assumes the dialog fragment is the first child fragment of the current screen.
        return ((DialogFragment) current().getChildFragmentManager().getFragments().get(0)).getDialog();
    }

    protected Menu toolbarMenu() { return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu(); }

    protected static String str(int id) { return context().getString(id); }

    protected static Dialog dialog() { return ShadowDialog.getLatestDialog(); }

    protected static void confirm() {
        // button1 is the positive button of a platform AlertDialog.
        dialog().findViewById(android.R.id.button1).performClick();
        idle();
    }

    /** Message of the open dialog (null if none), which is then closed. */
    protected static String dialogMessage() {
        // With nothing open this returns null and presses nothing.
        if (dialog() == null || !dialog().isShowing()) return null;
        // The text is read before confirm(), because confirm() closes the dialog.
        String text = ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
        confirm();
        return text;
    }

    protected String saveMessage() {
        click(R.id.save_button);
        return dialogMessage();
    }

    protected static void waitForToast(int id) {
        waitUntil(() -> str(id).equals(ShadowToast.getTextOfLatestToast()));
    }
}
