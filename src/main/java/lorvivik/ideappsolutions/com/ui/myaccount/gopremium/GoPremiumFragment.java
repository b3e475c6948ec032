/*
 * A screen that explains premium tipster categories and lets a premium tipster downgrade to free.
 * onViewCreated shows a progress bar and starts two independent loads: account data through
 * UserApi and category data through GoPremiumFragmentApi. Each load reports to asyncTaskCompleted,
 * which counts down pendingTasks and builds the category table, the example text and the section
 * visibility only after both succeed. The first failure sets loadDataError and shows a message
 * that navigates back. Account data comes in through the static initUserData and goes out to
 * TipsterBillingDetailFragment through its static userData field.
 */
package lorvivik.ideappsolutions.com.ui.myaccount.gopremium;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Annotation;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.api.GoPremiumFragmentApi;
import lorvivik.ideappsolutions.com.api.UserApi;
import lorvivik.ideappsolutions.com.framework.FragmentUtils;
import lorvivik.ideappsolutions.com.framework.Numero;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.infrastructure.MsgBox;
import lorvivik.ideappsolutions.com.models.TipsterPremiumType;
import lorvivik.ideappsolutions.com.models.UserData;
import lorvivik.ideappsolutions.com.ui.BaseFragment;

public class GoPremiumFragment extends BaseFragment {
    /**
     * Number of async loads started in onViewCreated. pendingTasks starts at this value, so adding
     * or removing a load means changing it.
     */
    private static final int TASK_COUNT = 2;

    /**
     * Assigned by the caller before navigating here. It seeds userData, which sets the title and
     * is passed to the billing screen until the account load replaces it.
     */
    public static UserData initUserData;

    private UserData userData;

    /**
     * Loads still outstanding for the current view; content is built when this reaches 0.
     */
    private int pendingTasks;
    /**
     * Set on the first failed load, so later completions neither show a second message nor build
     * content.
     */
    private boolean loadDataError;

    private View contentLayout, headerLayout, progressBar;
    private TextView headerLayoutTextView;
    private Button headerLayoutButton;

    private LinearLayout categoriesIntroLayout;
    private TableLayout premiumCategoriesTableLayout;
    private LinearLayout exampleLayout;
    private TextView exampleTextview;
    private LinearLayout premiumFooterLayout;
    private TextView premiumFooterParagraph2TextView;
    private TextView premiumFooterParagraph3TextView;
    private Button downgradeToFreeButton;
    private FrameLayout footerLayout;

    /**
     * Assigned only by a successful index load, so it is set whenever the table is built.
     */
    GoPremiumFragmentApi.IndexResult indexResult;

    public GoPremiumFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_my_account_go_premium, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        userData = initUserData;

        // The title is picked from the seeded data here and picked again when the account load
        // succeeds, because premium status may have changed.
        FragmentUtils.setTitleFromStringId(this, userData != null && userData.isTipster && userData.isPremium ?
            R.string.dest_my_account_manage_premium : R.string.dest_my_account_go_premium);

        headerLayout = view.findViewById(R.id.header_layout);
        headerLayoutTextView = view.findViewById(R.id.header_layout_text_view);
        headerLayoutButton = view.findViewById(R.id.header_layout_button);
        contentLayout = view.findViewById(R.id.content_layout);
        progressBar = view.findViewById(R.id.progress_bar);
        categoriesIntroLayout = view.findViewById(R.id.categories_intro_layout);
        premiumCategoriesTableLayout = view.findViewById(R.id.premium_categories_tablelayout);
        exampleLayout = view.findViewById(R.id.example_layout);
        exampleTextview = view.findViewById(R.id.example_textview);
        premiumFooterLayout = view.findViewById(R.id.premium_footer_layout);
        premiumFooterParagraph2TextView = view.findViewById(R.id.premium_footer_paragraph2_textview);
        premiumFooterParagraph3TextView = view.findViewById(R.id.premium_footer_paragraph3_textview);
        downgradeToFreeButton =  view.findViewById(R.id.downgrade_to_free_button);
        footerLayout = view.findViewById(R.id.footer_layout);

        // Content stays hidden behind the progress bar until both loads finish. The counter and
        // the error flag reset here because a recreated view starts its loads over.
        contentLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        pendingTasks = TASK_COUNT;
        loadDataError = false;

        // Load async data
        LifecycleOwner viewLifecycleOwner = getViewLifecycleOwner();
        UserApi.getMyAccountData(false, false, (success, newUserData) -> {
            // A callback that arrives after this view has been torn down is dropped, so it does not
            // touch the views nor count down a later view's loads.
            if(!viewLifecycleOwner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                return;
            }

            if(success) {
                userData = newUserData;
                FragmentUtils.setTitleFromStringId(this, userData != null && userData.isTipster && userData.isPremium ?
                    R.string.dest_my_account_manage_premium : R.string.dest_my_account_go_premium);
                updateHeaderLayout();
            } else {
                // A failed account load drops the seeded data; the error path then shows a message
                // whose dismissal navigates up.
                userData = null;
            }

            asyncTaskCompleted(success);
        });

        GoPremiumFragmentApi.index((success, resultValue) -> {
            if(!viewLifecycleOwner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                return;
            }

            if(success) {
                indexResult = resultValue;
            }

            asyncTaskCompleted(success);
        });

        // Only the first annotated span of the paragraph becomes a link, which opens the blog post
        // screen with the key "premium-tipster".
        configurarLinkTextView(premiumFooterParagraph2TextView, R.string.fragment_my_account_go_premium_premium_footer_paragraph2, new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Bundle bundle = new Bundle();
                bundle.putString("blogPostUrl", "premium-tipster");
                NavHostFragment.findNavController(GoPremiumFragment.this).navigate(R.id.dest_blog_post, bundle);
            }
        });

        configurarLinkTextView(premiumFooterParagraph3TextView, R.string.fragment_my_account_go_premium_premium_footer_paragraph3, new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // The chat opens only when the main activity has admin user data; otherwise the
                // tap does nothing.
                UserData adminUserData = getMainActivity().getAdminUserData();
                NavController navController = NavHostFragment.findNavController(GoPremiumFragment.this);
                if(adminUserData != null) {
                    App.abrirChat(navController, adminUserData.name, adminUserData.image, adminUserData.uid);
                }
            }
        });

        downgradeToFreeButton.setOnClickListener(v -> {
            Context context = getContext();
            // The positive button gets no listener here and is rewired after show(), because
            // getButton returns the buttons only once the dialog is shown. A direct listener also
            // lets both buttons be disabled, so a second tap cannot start another request.
            AlertDialog dialog = new AlertDialog.Builder(context, R.style.AlertDialog)
                    .setMessage(R.string.my_account_go_premium_fragment_premium_footer_btn_downgrade_to_free_confirm_message)
                    .setPositiveButton(R.string.my_account_go_premium_fragment_premium_footer_btn_downgrade_to_free_confirm_yes, null)
                    .setNegativeButton(R.string.my_account_go_premium_fragment_premium_footer_btn_downgrade_to_free_confirm_no,
                            (dialog2, which) -> {
                            } )
                    .setCancelable(false)
                    .create();
            dialog.show();
            Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

            okButton.setOnClickListener(view12 -> {
                okButton.setEnabled(false);
                cancelButton.setEnabled(false);
                dialog.dismiss();
                progressBar.setVisibility(View.VISIBLE);
                // The progress bar stays visible while the request runs. On success the fragment
                // is passed to FragmentUtils.recreate; on failure an error message is shown and
                // the screen is left as it is.
                GoPremiumFragmentApi.downgradeToFree((success, message) -> {
                    // Skips all view work when FragmentUtils.isSafe reports false.
                    if(!FragmentUtils.isSafe(this)) {
                        return;
                    }
                    progressBar.setVisibility(View.GONE);
                    if(success) {
                        FragmentUtils.recreate(this);
                    } else {
                        MsgBox.showString(getContext(), null, getString(R.string.my_account_go_premium_fragment_downgrade_to_free_error), null);
                    }
                }); });
        });

        Button tipsterBillingDetailEditButton = view.findViewById(R.id.tipster_billing_detail_edit_button);
        tipsterBillingDetailEditButton.setOnClickListener(view1 -> {
            // The billing screen reads its data from a static field, so the field is assigned just
            // before navigating. It holds userData as it is at tap time, which may still be the
            // seeded value or null.
            TipsterBillingDetailFragment.userData = userData;
            Navigation.findNavController(view1).navigate(R.id.dest_my_account_tipster_billing_detail); });
    }

    /**
     * Sets a string resource on textView and attaches clickableSpan to the range of its first
     * annotation. The resource must carry markup so that getText returns a SpannedString for the
     * cast, and a string with no annotation shows as plain text. LinkMovementMethod is what routes
     * taps to the span.
     */
    private void configurarLinkTextView(TextView textView, int stringResId, ClickableSpan clickableSpan) {
        SpannedString result = (SpannedString) getText(stringResId);
        SpannableString spannableString = new SpannableString(result);

        // check annotations, if needed
        Annotation[] annotations = result.getSpans(0, result.length(), Annotation.class);
        if (annotations.length > 0) {
            Annotation annotation = annotations[0];
            spannableString.setSpan(
                    clickableSpan,
                    result.getSpanStart(annotation),
                    result.getSpanEnd(annotation),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        textView.setText(spannableString);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void asyncTaskCompleted(boolean success) {
        if(!FragmentUtils.isSafe(this)) {
            return;
        }

        // The count drops before the error check so it stays accurate after a failure. Example:
        // the first load fails, so pendingTasks goes from 2 to 1 and the message shows. The second
        // load succeeds and pendingTasks reaches 0, but the loadDataError check returns before any
        // content is built.
        --pendingTasks;
        if(loadDataError) {
            return;
        }

        if(!success) {
            errorAlCargar();
            return;
        }

        // Only the last completion to arrive builds the content, so the table is filled at most
        // once per view.
        if(pendingTasks != 0) {
            return;
        }

        // Each premium type adds one row: its description, then a right-aligned requirements text.
        // That text takes the yield with at most two decimals plus "%" as its first argument and
        // the pick count as its second.
        for (int i = 0; i < indexResult.tipsterPremiumTypes.size(); i++) {
            TipsterPremiumType type = indexResult.tipsterPremiumTypes.get(i);
            int leftMarginInPixels = getResources().getDimensionPixelSize(R.dimen.m2);

            TableRow tablerow = new TableRow(getContext());
            TextView descriptionTextView = new TextView(getContext());
            descriptionTextView.setText(type.description);
            tablerow.addView(descriptionTextView);
            TextView requirementsTextView = new TextView(getContext());
            String requirementsText = getString(R.string.fragment_my_account_go_premium_categories_table_minimum_requirements);

            requirementsText = String.format(
                    requirementsText,
                    Numero.formatMaxDecimals(type.promotionYield, 2) + "%",
                    Numero.format(type.picks));

            requirementsTextView.setText(requirementsText);

            TableRow.LayoutParams params = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(leftMarginInPixels, 0, 0, 0);
            requirementsTextView.setLayoutParams(params);
            requirementsTextView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);

            tablerow.addView(requirementsTextView);
            premiumCategoriesTableLayout.addView(tablerow);
        }

        // Example
        String exampleText = String.format(getString(R.string.my_account_go_premium_fragment_categories_example_paragraph),
                Numero.format(indexResult.tipsterPremiumTypeExample.picks + 5),
                Numero.formatMaxDecimals(indexResult.tipsterPremiumTypeExample.promotionYield + 0.15, 2) + "%",
                indexResult.tipsterPremiumTypeExample.description.toLowerCase(),
                Numero.format(indexResult.tipsterPremiumTypeExample.picks),
                Numero.formatMaxDecimals(indexResult.tipsterPremiumTypeExample.promotionYield, 2) + "%"
        );
        // exampleText fills five placeholders from the example type: picks plus 5, yield plus 0.15
        // with "%", the lowercased description, then the type's own picks and yield. With picks
        // 100 and yield 4.5, the first two values are 105 and 4.65 and the last two are 100 and
        // 4.5, before formatting.
        exampleTextview.setText(exampleText);

        // FREE tipsters see the category intro and the worked example, and PREMIUM tipsters see
        // the premium footer and the footer. Any other tipsterTypeId shows none of these four
        // sections.
        categoriesIntroLayout.setVisibility(userData.tipsterTypeId == UserData.TipsterType.FREE ? View.VISIBLE : View.GONE);
        exampleLayout.setVisibility(userData.tipsterTypeId == UserData.TipsterType.FREE ? View.VISIBLE : View.GONE);
        premiumFooterLayout.setVisibility(userData.tipsterTypeId == UserData.TipsterType.PREMIUM ? View.VISIBLE : View.GONE);
        footerLayout.setVisibility(userData.tipsterTypeId == UserData.TipsterType.PREMIUM ? View.VISIBLE : View.GONE);

        contentLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Shows at most one header message, because the three conditions below cannot hold at the same
     * time. The header stays hidden for any other combination. Runs only after a successful
     * account load.
     */
    private void updateHeaderLayout() {
        headerLayout.setVisibility(View.GONE);

        // Tipster FREE que no se puede promocionar a Premium
        if(userData.tipsterTypeId == UserData.TipsterType.FREE && userData.computedTipsterPremiumTypeId == null) {
            headerLayoutTextView.setText(R.string.my_account_go_premium_fragment_tipster_free_alert);
            headerLayoutButton.setVisibility(View.GONE);
            headerLayout.setVisibility(View.VISIBLE);
        }

        // Tipster FREE que se puede promocionar a Premium
        if(userData.tipsterTypeId == UserData.TipsterType.FREE && userData.computedTipsterPremiumTypeId != null) {
            // A pending promotion request hides the button. Otherwise the header names the
            // computed category, and the button opens the billing details screen, passing userData
            // through its static field.
            if(userData.isPendingTipsterPremiumPromotion) {
                headerLayoutTextView.setText(R.string.my_account_go_premium_fragment_tipster_free_promotion_requested);
                headerLayoutButton.setVisibility(View.GONE);
                headerLayout.setVisibility(View.VISIBLE);
            } else {
                headerLayoutTextView.setText(String.format(
                    getString(R.string.my_account_go_premium_fragment_tipster_free_promotion_eligible_paragraph),
                    userData.computedTipsterPremiumTypeDescription.toLowerCase()
                ));
                headerLayoutButton.setText(R.string.my_account_go_premium_fragment_tipster_free_promotion_eligible_button);
                headerLayoutButton.setVisibility(View.VISIBLE);
                headerLayout.setVisibility(View.VISIBLE);
                headerLayoutButton.setOnClickListener(view -> {
                    TipsterBillingDetailFragment.userData = userData;
                    Navigation.findNavController(view).navigate(R.id.dest_my_account_tipster_billing_detail); });
            }
        }

        // Tipster Premium
        if(userData.tipsterTypeId == UserData.TipsterType.PREMIUM) {
            headerLayoutTextView.setText(String.format(
                getString(R.string.my_account_go_premium_fragment_tipster_free_promotion_accepted),
                userData.tipsterPremiumTypeDescription.toLowerCase()
            ));
            headerLayoutButton.setVisibility(View.GONE);
            headerLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks the load as failed and shows the connection error. Tapping the message navigates up,
     * leaving this screen.
     */
    private void errorAlCargar() {
        loadDataError = true;

        MsgBox.showString(getContext(), null, getString(R.string.my_account_go_premium_fragment_connection_error), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().getNavController().navigateUp();
            }
        });
    }
}
