package lorvivik.ideappsolutions.com.myaccount;

import static lorvivik.ideappsolutions.com.R.string.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.ui.myaccount.channels.ChannelFragment;
import lorvivik.ideappsolutions.com.ui.myaccount.channels.ChannelsFragment;
import standin.FirebaseStandIn;

/** G10-G13: my channels, create/edit with image and prices, delete a free channel. */
public class ChannelsAdminTest extends AccountScreensTest {

    private void openChannels(String email) {
        launchAs(email);
        openMyAccountItem(R.id.dest_my_account_channels);
        waitForScreen(ChannelsFragment.class);
    }

    private void openChannel(String name) {
        tapRow(R.id.channels_recycler_view, name);
        waitForScreen(ChannelFragment.class);
    }

    private void backToList() {
        activity.getNavController().navigateUp();
        waitForScreen(ChannelsFragment.class);
    }

    private void newChannel() {
        click(R.id.new_channel_button);
        waitForScreen(ChannelFragment.class);
    }

    /** Fills the price dialog (plan as the spinner lists it: 0 one-off ... 5 pick pack); the message it shows, if any. */
    private static String addPrice(Dialog dialog, int plan, String quantity, String price) {
        ((Spinner) dialog.findViewById(R.id.plan_spinner)).setSelection(plan);
        // idle() lets the spinner's listener run before the fields are typed. The plan may rewrite
        // quantity, as plan 0 forces "1".
        idle();
        // null leaves quantity as the plan set it.
        if (quantity != null) ((TextView) dialog.findViewById(R.id.quantity_text)).setText(quantity);
        ((TextView) dialog.findViewById(R.id.price_text)).setText(price);
        dialog.findViewById(R.id.ok_button).performClick();
        idle();
        // null means the price was accepted and no message dialog appeared.
        return dialogMessage();
    }

    private int prices() {
        // Counts the rows laid out, not adapter items.
        return ((RecyclerView) view(R.id.prices_recycler_view)).getChildCount();
    }

    @Test
    public void listsMyChannels() {
        openChannels("ana@example.com");
        // Each channel contributes its name and then its description, in list order.
        assertEquals(List.of("Ana · Picks gratis", "Un pick gratis cada día.", "Ana VIP", "Todos mis picks de fútbol europeo."), rows(R.id.channels_recycler_view));
    }

    @Test
    public void createsPaidChannelWithImageAndPrice() throws Exception {
        openChannels("ana@example.com");
        newChannel();
        type(R.id.name_text, "Ana Tenis");
        type(R.id.description_text, "Picks de tenis");
        click(R.id.is_premium_checkbox);
        click(R.id.new_price_button);
        // Plan 3, quantity 1, price 9.5 passes every check, so no message is shown.
        assertNull(addPrice(childDialog(), 3, "1", "9.5"));
        assertEquals(1, prices());
        click(R.id.image_layout);
        File png = File.createTempFile("canal", ".png");
        png.deleteOnExit();
        // A temp copy is handed to the screen, so the file under stubs is never touched by the
        // upload.
        Files.copy(new File("stubs/data/files/avatar.png").toPath(), png.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The image picker is answered directly with a file URI, as if the user had chosen one.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        idle();
        assertTrue(shown(R.id.image));
        click(R.id.save_button);
        waitForToast(my_account_channel_fragment_save_ok);
        // The new channel is stored as ch_4 and marked paid because the premium box was checked.
        assertEquals(false, FirebaseStandIn.read("usersChannels/ch_4/isFree"));
        assertTrue(String.valueOf(FirebaseStandIn.read("usersChannels/ch_4/image")).contains("channel-4"));
        // Reopened: paid is fixed, the price is kept.
        backToList();
        openChannel("Ana Tenis");
        assertTrue(((CheckBox) view(R.id.is_premium_checkbox)).isChecked());
        assertFalse(view(R.id.is_premium_checkbox).isEnabled());
        assertEquals(1, prices());
    }

    /** A channel arrives after the user went back from it. */
    @Test
    public void channelArrivingAfterLeavingIsDropped() {
        openChannels("ana@example.com");
        // Clicking and leaving happen inside holdingBackend. The channel's data thus arrives after
        // the screen is gone.
        holdingBackend(() -> {
            row(R.id.channels_recycler_view, "Ana VIP").performClick();
            waitUntil(() -> current() instanceof ChannelFragment);
            leaveNow(activity);
        });
        waitForScreen(ChannelsFragment.class);
        // There is no assertion: the test passes as long as settling throws nothing.
        settle();
    }

    /** The list fails to load after the user went back. */
    @Test
    public void channelsFailingAfterLeavingAreDropped() {
        launchAs("ana@example.com");
        myAccountMenu();
        holdingBackend(() -> {
            openMyAccountItem(R.id.dest_my_account_channels);
            waitUntil(() -> current() instanceof ChannelsFragment);
            leaveNow(activity);
            // Stopping the backend makes the held list load fail.
            standin.Backend.stop();
        });
        settle();
        // The late failure must not move the user off the My Account menu.
        assertEquals(R.id.dest_my_account, activity.getNavController().getCurrentDestination().getId());
    }

    @Test
    public void removesPriceFromRowMenu() {
        openChannels("ana@example.com");
        openChannel("Ana VIP");
        // Ana VIP starts with 3 prices.
        assertEquals(3, prices());
        ((RecyclerView) view(R.id.prices_recycler_view)).getChildAt(0).findViewById(R.id.menu_button).performClick();
        // The delete action lives in the popup opened by the row's menu button.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_delete_price, 0);
        idle();
        assertEquals(2, prices());
        // The removal persists only through save. The reopened channel confirms 2 remain.
        click(R.id.save_button);
        waitForToast(my_account_channel_fragment_save_ok);
        backToList();
        openChannel("Ana VIP");
        assertEquals(2, prices());
    }

    @Test
    public void deletesFreeChannelOnly() {
        openChannels("ana@example.com");
        openChannel("Ana VIP");
        // A paid channel offers no delete item.
        assertNull(toolbarMenu().findItem(R.id.menu_delete_channel));
        backToList();
        openChannel("Ana · Picks gratis");
        toolbarMenu().performIdentifierAction(R.id.menu_delete_channel, 0);
        idle();
        // This accepts the delete question. A second dialog then reports the result.
        confirm();
        waitUntil(() -> dialog().isShowing());
        assertEquals(str(my_account_channel_fragment_delete_dialog_success), dialogMessage());
        waitForScreen(ChannelsFragment.class);
        // The whole channel node is gone after deletion.
        assertNull(FirebaseStandIn.read("usersChannels/ch_ana_free"));
        assertFalse(rows(R.id.channels_recycler_view).contains("Ana · Picks gratis"));
    }

    @Test
    public void freeTipsterChannelFormChecks() {
        openChannels("marta@example.com");
        newChannel();
        // Marta cannot create paid channels, so the premium box is hidden.
        assertFalse(shown(R.id.is_premium_checkbox));
        // Name is checked before description. Each failing save shows one message and stops.
        assertEquals(str(my_account_channel_fragment_validation_name), saveMessage());
        type(R.id.name_text, "Marta Tenis");
        assertEquals(str(my_account_channel_fragment_validation_description), saveMessage());
        type(R.id.description_text, "Tenis ATP");
        click(R.id.save_button);
        waitForToast(my_account_channel_fragment_save_ok);
        // Without the premium box, the channel is saved as free.
        assertEquals(true, FirebaseStandIn.read("usersChannels/ch_4/isFree"));
    }

    @Test
    public void priceDialogChecks() {
        openChannels("ana@example.com");
        newChannel();
        click(R.id.is_premium_checkbox);
        click(R.id.new_price_button);
        Dialog d = childDialog();
        // Plan 5 needs picks chosen, and that check comes before quantity.
        assertEquals(str(my_account_new_price_dialog_validation_picks_required), addPrice(d, 5, "", "20"));
        // Check order is quantity required, quantity above 0, price required, price above 0.
        assertEquals(str(my_account_new_price_dialog_validation_quantity_required), addPrice(d, 3, "", "20"));
        assertEquals(str(my_account_new_price_dialog_validation_quantity_gt_0), addPrice(d, 3, "0", "20"));
        assertEquals(str(my_account_new_price_dialog_validation_price_required), addPrice(d, 3, "2", ""));
        assertEquals(str(my_account_new_price_dialog_validation_price_gt_0), addPrice(d, 3, "2", "0"));
        // A one-off payment has quantity 1, locked.
        ((Spinner) d.findViewById(R.id.plan_spinner)).setSelection(0);
        idle();
        assertEquals("1", ((TextView) d.findViewById(R.id.quantity_text)).getText().toString());
        assertFalse(d.findViewById(R.id.quantity_text).isEnabled());
        // null keeps the locked quantity of 1.
        assertNull(addPrice(d, 0, null, "30"));
        assertEquals(1, prices());
    }
}
