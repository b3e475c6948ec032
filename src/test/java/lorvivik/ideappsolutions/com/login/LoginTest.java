/*
 * Drives sign-in, registration with its terms page, password reset and logout end to end under
 * Robolectric, starting from the Home screen. It checks field errors, dialogs, toasts, the
 * signed-in user and the records read back through FirebaseStandIn. The small helpers find views
 * in the fragment that current() returns, type into TextInputLayouts, click and then idle, and
 * find the latest dialog that is still showing. Each test first launches through the inherited
 * launch or launchAs, so that current() has a screen to return. A successful sign-in is judged by
 * three facts together: Home is shown with user data loaded, the auth user has the expected uid,
 * and the login/register prompt is hidden.
 */
package lorvivik.ideappsolutions.com.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import lorvivik.ideappsolutions.com.AppTest;
import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.ui.HomeFragment;
import lorvivik.ideappsolutions.com.ui.MainActivity;
import lorvivik.ideappsolutions.com.ui.login.LoginFragment;
import lorvivik.ideappsolutions.com.ui.login.RegisterFragment;
import lorvivik.ideappsolutions.com.ui.myaccount.MyAccountMenuFragment;
import standin.FirebaseStandIn;

/** Sign-in (B1), registration and terms (B2, B3), password reset (B4) and log-out (B5), reached from Home. */
public class LoginTest extends AppTest {

    /**
     * The id is resolved in the view of whichever fragment current() returns at call time, so the
     * same id can resolve to a different widget after navigation.
     */
    private View v(int id) {
        return current().getView().findViewById(id);
    }

    /**
     * Only sets the text and runs no idle; any validation shows up after the caller's next click.
     */
    private void type(int layout, String text) {
        ((TextInputLayout) v(layout)).getEditText().setText(text);
    }

    /**
     * Returns null when no error is set, which lets tests assertNull on a field that passed
     * validation.
     */
    private String error(int layout) {
        CharSequence e = ((TextInputLayout) v(layout)).getError();
        return e == null ? null : e.toString();
    }

    private static String str(int id) {
        return context().getString(id);
    }

    /**
     * idle runs after the synchronous click so that queued work has run before the caller inspects
     * the screen.
     */
    private void click(int id) {
        v(id).performClick();
        idle();
    }

    /**
     * A dismissed dialog counts as none, so tests can assert that nothing is open or wait for a
     * fresh dialog.
     */
    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /**
     * The message is read through android.R.id.message, so the dialog must use the standard
     * AlertDialog message view.
     */
    private static String dialogMessage() {
        waitUntil(() -> dialog() != null);
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The cast requires a framework android.app.AlertDialog.
     */
    private static void pressOk(Dialog d) {
        ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The destination is checked right after the click's idle, with no waiting.
     */
    private void openFromHome(int button, Class<?> screen) {
        launch();
        waitUntil(() -> current() instanceof HomeFragment);
        click(button);
        assertTrue(screen.isInstance(current()));
    }

    private void login(String email, String password) {
        type(R.id.email_text_layout, email);
        type(R.id.password_text_layout, password);
        click(R.id.login_button);
    }

    /**
     * Waiting on both conditions keeps the uid check from running while Home is shown but the user
     * data is still null.
     */
    private void assertHomeSignedInAs(String uid) {
        waitUntil(() -> current() instanceof HomeFragment && MainActivity.getUserData() != null);
        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertFalse(current().getView().findViewById(R.id.login_register_layout).isShown());
    }

    private static boolean disabled(String uid) {
        return FirebaseStandIn.account(uid).optBoolean("disabled");
    }

    @Test
    public void loginFieldErrorsAndWrongCredentials() {
        openFromHome(R.id.login_button, LoginFragment.class);
        login("", "");
        assertEquals(str(R.string.general_validation_required_field), error(R.id.email_text_layout));
        login("luis@example", "");
        assertEquals(str(R.string.login_fragment_validation_email), error(R.id.email_text_layout));
        login("luis@example.com", "");
        assertNull(error(R.id.email_text_layout));
        assertEquals(str(R.string.general_validation_required_field), error(R.id.password_text_layout));
        // Failed field validation must not open any dialog.
        assertNull(dialog());
        login("luis@example.com", "wrong-password");
        assertEquals(str(R.string.login_fragment_invalid_user_or_password), dialogMessage());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(current() instanceof LoginFragment);
        // Dismissing is needed because dialog() ignores hidden dialogs, so the next dialogMessage
        // waits for a new one instead of reading this one.
        dialog().dismiss();
        // With a null active network the correct password must give the no-connection message and
        // leave no user signed in.
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        login("luis@example.com", PASSWORD);
        assertEquals(str(R.string.main_activity_no_internet_connection), dialogMessage());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void loginReturnsHomeSignedIn() {
        openFromHome(R.id.login_button, LoginFragment.class);
        login("luis@example.com", PASSWORD);
        assertHomeSignedInAs("u_luis");
        // After sign-in the device token is stored under the user's deviceConfig.
        assertEquals("host-device:APA91bHostToken", FirebaseStandIn.read("users/u_luis/deviceConfig/deviceToken"));
    }

    @Test
    public void disabledAccountIsEnabledOnlyForTheRightPassword() {
        openFromHome(R.id.login_button, LoginFragment.class);
        login("carlos@example.com", "wrong-password");
        assertEquals(str(R.string.login_fragment_invalid_user_or_password), dialogMessage());
        // The disabled flag is polled because it may be written after the error dialog is already
        // shown.
        waitUntil(() -> disabled("u_carlos"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        dialog().dismiss();
        login("carlos@example.com", PASSWORD);
        assertHomeSignedInAs("u_carlos");
        // The correct password both signs in and clears the disabled flag.
        assertFalse(disabled("u_carlos"));
    }

    @Test
    public void registerValidatesThenCreatesAccountAndSignsIn() {
        openFromHome(R.id.register_button, RegisterFragment.class);
        // An empty form stops at the name, the first field checked.
        click(R.id.register_button);
        assertEquals(str(R.string.general_validation_required_field), error(R.id.name_text_layout));
        type(R.id.name_text_layout, "Nuria Vidal");
        type(R.id.email_text_layout, "nuria@");
        click(R.id.register_button);
        assertNull(error(R.id.name_text_layout));
        // "nuria@" clears the name error but fails the e-mail format.
        assertEquals(str(R.string.register_fragment_validation_email), error(R.id.email_text_layout));
        type(R.id.email_text_layout, "ana@example.com");
        click(R.id.register_button);
        assertEquals(str(R.string.general_validation_required_field), error(R.id.password_text_layout));
        // Five characters fail the length rule, while the six in "nuria1" pass it and move the
        // check on to the terms.
        type(R.id.password_text_layout, "12345");
        click(R.id.register_button);
        assertEquals(str(R.string.register_fragment_validation_password_length), error(R.id.password_text_layout));
        type(R.id.password_text_layout, "nuria1");
        click(R.id.register_button);
        assertEquals(str(R.string.register_fragment_terms_conditions_agree), dialogMessage());
        dialog().dismiss();

        // B3: the terms page, OK ticks the box.
        click(R.id.agreement_link);
        waitUntil(() -> dialog() != null);
        Dialog terms = dialog();
        // The terms dialog's WebView must have loaded this exact URL.
        assertEquals("http://app-site.example:18080/m/terms", shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl());
        pressOk(terms);
        assertTrue(((CheckBox) v(R.id.agreement_check)).isChecked());

        // An e-mail already registered: the backend refuses it.
        click(R.id.register_button);
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(str(R.string.register_fragment_register_error), ShadowToast.getTextOfLatestToast());
        // After the refusal the register button is enabled again so the user can retry.
        assertTrue(v(R.id.register_button).isEnabled());

        type(R.id.email_text_layout, "nuria@example.com");
        ((CheckBox) v(R.id.tipster_check)).setChecked(true);
        click(R.id.register_button);
        // The new account's uid is polled because it appears only once the backend has created it.
        waitUntil(() -> FirebaseStandIn.uidForEmail("nuria@example.com") != null);
        String uid = FirebaseStandIn.uidForEmail("nuria@example.com");
        assertHomeSignedInAs(uid);
        Map<?, ?> userData = (Map<?, ?>) FirebaseStandIn.read("users/" + uid + "/userData");
        assertEquals("Nuria Vidal", userData.get("name"));
        // The ticked tipster box is stored as the boolean isTipster in userData.
        assertEquals(true, userData.get("isTipster"));
    }

    @Test
    public void resetPasswordValidatesAndSends() {
        openFromHome(R.id.login_button, LoginFragment.class);
        // Each row pairs an input with the expected toast; null means the dialog stays open with a
        // field error, chosen by whether the input is empty.
        String[][] cases = {{"", null}, {"luis@", null}, {"nadie@example.com", str(R.string.reset_password_dialog_email_sent_error)},
                {"luis@example.com", String.format(str(R.string.reset_password_dialog_email_sent_ok), "luis@example.com")}};
        for (String[] c : cases) {
            // The dialog is reopened only when the previous case closed it, because failed
            // validation leaves it showing and it is reused.
            if (dialog() == null) click(R.id.reset_password_button);
            Dialog d = dialog();
            TextInputLayout layout = d.findViewById(R.id.reset_password_email_text_layout);
            layout.getEditText().setText(c[0]);
            pressOk(d);
            if (c[1] == null) {
                assertTrue(d.isShowing());
                assertEquals(str(c[0].isEmpty() ? R.string.general_validation_required_field : R.string.reset_password_dialog_validation_email),
                        layout.getError().toString());
            } else {
                assertFalse(d.isShowing());
                assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            }
        }

        // the reply arrives after the user left the login screen: the result is still told
        click(R.id.reset_password_button);
        ((TextInputLayout) dialog().findViewById(R.id.reset_password_email_text_layout)).getEditText().setText("luis@example.com");
        ((android.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast count is taken before leaving the screen, so exactly one more toast proves the
        // late reply was still reported.
        int toasts = ShadowToast.shownToastCount();
        LoginFragment login = current();
        // popBackStack plus executePendingTransactions removes the login fragment before idle lets
        // the reply be handled.
        activity.getNavController().popBackStack();
        login.getParentFragmentManager().executePendingTransactions();
        idle();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(String.format(str(R.string.reset_password_dialog_email_sent_ok), "luis@example.com"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutFromMyAccount() {
        launchAs("luis@example.com");
        activity.findViewById(R.id.dest_my_account).performClick();
        waitUntil(() -> current() instanceof MyAccountMenuFragment && v(R.id.content_layout).getVisibility() == View.VISIBLE);
        ((NavigationView) v(R.id.my_account_nav_view)).getMenu().performIdentifierAction(R.id.dest_logout, 0);
        waitUntil(() -> FirebaseAuth.getInstance().getCurrentUser() == null && ShadowToast.getLatestToast() != null);
        assertEquals(str(R.string.main_activity_session_closed), ShadowToast.getTextOfLatestToast());
        waitUntil(() -> current() instanceof HomeFragment && v(R.id.login_register_layout).isShown());
        // The device token is removed on logout while deviceType is kept.
        assertNull(FirebaseStandIn.read("users/u_luis/deviceConfig/deviceToken"));
        assertNotNull(FirebaseStandIn.read("users/u_luis/deviceConfig/deviceType"));
    }
}
