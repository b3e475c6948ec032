package lorvivik.ideappsolutions.com.myaccount;

import static lorvivik.ideappsolutions.com.R.string.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.ui.myaccount.gopremium.GoPremiumFragment;
import lorvivik.ideappsolutions.com.ui.myaccount.gopremium.TipsterBillingDetailFragment;
import lorvivik.ideappsolutions.com.ui.webview.WebViewFragment;
import standin.FirebaseStandIn;

/** G14-G16: go premium / manage premium, billing details and promotion request, downgrade to free. */
public class GoPremiumTest extends AccountScreensTest {

    private void openGoPremium(String email) {
        launchAs(email);
        openMyAccountItem(R.id.dest_my_account_go_premium);
        waitForScreen(GoPremiumFragment.class);
    }

    /**
     * Marta is a free tipster who qualifies, so the header offers the request button.
     */
    private void openBillingFromHeader() {
        openGoPremium("marta@example.com");
        click(R.id.header_layout_button);
        waitForScreen(TipsterBillingDetailFragment.class);
    }

    private String header() {
        return text(R.id.header_layout_text_view);
    }

    private int destination() {
        return activity.getNavController().getCurrentDestination().getId();
    }

    private String arg(String key) {
        // Reads a string argument of the destination now on top of the back stack.
        return activity.getNavController().getCurrentBackStackEntry().getArguments().getString(key);
    }

    private void clickLink(int id) {
        Spanned s = (Spanned) ((TextView) view(id)).getText();
        // Fires the first ClickableSpan. A text without spans throws
        // ArrayIndexOutOfBoundsException.
        s.getSpans(0, s.length(), ClickableSpan.class)[0].onClick(view(id));
        idle();
    }

    private void select(int spinnerId, String item) {
        Spinner spinner = view(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++)
            if (item.equals(String.valueOf(spinner.getItemAtPosition(i)))) spinner.setSelection(i);
        idle();
    }

    /** The billing form's check with that name ends the save. */
    private void expect(String check) {
        // The message resource is resolved by name. A wrong name gives id 0, and getString then
        // throws Resources.NotFoundException.
        int id = context().getResources().getIdentifier("my_account_tipster_billing_detail_fragment_" + check, "string", context().getPackageName());
        assertEquals(str(id), saveMessage());
    }

    @Test
    public void freeTipsterSeesCategoriesExampleAndEligibleHeader() {
        launchAs("marta@example.com");
        // Promo codes are for premium tipsters only.
        assertFalse(myAccountMenu().findItem(R.id.dest_my_account_promos).isVisible());
        openMyAccountItem(R.id.dest_my_account_go_premium);
        waitForScreen(GoPremiumFragment.class);
        // Three premium categories are listed.
        assertEquals(3, ((TableLayout) view(R.id.premium_categories_tablelayout)).getChildCount());
        assertTrue(text(R.id.example_textview).startsWith("Ejemplo: con 105 picks"));
        assertEquals("Cumples los requisitos de la categoría bronce. Ya puedes solicitar ser tipster premium.", header());
        assertTrue(shown(R.id.header_layout_button));
        assertFalse(shown(R.id.premium_footer_layout));
    }

    @Test
    public void freeTipsterWithoutCategoryCannotRequest() throws Exception {
        JSONObject db = getStatic(Class.forName("standin.BackendStore"), "db");
        // Editing the backend data before launch turns Marta into a free tipster who meets no
        // category.
        db.getJSONObject("users").getJSONObject("u_marta").getJSONObject("tipster").put("computed_tipster_premium_type_id", JSONObject.NULL);
        openGoPremium("marta@example.com");
        assertEquals(str(my_account_go_premium_fragment_tipster_free_alert), header());
        // With no category, there is no request button.
        assertFalse(shown(R.id.header_layout_button));
    }

    @Test
    public void premiumTipsterManagesPremiumWithLinks() {
        openGoPremium("ana@example.com");
        // A premium tipster gets the manage footer instead of the example.
        assertEquals("Eres tipster premium de la categoría plata.", header());
        assertTrue(shown(R.id.premium_footer_layout));
        assertFalse(shown(R.id.example_layout));
        clickLink(R.id.premium_footer_paragraph2_textview);
        assertEquals(R.id.dest_blog_post, destination());
        // The footer's blog link passes the post slug as blogPostUrl.
        assertEquals("premium-tipster", arg("blogPostUrl"));
        activity.getNavController().navigateUp();
        waitForScreen(GoPremiumFragment.class);
        clickLink(R.id.premium_footer_paragraph3_textview);
        assertEquals(R.id.dest_chat, destination());
        // The chat link opens the admin's chat.
        assertEquals("u_admin", arg("receiverUid"));
    }

    @Test
    public void freeTipsterRequestsPromotion() {
        openBillingFromHeader();
        assertEquals(str(my_account_tipster_billing_detail_fragment_btn_save_promotion), text(R.id.save_button));
        type(R.id.surname_text, "López Gil");
        type(R.id.nif_text, "12345678Z");
        select(R.id.country_id_spinner, "España");
        // For Spain the province is picked from a spinner, so the free-text province field is
        // hidden.
        assertFalse(shown(R.id.province_text_input_layout));
        select(R.id.province_id_spinner, "Zamora");
        type(R.id.zip_code_text, "49001");
        type(R.id.city_text, "Zamora");
        type(R.id.address_text, "Calle Santa Clara 5");
        type(R.id.iban_text, "ES9121000418450200051332");
        select(R.id.bank_country_id_spinner, "España");
        // With a Spanish bank, the BIC/SWIFT field is hidden.
        assertFalse(shown(R.id.bic_swift_text_input_layout));
        click(R.id.privacy_checkbox);
        click(R.id.save_button);
        // A successful request returns to Go premium, whose header now says the request was made.
        waitForScreen(GoPremiumFragment.class);
        assertEquals(str(my_account_go_premium_fragment_tipster_free_promotion_requested), header());
        // Granting it is the backend's decision: she is still a free tipster.
        assertEquals(false, FirebaseStandIn.read("users/u_marta/tipsterData/isPremium"));
    }

    @Test
    public void premiumTipsterEditsBillingDetails() {
        openGoPremium("ana@example.com");
        click(R.id.tipster_billing_detail_edit_button);
        waitForScreen(TipsterBillingDetailFragment.class);
        // A premium tipster editing details sees no privacy box. The fields come prefilled.
        assertFalse(shown(R.id.privacy_layout));
        assertEquals("Ruiz Prieto", text(R.id.surname_text));
        type(R.id.city_text, "Alcalá de Henares");
        click(R.id.save_button);
        waitForToast(my_account_tipster_billing_detail_fragment_updated_ok);
    }

    @Test
    public void premiumTipsterDowngradesToFree() {
        openGoPremium("ana@example.com");
        click(R.id.downgrade_to_free_button);
        confirm();
        // The footer disappearing shows the screen reloaded Ana as a free tipster.
        waitUntil(() -> shown(R.id.content_layout) && !shown(R.id.premium_footer_layout));
        // After downgrading, Ana again qualifies for plata.
        assertEquals("Cumples los requisitos de la categoría plata. Ya puedes solicitar ser tipster premium.", header());
        assertEquals(false, FirebaseStandIn.read("users/u_ana/tipsterData/isPremium"));
    }

    /** The first loads fail but arrive only after the user went to another screen and came back. */
    @Test
    public void staleLoadsAfterReturningAreDropped() {
        launchAs("marta@example.com");
        myAccountMenu();
        holdingBackend(() -> {
            openMyAccountItem(R.id.dest_my_account_go_premium);
            waitUntil(() -> current() instanceof GoPremiumFragment);
            activity.getNavController().navigate(R.id.dest_faq);
            // Commits the navigation to FAQ now, so the held loads belong to a screen already
            // left.
            current().getParentFragmentManager().executePendingTransactions();
            // Restarting the backend makes the held first loads fail.
            standin.Backend.stop();
            standin.Backend.start();
            leaveNow(activity);
        });
        waitForScreen(GoPremiumFragment.class);
        settle();
        // The stale failures show no error dialog.
        assertNull(dialogMessage());
        // The fresh load fills the table.
        assertEquals(3, ((TableLayout) view(R.id.premium_categories_tablelayout)).getChildCount());
    }

    /** The downgrade fails after the user went back. */
    @Test
    public void downgradeFailsAfterLeaving() {
        openGoPremium("ana@example.com");
        click(R.id.downgrade_to_free_button);
        holdingBackend(() -> {
            confirm();
            leaveNow(activity);
            standin.Backend.stop();
        });
        settle();
        // The late downgrade failure leaves the user on the My Account menu.
        assertEquals(R.id.dest_my_account, destination());
    }

    @Test
    public void billingFormChecksInOrder() {
        openBillingFromHeader();
        type(R.id.name_text, "");
        // Fields are checked in this order, one message per save: name, surname, country, NIF,
        // province, city, zip code, address, IBAN, bank country, BIC/SWIFT, bank name, privacy.
        expect("validation_name");
        type(R.id.name_text, "Marta");
        expect("validation_surname");
        type(R.id.surname_text, "López");
        // The placeholder entry counts as no country.
        select(R.id.country_id_spinner, str(my_account_tipster_billing_detail_fragment_select_country));
        expect("validation_country_id");
        select(R.id.country_id_spinner, "Francia");
        // Outside Spain, the province is free text.
        assertTrue(shown(R.id.province_text_input_layout));
        expect("validation_nif");
        type(R.id.nif_text, "X1234567L");
        expect("validation_province_name");
        select(R.id.country_id_spinner, "España");
        // Back to Spain, the province spinner must be chosen instead.
        expect("validation_province_id");
        select(R.id.province_id_spinner, "Madrid");
        expect("validation_city");
        type(R.id.city_text, "Madrid");
        expect("validation_zip_code");
        type(R.id.zip_code_text, "28001");
        expect("validation_address");
        type(R.id.address_text, "Calle Mayor 2");
        expect("validation_iban");
        type(R.id.iban_text, "FR7630006000011234567890189");
        expect("validation_bank_country_id");
        select(R.id.bank_country_id_spinner, "Francia");
        // A French bank requires BIC/SWIFT and then the bank name.
        expect("validation_bic_swift");
        type(R.id.bic_swift_text, "AGRIFRPP");
        expect("validation_bank_name");
        type(R.id.bank_name_text, "Crédit Agricole");
        expect("msgbox_privacy");
        // The box's link opens the privacy page.
        clickLink(R.id.privacy_checkbox);
        assertEquals(R.id.dest_privacy_policy, destination());
        waitUntil(() -> current() instanceof WebViewFragment && shadowOf(((WebViewFragment) current()).getWebView()).getLastLoadedUrl() != null);
        // The privacy page is loaded from the app site.
        assertTrue(shadowOf(((WebViewFragment) current()).getWebView()).getLastLoadedUrl().startsWith("http://app-site.example:18080/privacy-policy"));
    }
}
