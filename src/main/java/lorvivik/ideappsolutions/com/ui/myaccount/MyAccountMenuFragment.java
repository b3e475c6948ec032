/*
 * Builds the account menu screen: a NavigationView wired to the activity's NavController, whose
 * header and item visibility follow the signed-in user's account data. With a Firebase user, a
 * spinner shows while UserApi loads that data; on success it is stored, handed to
 * GoPremiumFragment through a static field and applied by actualizarMenu, and on failure an error
 * box sends the user back up. Without a user, actualizarMenu runs at once with null data, hiding
 * account items and showing login. A support string with inline anchor tags is split by getLinks
 * into plain text and positions, and formatLinks turns those ranges into clickable spans.
 */
package lorvivik.ideappsolutions.com.ui.myaccount;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.navigation.NavController;
import androidx.navigation.ui.NavigationUI;

import com.bumptech.glide.Glide;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.HashMap;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.api.UserApi;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.infrastructure.MsgBox;
import lorvivik.ideappsolutions.com.models.UserData;
import lorvivik.ideappsolutions.com.ui.HomeTabFragment;
import lorvivik.ideappsolutions.com.ui.myaccount.gopremium.GoPremiumFragment;

public class MyAccountMenuFragment extends HomeTabFragment {

    private NavController navController;
    private NavigationView navigationView;
    private View progressBar, contentLayout;
    /**
     * Null while signed out or after a failed load; actualizarMenu and the public-profile click
     * listener both branch on it.
     */
    private UserData userData;
    private Menu menu;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_account_menu, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept so the callback below can check this view's lifecycle by name.
        LifecycleOwner viewLifecycleOwner = getViewLifecycleOwner();

        navController = getMainActivity().getNavController();
        navigationView = view.findViewById(R.id.my_account_nav_view);
        // Menu items then navigate to the destination with the same id unless an item's own click
        // listener consumes the click.
        NavigationUI.setupWithNavController(navigationView, navController);

        progressBar = view.findViewById(R.id.progress_bar);
        contentLayout = view.findViewById(R.id.content_layout);
        menu = navigationView.getMenu();

        FirebaseUser fUser = FirebaseAuth.getInstance().getCurrentUser();
        if (fUser != null) {
            progressBar.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);

            // The view's lifecycle owner is captured before the request rather than read inside
            // the callback.
            UserApi.getMyAccountData(false, false, (taskSucceeded, result) -> {
                // The request can finish after the view has gone away, so views are touched
                // only while the view's lifecycle is at least CREATED.
                if (viewLifecycleOwner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                    progressBar.setVisibility(View.GONE);
                    if (taskSucceeded) {
                        userData = result;
                        //Se comparte con GoPremiumFragment mediante un campo estático
                        GoPremiumFragment.initUserData = result;
                        // Attached only after a successful load, so the public-profile item acts
                        // only once userData is known.
                        menu.findItem(R.id.dest_public_profile_aux).setOnMenuItemClickListener(onPublicProfileMenuItemClicked);
                        actualizarMenu();
                        contentLayout.setVisibility(View.VISIBLE);
                    } else {
                        userData = null;
                        errorAlCargar();
                    }
                }
            });


        } else {
            userData = null;
            actualizarMenu();
        }

        TextView supportTextView = view.findViewById(R.id.support_text);
        // Signed-out users get a different support text, which may lack the support link that
        // formatLinks treats as optional.
        formatLinks(supportTextView, getString(fUser != null
                ? R.string.my_account_menu_fragment_support : R.string.my_account_menu_fragment_support_no_user));

    }

    /**
     * Reads userData and applies it to the drawer header and to each menu item's visibility;
     * callers must set userData first.
     */
    private void actualizarMenu() {
        View navHeaderView = navigationView.getHeaderView(0);

        if (userData != null) {
            ImageView bannerImage = navHeaderView.findViewById(R.id.my_account_banner_image);
            // An empty banner URL clears the image, so a previous banner does not stay visible.
            if (!TextUtils.isEmpty(userData.bannerImage))
                Glide.with(this).load(userData.bannerImage).centerCrop().into(bannerImage);
            else
                bannerImage.setImageBitmap(null);

            ImageView userImage = navHeaderView.findViewById(R.id.my_account_user_image);
            if (!TextUtils.isEmpty(userData.image))
                Glide.with(this).load(userData.image).circleCrop().into(userImage);
            else
                Glide.with(this).load(R.drawable.ic_default_picture).circleCrop().into(userImage);

            TextView userName = navHeaderView.findViewById(R.id.my_account_user_name);
            userName.setText(userData.name);

            // The type badge needs all three: tipster, premium, and a non-null type id.
            boolean isPremiumTypeImageVisible = userData.isTipster && userData.isPremium && userData.tipsterPremiumTypeId != null;
            ImageView premiumTypeImage = navHeaderView.findViewById(R.id.my_account_tipster_premium_type_image);
            premiumTypeImage.setVisibility(isPremiumTypeImageVisible ? View.VISIBLE : View.GONE);
            if (isPremiumTypeImageVisible)
                Glide.with(this).load(userData.tipsterPremiumTypeImage).into(premiumTypeImage);

            navHeaderView.setVisibility(View.VISIBLE);
        } else {
            navHeaderView.setVisibility(View.GONE);
        }

        // Signed out means userData is null, so every tipster or premium flag below is guarded by
        // isLoggedIn or isTipster before userData is dereferenced.
        boolean isLoggedIn = userData != null;
        boolean isTipster = isLoggedIn && userData.isTipster;

        menu.findItem(R.id.dest_public_profile_aux).setVisible(isTipster);
        menu.findItem(R.id.dest_my_picks).setVisible(isTipster);
        menu.findItem(R.id.dest_notification_settings).setVisible(isLoggedIn);
        menu.findItem(R.id.dest_my_profile).setVisible(isLoggedIn);
        menu.findItem(R.id.dest_my_account_channels).setVisible(isTipster);
        menu.findItem(R.id.dest_my_account_subscriptions).setVisible(isLoggedIn);
        menu.findItem(R.id.dest_invoices).setVisible(isLoggedIn);
        menu.findItem(R.id.dest_settings).setVisible(isLoggedIn);
        menu.findItem(R.id.dest_login).setVisible(!isLoggedIn);
        menu.findItem(R.id.dest_my_account_promos).setVisible(isTipster && userData.isPremium);

        // Offered only to active tipsters whose type is not MASTER; for tipsters already premium
        // the same item is relabelled to manage premium.
        boolean enableGoPremium = isTipster && userData.isActive && userData.tipsterTypeId != UserData.TipsterType.MASTER;
        MenuItem goPremiumItem = menu.findItem(R.id.dest_my_account_go_premium);
        goPremiumItem.setVisible(enableGoPremium);
        goPremiumItem.setTitle(getString(isTipster && userData.isPremium ? R.string.dest_my_account_manage_premium : R.string.dest_my_account_go_premium));

        MenuItem logoutItem = menu.findItem(R.id.dest_logout);
        logoutItem.setVisible(isLoggedIn);
        // The listener is set again on every refresh; it replaces the previous one, so repeated
        // calls do not stack handlers.
        logoutItem.setOnMenuItemClickListener(menuItem -> getMainActivity().logoutItemClicked());
    }

    /**
     * Returning true marks the click handled, so the auxiliary item's own id is not used for
     * navigation; the choice between the profile and the dialog is made here instead.
     */
    private MenuItem.OnMenuItemClickListener onPublicProfileMenuItemClicked = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (userData != null) {
                if (userData.hasPublicProfile) {
                    navController.navigate(R.id.dest_public_profile);
                } else {
                    new AlertDialog.Builder(getMainActivity())
                            .setTitle(R.string.dest_my_public_profile)
                            .setMessage(R.string.my_account_menu_fragment_no_public_profile)
                            .setNegativeButton(R.string.general_close, null)
                            .setPositiveButton(R.string.dest_my_picks, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    navController.navigate(R.id.dest_my_picks);
                                }
                            }).show();
                }
            }
            return true;
        }
    };

    /**
     * Expects str to contain anchors whose hrefs are "support" and "faq"; the support span is
     * added only when a support link was found.
     */
    private void formatLinks(TextView textView, String str) {
        GetLinkResult res = getLinks(str);
        ClickableSpan supportSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // When the activity has no admin data, the click does nothing.
                UserData admin = getMainActivity().getAdminUserData();
                if (admin != null)
                    App.abrirChat(navController, admin.name, admin.image, admin.uid);
            }
        };
        ClickableSpan faqSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                navController.navigate(R.id.dest_faq);
            }
        };
        Link supportLink = res.links.get("support");
        Link faqLink = res.links.get("faq");

        SpannableString spannableString = new SpannableString(res.text);
        if (supportLink != null)
            spannableString.setSpan(supportSpan, supportLink.start, supportLink.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(faqSpan, faqLink.start, faqLink.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(spannableString);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Repeatedly finds the next anchor from posSearch, cuts out its tags and keeps the inner text,
     * recording that text's start and end in the stripped string. Example: "Write <a
     * href=\"faq\">FAQ</a> now" gives posBegin 6, href from 15 to 18, text from 20 to 23, closing
     * tag ending at 27, so text becomes "Write FAQ now" with the link spanning 6 to 9 and the next
     * search starting at 9.
     */
    private GetLinkResult getLinks(String text) {
        GetLinkResult res = new GetLinkResult();

        int posSearch = 0;
        int posBegin, posEnd, posBegin2, posEnd2, posBegin3, posEnd3;
        String strBefore, strAfter;
        do {
            posBegin = text.indexOf("<a href=\"", posSearch);
            if (posBegin >= 0) {
                posBegin2 = posBegin + "<a href=\"".length();
                // Searching from one past the href start means an empty href is not matched at its
                // own position.
                posEnd = text.indexOf("\">", posBegin2 + 1);
                posBegin3 = posEnd + "\">".length();
                // Searches from the start of the text; earlier links' closing tags are already
                // removed, so the first one left belongs to the current anchor.
                posEnd2 = text.indexOf("</a>");
                posEnd3 = posEnd2 + "</a>".length();

                Link link = new Link();
                link.href = text.substring(posBegin2, posEnd);
                link.text = text.substring(posBegin3, posEnd2);
                strBefore = text.substring(0, posBegin);
                link.start = strBefore.length();
                strBefore += link.text;
                link.end = strBefore.length();
                strAfter = text.substring(posEnd3);
                text = strBefore + strAfter;
                // Links are keyed by href, so a repeated href keeps only the last occurrence.
                res.links.put(link.href, link);
                // Set only when an anchor is found, so a string without any anchor leaves text
                // null.
                res.text = text;
                posSearch = link.end;
            }
        } while(posBegin >= 0);
        return res;
    }

    /**
     * Result of getLinks: the text with tags stripped, plus each link by href.
     */
    private static class GetLinkResult {
        public String text;
        public HashMap<String, Link> links = new HashMap<>();
    }

    /**
     * One parsed anchor; start is inclusive and end exclusive, indexes into the stripped text,
     * matching what setSpan expects.
     */
    public static class Link {
        public String href;
        public String text;
        public int start, end;
    }


    /**
     * The message box's click navigates up, leaving this screen since the menu cannot be shown
     * without data.
     */
    private void errorAlCargar() {
        MsgBox.showString(getContext(), null, getString(R.string.my_account_menu_fragment_server_error),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getMainActivity().getNavController().navigateUp();
                    }
                });
    }
}
