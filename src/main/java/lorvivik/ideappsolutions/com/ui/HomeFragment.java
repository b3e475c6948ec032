/*
 * Builds the home screen: a login/register strip for signed-out users, two dismissible premium
 * notices driven by MainActivity's shared user data, and image shortcuts that navigate to other
 * destinations. onViewCreated binds every view and listener once and sets the first visibility.
 * After that, onResume and onPause attach and detach a Firebase auth listener that toggles the
 * strip, and the overridden onUserDataChanged refreshes the notices. Closing a notice clears its
 * flag in the shared user data first and then reports it to the server, whose answer is ignored.
 */
package lorvivik.ideappsolutions.com.ui;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.api.UserApi;
import lorvivik.ideappsolutions.com.framework.TextLinksUtils;
import lorvivik.ideappsolutions.com.models.UserData;
import lorvivik.ideappsolutions.com.ui.tipsters.TipstersFragment;

public class HomeFragment extends HomeTabFragment {
    
    private ImageView premiumTipstersImage;
    private ImageView freeTipstersImage;
    private ImageView bookmakersImage;
    private ImageView freePicksImage;
    private ImageView blogImage;
    private ImageView rankingImage;
    private TextView registerButton;
    private TextView loginButton;
    private View loginRegisterLayout;
    /**
     * Non-null only between onResume and onPause; the same instance is kept so that onPause can
     * remove exactly what onResume added.
     */
    private FirebaseAuth.AuthStateListener authStateListener;
    
    private ImageButton canApplyToPremiumCloseButton;
    private TextView canApplyToPremiumTextView;
    private View canApplyToPremiumLayout;
    private ImageButton promotedToPremiumCloseButton;
    private TextView promotedToPremiumTextView;
    private View promotedToPremiumLayout;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }
    
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Pops back to the home destination, keeping it, and saves the state of what was popped.
        // The tipsters and ranking shortcuts pass these options so that repeated taps do not stack
        // copies, and a revisited tab gets its saved state back (not Tipsters: the tab asked for here wins).
        final NavOptions navOptions = new NavOptions.Builder().setPopUpTo(
                R.id.dest_home, false, true).setRestoreState(true).build();
        
        // This only hides the strip for a signed-in user; showing it again after a sign-out is
        // left to onAuthStateChanged.
        this.loginRegisterLayout = getView().findViewById(R.id.login_register_layout);
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        
        if (currentUser != null) {
            this.loginRegisterLayout.setVisibility(View.GONE);
        }
        
        this.canApplyToPremiumLayout = view.findViewById(R.id.can_apply_to_premium_layout);
        this.canApplyToPremiumTextView = view.findViewById(R.id.can_apply_to_premium_text_view);
        this.canApplyToPremiumCloseButton = view.findViewById(R.id.can_apply_to_premium_close_button);
        // The flag is cleared before the refresh, so the notice disappears at once. The empty
        // callback means a failed request still leaves the notice hidden locally. The button can
        // only be tapped while its layout is visible, and updateToastsVisibility shows that layout
        // only when the user data is non-null.
        this.canApplyToPremiumCloseButton.setOnClickListener(v -> {
            MainActivity.getUserData().showToastCanApplyToPremium = false;
            updateToastsVisibility();
            UserApi.hideToastCanApplyToPremium((success, message) -> {});
        });
        // The link's onClick looks up the NavController from this fragment rather than from the
        // tapped widget, and opens the go-premium destination.
        TextLinksUtils.configurarLinkTextView(getContext(), this.canApplyToPremiumTextView, R.string.fragment_home_toast_can_apply_to_premium, new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                NavHostFragment.findNavController(HomeFragment.this).navigate(R.id.dest_my_account_go_premium);
            }
        });
        
        this.promotedToPremiumLayout = view.findViewById(R.id.promoted_to_premium_layout);
        this.promotedToPremiumTextView = view.findViewById(R.id.promoted_to_premium_text_view);
        this.promotedToPremiumCloseButton = view.findViewById(R.id.promoted_to_premium_close_button);
        this.promotedToPremiumCloseButton.setOnClickListener(v -> {
            MainActivity.getUserData().showToastPromotedToPremium = false;
            updateToastsVisibility();
            UserApi.hideToastPromotedToPremium((success, message) -> {});
        });
        TextLinksUtils.configurarLinkTextView(getContext(), this.promotedToPremiumTextView, R.string.fragment_home_toast_promoted_to_premium, new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Bundle args = new Bundle();
                // The blog post destination receives "premium-tipster" under the "blogPostUrl"
                // key.
                args.putString("blogPostUrl", "premium-tipster");
                NavHostFragment.findNavController(HomeFragment.this).navigate(R.id.dest_blog_post, args);
            }
        });
        
        this.registerButton = view.findViewById(R.id.register_button);
        this.registerButton.setOnClickListener(v -> Navigation.findNavController(v).navigate(R.id.dest_register));
        
        this.loginButton = view.findViewById(R.id.login_button);
        this.loginButton.setOnClickListener(v -> Navigation.findNavController(v).navigate(R.id.dest_login));
        
        this.premiumTipstersImage = view.findViewById(R.id.premium_tipsters_image);
        // clearBackStack throws away any state saved for dest_tipsters, so the restore option has
        // nothing to bring back. The tipsters screen then opens on the tab stored under "tab",
        // here the ordinal of Premium. Because the tab travels as an ordinal, reordering
        // TipstersFragment.Tabs changes which tab each shortcut opens.
        this.premiumTipstersImage.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putInt("tab", TipstersFragment.Tabs.Premium.ordinal());
            NavController navController = Navigation.findNavController(v);
            navController.clearBackStack(R.id.dest_tipsters);
            navController.navigate(R.id.dest_tipsters, bundle, navOptions);
        });
        
        this.freeTipstersImage = view.findViewById(R.id.free_tipsters_image);
        // This is the same flow as the premium shortcut, with the Free tab's ordinal.
        this.freeTipstersImage.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putInt("tab", TipstersFragment.Tabs.Free.ordinal());
            NavController navController = Navigation.findNavController(v);
            navController.clearBackStack(R.id.dest_tipsters);
            navController.navigate(R.id.dest_tipsters, bundle, navOptions);
        });
        
        this.freePicksImage = view.findViewById(R.id.free_picks_image);
        this.freePicksImage.setOnClickListener(v -> Navigation.findNavController(v).navigate(R.id.dest_free_picks));
        
        this.blogImage = view.findViewById(R.id.blog_image);
        this.blogImage.setOnClickListener(v -> Navigation.findNavController(v).navigate(R.id.dest_blog));
        
        this.rankingImage = view.findViewById(R.id.ranking_image);
        // Unlike the tipsters shortcuts, this clears no saved stack first, so a ranking stack
        // saved by an earlier pop is restored.
        this.rankingImage.setOnClickListener(v -> {
            NavController navController = Navigation.findNavController(v);
            navController.navigate(R.id.dest_ranking, null, navOptions);
        });
        
        this.bookmakersImage = view.findViewById(R.id.bookmakers_image);
        // When bookies are disabled the image is hidden and gets no click listener at all.
        if (getMainActivity().isBookiesDisabled()) {
            this.bookmakersImage.setVisibility(View.GONE);
        } else {
            this.bookmakersImage.setVisibility(View.VISIBLE);
            this.bookmakersImage.setOnClickListener(v -> Navigation.findNavController(v).navigate(R.id.dest_bookies));
        }
        
        // This has to run after both notice layouts are bound, because updateToastsVisibility
        // dereferences them.
        updateToastsVisibility();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        //Actualizar layoutLogin:
        this.authStateListener = firebaseAuth -> onAuthStateChanged(firebaseAuth);
        // A new listener is made and registered on every resume; Firebase also calls it when it is
        // registered, so the strip is refreshed straight away.
        FirebaseAuth.getInstance().addAuthStateListener(this.authStateListener);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        //Actualizar layoutLogin:
        FirebaseAuth.getInstance().removeAuthStateListener(this.authStateListener);
        // Dropping the reference lets the next onResume register a fresh listener instead of
        // reusing the old one.
        this.authStateListener = null;
    }
    
    private void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
        // The update is skipped once the lifecycle has fallen below CREATED, for example after the
        // fragment is destroyed.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
            //Actualizar la visibilidad del layout segun esté logueado o no.
            FirebaseUser currentUser = firebaseAuth.getCurrentUser();
            // Unlike onViewCreated, this sets the strip both ways: GONE when someone is signed in,
            // VISIBLE when no one is.
            this.loginRegisterLayout.setVisibility(currentUser != null ? View.GONE : View.VISIBLE);
        }
    }
    
    private void updateToastsVisibility() {
        UserData userData = MainActivity.getUserData();
        // Null user data hides both notices. For example, showToastCanApplyToPremium true with
        // showToastPromotedToPremium false shows only the can-apply notice.
        this.canApplyToPremiumLayout.setVisibility(userData != null && userData.showToastCanApplyToPremium ? View.VISIBLE : View.GONE);
        this.promotedToPremiumLayout.setVisibility(userData != null && userData.showToastPromotedToPremium ? View.VISIBLE : View.GONE);
    }
    
    @Override
    protected void onUserDataChanged() {
        super.onUserDataChanged();
        
        // Keeps the notices in step when the shared user data changes, for example once it has
        // loaded.
        updateToastsVisibility();
    }
}
