/*
 * Robolectric tests drive the account's promo screens from list to form and back, and each test
 * starts with openPromos and then uses helpers inherited from AccountScreensTest. The create and
 * edit tests fill the form, save, wait for the success toast and navigate up, then check the list
 * rows. Validation is checked one field at a time through the text saveMessage reports. Other
 * tests cover deleting through the toolbar menu, a promo whose data arrives after leaving its
 * screen, and recreating the activity while the channel picker is open.
 */
package lorvivik.ideappsolutions.com.myaccount;

import static lorvivik.ideappsolutions.com.R.string.*;
import static org.junit.Assert.*;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.List;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.ui.myaccount.promos.PromoFragment;
import lorvivik.ideappsolutions.com.ui.myaccount.promos.PromosFragment;

/** G17-G19: promo codes of a premium tipster: list, create/edit with its channels, delete. */
public class PromosTest extends AccountScreensTest {

    /**
     * Signs in as the fixture account and opens the promos entry of My account, so every later
     * helper can assume PromosFragment is the current screen.
     */
    private void openPromos() {
        launchAs("ana@example.com");
        openMyAccountItem(R.id.dest_my_account_promos);
        waitForScreen(PromosFragment.class);
    }

    /**
     * Taps the list row whose text matches code, then waits for the form so that later field reads
     * hit PromoFragment and not the outgoing list.
     */
    private void openPromo(String code) {
        tapRow(R.id.promos_recycler_view, code);
        waitForScreen(PromoFragment.class);
    }

    private void newPromo() {
        click(R.id.new_promo_button);
        waitForScreen(PromoFragment.class);
    }

    /**
     * The toast is awaited before navigating up, so the list that follows is read only after the
     * save has answered.
     */
    private void saveAndGoBack() {
        click(R.id.save_button);
        waitForToast(my_account_promo_fragment_save_ok);
        activity.getNavController().navigateUp();
        waitForScreen(PromosFragment.class);
    }

    /** The "+" of the channels, then the first channel the dialog offers. */
    private void addChannel() {
        click(R.id.new_channel_button);
        RecyclerView offered = childDialog().findViewById(R.id.channels_recycler_view);
        // A RecyclerView that has had no measure and layout pass has no child rows, so the offered
        // list is laid out in a 1000 by 1000 box before getChildAt(0) is clicked.
        offered.measure(0, 0);
        offered.layout(0, 0, 1000, 1000);
        offered.getChildAt(0).performClick();
        idle();
    }

    /**
     * Asserts that the form's current save message equals the given string resource, showing which
     * check fires next.
     */
    private void expect(int message) {
        assertEquals(str(message), saveMessage());
    }

    @Test
    public void listsMyPromos() {
        openPromos();
        assertFalse(shown(R.id.no_promos_text));
        // Both fixture promos appear, with the percent shown to two decimals (10 becomes "10.00%")
        // and active and public state shown as separate row texts.
        assertTrue(rows(R.id.promos_recycler_view).containsAll(List.of("VERANO10", "10.00%", "Activa", "Pública", "BIENVENIDA", "25.00%", "Inactiva", "Privada")));
    }

    @Test
    public void createsPromoWithExpiryLimitAndChannel() {
        openPromos();
        newPromo();
        type(R.id.code_text, "OTONO20");
        click(R.id.expiration_date_switch);
        click(R.id.expiration_date_overlay_layout);
        ((DatePickerDialog) dialog()).updateDate(2030, 9, 31);
        confirm();
        ((TimePickerDialog) dialog()).updateTime(23, 30);
        confirm();
        assertTrue(text(R.id.expiration_date_text).contains("23:30"));
        click(R.id.max_uses_switch);
        type(R.id.max_uses_text, "50");
        type(R.id.discount_percent_text, "20");
        click(R.id.is_active_checkbox);
        addChannel();
        assertTrue(rows(R.id.channels_recycler_view).contains("Ana VIP"));
        click(R.id.save_button);
        waitForToast(my_account_promo_fragment_save_ok);
        // After the first save the delete item exists in the toolbar menu, so the form now treats
        // the promo as stored.
        assertNotNull(toolbarMenu().findItem(R.id.menu_delete_promo));
        activity.getNavController().navigateUp();
        waitForScreen(PromosFragment.class);
        // A discount typed as "20" is listed as "20.00%".
        assertTrue(rows(R.id.promos_recycler_view).containsAll(List.of("OTONO20", "20.00%")));
    }

    @Test
    public void editsPromo() {
        openPromos();
        openPromo("VERANO10");
        // An existing promo opens with its stored max uses and its channel already filled in.
        assertEquals("100", text(R.id.max_uses_text));
        assertTrue(rows(R.id.channels_recycler_view).contains("Ana VIP"));
        type(R.id.discount_percent_text, "15");
        saveAndGoBack();
        assertTrue(rows(R.id.promos_recycler_view).contains("15.00%"));
    }

    /** The promo arrives after the user went back from it. */
    @Test
    public void promoArrivingAfterLeavingIsDropped() {
        openPromos();
        // The backend's answer is held while the row is tapped and the form is left at once, so
        // the promo data can arrive only after leaving.
        holdingBackend(() -> {
            row(R.id.promos_recycler_view, "VERANO10").performClick();
            waitUntil(() -> current() instanceof PromoFragment);
            leaveNow(activity);
        });
        waitForScreen(PromosFragment.class);
        settle();
        // Once the held answer has been delivered and settled, the list must still be the current
        // screen.
        assertTrue(current() instanceof PromosFragment);
    }

    /** The channel picker is recreated with the activity (rotation). */
    @Test
    public void channelPickerSurvivesRecreation() {
        openPromos();
        newPromo();
        click(R.id.new_channel_button);
        // Recreating with the channel dialog open must bring back PromoFragment. The activity
        // field is reassigned because later helpers read it.
        activity = controller.recreate().get();
        waitForScreen(PromoFragment.class);
    }

    @Test
    public void deletesPromo() {
        openPromos();
        openPromo("BIENVENIDA");
        toolbarMenu().performIdentifierAction(R.id.menu_delete_promo, 0);
        // idle lets the confirmation dialog appear before confirm accepts it, and a second dialog
        // then reports success.
        idle();
        confirm();
        waitUntil(() -> dialog().isShowing());
        assertEquals(str(my_account_promo_fragment_delete_dialog_success), dialogMessage());
        waitForScreen(PromosFragment.class);
        assertFalse(rows(R.id.promos_recycler_view).contains("BIENVENIDA"));
    }

    @Test
    public void promoFormChecks() {
        openPromos();
        newPromo();
        // An empty form fails first on the code. Each step below satisfies one check so that the
        // next one in order shows: expiry, max uses, uses per user, discount, and finally
        // channels.
        expect(my_account_promo_fragment_validation_code_required);
        type(R.id.code_text, "NAVIDAD");
        click(R.id.expiration_date_switch);
        expect(my_account_promo_fragment_validation_expiration_date_required);
        // Switching expiry off again removes its date requirement, so the next check can surface.
        click(R.id.expiration_date_switch);
        click(R.id.max_uses_switch);
        expect(my_account_promo_fragment_validation_max_uses_required);
        type(R.id.max_uses_text, "0");
        // Zero is rejected separately from an empty field.
        expect(my_account_promo_fragment_validation_max_uses_gt_0);
        type(R.id.max_uses_text, "10");
        click(R.id.max_uses_per_user_switch);
        expect(my_account_promo_fragment_validation_max_uses_per_user_required);
        type(R.id.max_uses_per_user_text, "0");
        expect(my_account_promo_fragment_validation_max_uses_per_user_gt_0);
        type(R.id.max_uses_per_user_text, "1");
        expect(my_account_promo_fragment_validation_discount_percent_required);
        type(R.id.discount_percent_text, "0");
        expect(my_account_promo_fragment_validation_discount_percent_gt_0);
        type(R.id.discount_percent_text, "5");
        expect(my_account_promo_fragment_validation_channels_min);
        // Only paid channels are offered: with the one she has added, none is left.
        addChannel();
        click(R.id.new_channel_button);
        // With no eligible channel left, the picker shows a message instead of a list.
        assertEquals(str(my_account_promo_all_channels_selected), dialogMessage());
        ((RecyclerView) view(R.id.channels_recycler_view)).getChildAt(0).findViewById(R.id.menu_button).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_remove_channel, 0);
        idle();
        expect(my_account_promo_fragment_validation_channels_min);
    }
}
