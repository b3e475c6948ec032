/*
 * Binds a Pick to a shared card layout and routes taps on it. bindPick first decides whether the
 * pick is unlocked. It then fills the bookie area, tipster header, details, correct and report
 * controls, and calls mostrarOcultarContenido. That method runs rellenarEstado, rellenarDatos and
 * actualizarTiempoRestanteEvento, then shows or hides content, footer and unlock button from
 * pick.isUnlocked. The unlock state lives on the Pick object and is persisted as a JSON array of
 * pick ids in LocalStorage, so it must be set before the content methods read it. The onXxxClicked
 * helpers open the public profile, this package's dialogs or the bookie link.
 */
package lorvivik.ideappsolutions.com.ui.picks;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.Navigation;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.json.JSONArray;

import java.util.concurrent.TimeUnit;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.framework.ColorUtils;
import lorvivik.ideappsolutions.com.framework.Fecha;
import lorvivik.ideappsolutions.com.framework.StringUtils;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.infrastructure.LocalStorage;
import lorvivik.ideappsolutions.com.models.Pick;
import lorvivik.ideappsolutions.com.ui.PickAlertView;
import lorvivik.ideappsolutions.com.ui.channels.channel.CorrectPickDialog;
import lorvivik.ideappsolutions.com.ui.sports.SportImage;

public class PickViewHolderUtils {
    // Types ///////////////////////////////////////////////////////////////

    public interface OnClickListener {
        /**
         * Receives the root view that was bound and the pick shown in it.
         */
        void click(View view, Pick pick);
    }

    // Public methods ///////////////////////////////////////////////////////////////

    public static void onHeaderClicked(View view, Pick pick) {
        // A tipster without alias opens nothing. The profile destination is told that no signed-in
        // session is required.
        if (!TextUtils.isEmpty(pick.tipster.alias)) {
            Bundle bundle = new Bundle();
            bundle.putString("alias", pick.tipster.alias);
            bundle.putBoolean("requiereSesionIniciada", false);
            Navigation.findNavController(view).navigate(R.id.dest_public_profile, bundle);
        }
    }

    public static void onPickDetailsClicked(Fragment fragment, Pick pick) {
        // Locked picks open no details. The child fragment manager ties the dialog to the calling
        // fragment.
        if (pick.isUnlocked) {
            FragmentManager fragmentManager = fragment.getChildFragmentManager();
            if (pick != null) {
                PickBottomDialog dialog = PickBottomDialog.newInstance(pick);
                dialog.show(fragmentManager, null);
            }
        }
    }

    public static void onPickCorrectClicked(Fragment fragment, View pickLayout, Pick pick,
                                      CorrectPickDialog.OnOkButtonClickedListener onDialogClosedListener) {
        // Locked picks cannot be corrected. The listener is attached before show so it is in place
        // when the dialog closes.
        if (pick.isUnlocked) {
            FragmentManager fragmentManager = fragment.getChildFragmentManager();
            CorrectPickDialog dialog = CorrectPickDialog.newInstance(pick);
            dialog.setOnOkButtonClickedListener(onDialogClosedListener);
            dialog.show(fragmentManager, null);
        }
    }

    public static void onBookieAffiliationLinkClicked(Fragment fragment, View pickLayout, Pick pick) {
        // Unlike the other handlers this does not check isUnlocked. Whether the link can be tapped
        // is settled in actualizarBookieLayout.
        App.openUrl(fragment, pick.bookieAffiliationLink);
    }

    public static void onPickReportClicked(Fragment fragment, View pickLayout, Pick pick) {
        if (pick.isUnlocked) {
            // A toast is shown only when the report succeeded; any other close is silent.
            ReportPickDialog dialog = ReportPickDialog.newInstance(pick);
            dialog.setReportPickDialogListener(new ReportPickDialog.ReportPickDialogListener() {
                @Override
                public void onClosed(boolean isSuccess) {
                    if (isSuccess) {
                        App.showToast(fragment.getContext(), R.string.pick_view_holder_utils_report_create_success);
                    }
                }
            });
            dialog.show(fragment.getChildFragmentManager(), null);
        }
    }

    public static void bindPick(View view, Pick pick, boolean isOwnPick, OnClickListener onDetailsClicked,
                                OnClickListener onCorrectClicked,
                                OnClickListener onBookieAffiliationLinkClicked,
                                OnClickListener onReportClicked) {
        // Must run first, since every later step and mostrarOcultarContenido read pick.isUnlocked.
        setPickIsUnlocked(pick, isOwnPick);
        //
        actualizarBookieLayout(view, pick, onBookieAffiliationLinkClicked);
        //
        ImageView pickTipsterImage = view.findViewById(R.id.pick_tipster_image);
        if (!StringUtils.isNullOrEmptyApi(pick.tipster.image)) {
            Glide.with(view).load(pick.tipster.image).circleCrop().into(pickTipsterImage);
        } else {
            Glide.with(view).load(R.drawable.ic_default_picture).circleCrop().into(pickTipsterImage);
        }

        TextView pickNameText = view.findViewById(R.id.pick_tipster_name_text);
        StringBuilder pickNameString = new StringBuilder();
        if (!TextUtils.isEmpty(pick.tipster.alias)) {
            pickNameString.append(pick.tipster.alias);
        }
        // An empty alias still renders as a bare "@".
        pickNameText.setText(String.format("@%s", pickNameString.toString()));

        TextView detailsTextView = view.findViewById(R.id.pick_details_text);
        if (detailsTextView != null) {
            detailsTextView.setOnClickListener(v -> {
                onDetailsClicked.click(view, pick);
            });
            //
            if (StringUtils.isNullOrEmptyApi(pick.argument) && StringUtils.isNullOrEmptyApi(pick.image)) {
                detailsTextView.setVisibility(View.GONE);
            } else {
                detailsTextView.setVisibility(View.VISIBLE);
            }
        }

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        Button correctButton = view.findViewById(R.id.pick_correct_button);
        if (correctButton != null) {
            // Shown only when a handler is given, the pick is still pending and the signed-in user
            // is its tipster.
            boolean shouldShowCorrectButton = onCorrectClicked != null && pick.getPickStatusEnum() == Pick.PickStatus.PENDING && user != null &&
                    user.getUid().equals(pick.tipster.uid);
            if (shouldShowCorrectButton) {
                correctButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCorrectClicked.click(view, pick);
                    }
                });
                correctButton.setVisibility(View.VISIBLE);
            } else {
                correctButton.setVisibility(View.GONE);
            }
        }

        view.findViewById(R.id.pick_header).setVisibility(View.VISIBLE);

        View reportLayout = view.findViewById(R.id.pick_report_layout);
        if (reportLayout != null) {
            // Here any signed-in user gets the report control. mostrarOcultarContenido later
            // narrows this to unlocked picks.
            if (user != null) {
                reportLayout.setOnClickListener(v -> {
                    onReportClicked.click(view, pick);
                });
                reportLayout.setVisibility(View.VISIBLE);
            } else {
                reportLayout.setVisibility(View.GONE);
            }
        }

        // show/hide content
        mostrarOcultarContenido(view, pick);
        // The unlock button is wired even when already hidden, because mostrarOcultarContenido
        // toggles its visibility.
        Button unlockContentButton = view.findViewById(R.id.pick_content_unlock_button);
        if (unlockContentButton != null) {
            unlockContentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Persists the unlock, then rebinds using the button's direct parent as the
                    // root. The ids looked up there must therefore live under that parent.
                    unlockPick(pick);
                    mostrarOcultarContenido((View) v.getParent(), pick);
                }
            });
        }
    }

    public static void bindPickWithHeader(View view, Pick pick, boolean isOwnPick, OnClickListener onHeaderClicked,
                                          OnClickListener onDetailsClicked,
                                          OnClickListener onCorrectClicked,
                                          OnClickListener onBookieAffiliationLinkClicked,
                                          OnClickListener onReportClicked) {
        // bindPick already loads the tipster image and name; they are set again here. After that
        // the header becomes clickable only when a header listener is given.
        bindPick(view, pick, isOwnPick, onDetailsClicked, onCorrectClicked, onBookieAffiliationLinkClicked, onReportClicked);
        //
        ImageView pickTipsterImage = view.findViewById(R.id.pick_tipster_image);
        if (!StringUtils.isNullOrEmptyApi(pick.tipster.image)) {
            Glide.with(view).load(pick.tipster.image).circleCrop().into(pickTipsterImage);
        } else {
            Glide.with(view).load(R.drawable.ic_default_picture).circleCrop().into(pickTipsterImage);
        }

        TextView pickNameText = view.findViewById(R.id.pick_tipster_name_text);
        StringBuilder pickNameString = new StringBuilder();
        if (!TextUtils.isEmpty(pick.tipster.alias)) {
            pickNameString.append(pick.tipster.alias);
        }
        pickNameText.setText(String.format("@%s", pickNameString.toString()));

        View headerView = view.findViewById(R.id.pick_header);
        headerView.setVisibility(View.VISIBLE);
        if (onHeaderClicked != null) {
            headerView.setOnClickListener(v -> {
                onHeaderClicked.click(view, pick);
            });
        }
    }

    /**
     * Maps the result to icon, profit text and tints. WON with profit "2.5" shows "+ 2.5" in
     * success color. LOST shows the profit unchanged in danger color. NULL shows "0" in info
     * color. PENDING hides the status row and uses warning. A locked pick hides the status row and
     * leaves the alert style as it was.
     */
    public static void rellenarEstado(View view, Pick pick) {
        CardView cardView = view.findViewById(R.id.pick_card_view);
        PickAlertView pickTextAlert = view.findViewById(R.id.pick_text_alert);

        View pickStatusLayout = view.findViewById(R.id.pick_status_layout);
        ImageView pickStatusImage = view.findViewById(R.id.pick_status_image);
        TextView pickProfitText = view.findViewById(R.id.pick_profit_text);

        // Tint kept for locked picks, whose switch is skipped.
        Integer foregroundTintColorId = R.color.grayDividers;

        if (pick.isUnlocked) {
            switch (pick.getPickStatusEnum()) {
                case WON:
                    pickStatusLayout.setVisibility(View.VISIBLE);
                    int colorIdSuccess = ContextCompat.getColor(view.getContext(), R.color.success);
                    pickStatusImage.setImageResource(R.drawable.check_circle_outline);
                    pickStatusImage.setColorFilter(colorIdSuccess);
                    pickProfitText.setText(String.format("+ %s", pick.profit));
                    pickProfitText.setTextColor(colorIdSuccess);
                    ColorUtils.setBackgroundTintColor(pickProfitText, colorIdSuccess);
                    //
                    foregroundTintColorId = R.color.success;
                    pickTextAlert.setStyle(PickAlertView.Styles.Success);
                    break;
                case LOST:
                    pickStatusLayout.setVisibility(View.VISIBLE);
                    int colorIdDanger = ContextCompat.getColor(view.getContext(), R.color.danger);
                    pickStatusImage.setImageResource(R.drawable.close_circle_outline);
                    pickStatusImage.setColorFilter(colorIdDanger);
                    pickProfitText.setText(pick.profit);
                    pickProfitText.setTextColor(colorIdDanger);
                    ColorUtils.setBackgroundTintColor(pickProfitText, colorIdDanger);
                    //
                    foregroundTintColorId = R.color.danger;
                    pickTextAlert.setStyle(PickAlertView.Styles.Danger);
                    break;
                case NULL:
                    pickStatusLayout.setVisibility(View.VISIBLE);
                    int colorIdGray = ContextCompat.getColor(view.getContext(), R.color.info);
                    pickStatusImage.setImageResource(R.drawable.minus_circle_outline);
                    pickStatusImage.setColorFilter(colorIdGray);
                    pickProfitText.setText("0");
                    pickProfitText.setTextColor(colorIdGray);
                    ColorUtils.setBackgroundTintColor(pickProfitText, colorIdGray);
                    //
                    foregroundTintColorId = R.color.info;
                    pickTextAlert.setStyle(PickAlertView.Styles.Info);
                    break;
                default: // PENDING
                    pickStatusLayout.setVisibility(View.GONE);
                    foregroundTintColorId = R.color.warning;
                    pickTextAlert.setStyle(PickAlertView.Styles.Warning);
                    break;
            }
        } else {
            pickStatusLayout.setVisibility(View.GONE);
        }

        if (cardView != null) {
            ColorUtils.setForegroundTintColor(cardView, ContextCompat.getColor(view.getContext(), foregroundTintColorId));
        }
    }

    public static void rellenarDatos(View view, Pick pick, boolean shouldHidedStakeView) {
        if (pick.tipster != null) {
            // sport icon
            SportImage.renderWithBackgroundColor(view,
                    view.findViewById(R.id.pick_sport_image_layout),
                    view.findViewById(R.id.pick_sport_image),
                    pick.tipster.sportImage,
                    pick.tipster.sportColor);
        }

        String timezoneId = App.getTimezoneId();
        TextView pickUploadTime = view.findViewById(R.id.pick_date_text);
        // pick.date is in milliseconds and is rendered in the app's timezone.
        pickUploadTime.setText(Fecha.toDateTimeString(Fecha.dateFromMilliseconds(pick.date), timezoneId));

        if (pick.isUnlocked) {
            TextView pickCompetitionText = view.findViewById(R.id.pick_competition_text);
            pickCompetitionText.setText(pick.competition);

            TextView pickEventText = view.findViewById(R.id.pick_event_text);
            pickEventText.setText(pick.event);

            TextView pickEventDateText = view.findViewById(R.id.pick_event_date_text);
            pickEventDateText.setText(Fecha.toDateTimeMonth3String(pick.eventDate, false, timezoneId));

            PickAlertView pickText = view.findViewById(R.id.pick_text_alert);
            pickText.setText(pick.pick);

            if (shouldHidedStakeView) {
                actualizarStakeImage(view, pick.stake);
            }

            TextView pickStakeText = view.findViewById(R.id.pick_stake_text);
            // A stake of "7" reads "7/10".
            pickStakeText.setText(String.format("%s/10", pick.stake));

            TextView pickOddsText = view.findViewById(R.id.pick_odds_text);
            if (shouldHidedStakeView) {
                pickOddsText.setText(pick.odds);
            } else {
                pickOddsText.setText(String.format("@%s", pick.odds));
            }

            boolean isLive = false;
            boolean isPre = false;
            // A null isLive shows neither label, true shows only live, false shows only pre.
            if (pick.isLive != null) {
                isLive = pick.isLive;
                isPre = !isLive;
            }

            TextView liveTextView = view.findViewById(R.id.live_text_view);
            TextView preTextView = view.findViewById(R.id.pre_text_view);

            liveTextView.setVisibility(isLive ? View.VISIBLE : View.GONE);
            preTextView.setVisibility(isPre ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows a one-shot countdown; the caller must call again for it to tick. It appears only for
     * unlocked, pending picks whose event is still in the future.
     */
    public static void actualizarTiempoRestanteEvento(View view, Pick pick) {
        LinearLayout startsInLayout = view.findViewById(R.id.pick_starts_in_layout);
        if (!pick.isUnlocked) {
            startsInLayout.setVisibility(View.GONE);
            return;
        }
        long diffInMillis = (pick.eventDate - Fecha.systemTimeMillis());
        // status is stored as an int and compared with the PENDING ordinal.
        if (diffInMillis > 0 && pick.status == Pick.PickStatus.PENDING.ordinal()) {
            // From here diffInMillis holds seconds. Example: 90,061,000 ms gives 90,061 s, which
            // is 1 day. 3,661 s remain, giving 1 hour. 61 s remain, giving 1 minute and 1 second.
            diffInMillis = TimeUnit.MILLISECONDS.toSeconds(diffInMillis);
            long days = TimeUnit.SECONDS.toDays(diffInMillis);
            diffInMillis -= TimeUnit.DAYS.toSeconds(days);
            //
            long hours = TimeUnit.SECONDS.toHours(diffInMillis);
            diffInMillis -= TimeUnit.HOURS.toSeconds(hours);
            //
            long minutes = TimeUnit.SECONDS.toMinutes(diffInMillis);
            diffInMillis -= TimeUnit.MINUTES.toSeconds(minutes);
            //
            long seconds = diffInMillis;

            TextView pickDaysTextView = view.findViewById(R.id.pick_event_days_text);
            String pickDaysString = Long.toString(days);
            pickDaysTextView.setText(pickDaysString);

            TextView pickHoursTextView = view.findViewById(R.id.pick_event_hours_text);
            String pickHoursString = Long.toString(hours);
            pickHoursTextView.setText(pickHoursString);

            TextView pickMinutesTextView = view.findViewById(R.id.pick_event_minutes_text);
            String pickMinutesString = Long.toString(minutes);
            pickMinutesTextView.setText(pickMinutesString);

            TextView pickSecondsTextView = view.findViewById(R.id.pick_event_seconds_text);
            String pickSecondsString = Long.toString(seconds);
            pickSecondsTextView.setText(pickSecondsString);

            startsInLayout.setVisibility(View.VISIBLE);
        } else {
            startsInLayout.setVisibility(View.GONE);
        }
    }

    // Private methods ///////////////////////////////////////////////////////////////

    private static void actualizarStakeImage(View view, String sstake) {
        // The stake string is parsed as a double. Below 4 gives stake1, 4 to under 5.5 gives
        // stake2, 5.5 to under 9.5 gives stake3, and anything higher gives stake4. For example "5"
        // gives stake2 and "10" gives stake4.
        ImageView pickStakeImage = view.findViewById(R.id.pick_stake_image);
        double stake = Double.parseDouble(sstake);
        //
        if (stake < 4) {
            pickStakeImage.setImageResource(R.drawable.stake1);
        } else if (stake < 5.5) {
            pickStakeImage.setImageResource(R.drawable.stake2);
        } else if (stake < 9.5) {
            pickStakeImage.setImageResource(R.drawable.stake3);
        } else {
            pickStakeImage.setImageResource(R.drawable.stake4);
        }
    }

    private static void actualizarBookieLayout(View view, Pick pick, OnClickListener onBookieAffiliationLinkClicked) {
        // A bookie image replaces the text layout. Without an image, only the bookie name is
        // shown.
        View bookieLayout = view.findViewById(R.id.bookie_layout);
        View bookieImageLayout = view.findViewById(R.id.bookie_image_layout);
        if (!StringUtils.isNullOrEmpty(pick.bookieImage)) {
            bookieLayout.setVisibility(View.GONE);
            bookieImageLayout.setVisibility(View.VISIBLE);
            //
            ImageView bookieImageView = view.findViewById(R.id.pick_bookie_image);
            Glide.with(view).load(pick.bookieImage).into(bookieImageView);

            ImageView affiliationSymbol = view.findViewById(R.id.bookie_affiliation_symbol);
            // The affiliation symbol and image taps need both a handler and a non-empty link.
            if (onBookieAffiliationLinkClicked != null && !StringUtils.isNullOrEmpty(pick.bookieAffiliationLink)) {
                affiliationSymbol.setVisibility(View.VISIBLE);

                bookieImageView.setOnClickListener(v -> onBookieAffiliationLinkClicked.click(view, pick) );
                affiliationSymbol.setOnClickListener(v -> onBookieAffiliationLinkClicked.click(view, pick) );
            } else {
                affiliationSymbol.setVisibility(View.GONE);
            }
        } else {
            bookieImageLayout.setVisibility(View.GONE);
            bookieLayout.setVisibility(View.VISIBLE);
            //
            TextView bookieTextView = view.findViewById(R.id.pick_bookie_text);
            bookieTextView.setText(pick.bookie);
        }
    }

    /**
     * Unlocked when the caller says it is the user's own pick or the signed-in user is the
     * tipster. Otherwise the stored id list decides for pending picks.
     */
    private static void setPickIsUnlocked(Pick pick, boolean isOwnPick) {
        boolean isUnlocked = isOwnPick;
        if (!isUnlocked) {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null && user.getUid().equals(pick.tipster.uid)) {
                isUnlocked = true;
            }
        }
        if (isUnlocked) {
            pick.isUnlocked = isUnlocked;
            return;
        }
        //
        Context context = App.mainActivity.getApplicationContext();
        JSONArray unlockedIds = LocalStorage.getUnlockedPickIds(context);
        int itemPosition = -1;
        // Linear scan of the stored ids for this pick's id; itemPosition stays -1 when absent.
        for (int index = 0; index < unlockedIds.length(); index++) {
            if (unlockedIds.optInt(index) == pick.id) {
                itemPosition = index;
                break;
            }
        }
        if (pick.getPickStatusEnum() == Pick.PickStatus.PENDING) {
            isUnlocked = itemPosition != -1;
        } else {
            // resolved picks are always visible; the stored unlock is no longer needed
            isUnlocked = true;
            if (itemPosition != -1) {
                unlockedIds.remove(itemPosition);
                LocalStorage.setUnlockedPickIds(context, unlockedIds);
            }
        }
        pick.isUnlocked = isUnlocked;
    }

    /**
     * Adds the id only when it is not already stored, so the list holds no duplicates. Then marks
     * the pick unlocked in memory.
     */
    private static void unlockPick(Pick pick) {
        Context context = App.mainActivity.getApplicationContext();
        JSONArray unlockedIds = LocalStorage.getUnlockedPickIds(context);
        int itemPosition = -1;
        for (int index = 0; index < unlockedIds.length(); index++) {
            if (unlockedIds.optInt(index) == pick.id) {
                itemPosition = index;
                break;
            }
        }
        if (itemPosition == -1) {
            unlockedIds.put(pick.id);
            LocalStorage.setUnlockedPickIds(context, unlockedIds);
        }
        pick.isUnlocked = true;
    }

    /**
     * Order matters: the footer check below reads the status row set by rellenarEstado and the
     * countdown set by actualizarTiempoRestanteEvento.
     */
    private static void mostrarOcultarContenido(View view, Pick pick) {
        rellenarEstado(view, pick);
        rellenarDatos(view, pick, true);
        actualizarTiempoRestanteEvento(view, pick);

        View reportLayout = view.findViewById(R.id.pick_report_layout);
        if (reportLayout != null) {
            // Overrides bindPick's earlier choice: reporting needs both an unlocked pick and a
            // signed-in user.
            reportLayout.setVisibility(pick.isUnlocked && FirebaseAuth.getInstance().getCurrentUser() != null ? View.VISIBLE : View.GONE);
        }

        View contentLayout = view.findViewById(R.id.pick_content_layout);
        if (contentLayout != null) {
            contentLayout.setVisibility(pick.isUnlocked ? View.VISIBLE : View.GONE);
        }

        View footerLayout = view.findViewById(R.id.pick_footer_layout);
        if (footerLayout != null) {
            // The footer shows for an unlocked pick with a visible status row or countdown.
            // Failing that, it shows when the details text is visible.
            boolean shouldBeVisible = pick.isUnlocked && (
                    view.findViewById(R.id.pick_status_layout).getVisibility() == View.VISIBLE ||
                    footerLayout.findViewById(R.id.pick_starts_in_layout).getVisibility() == View.VISIBLE
            );
            if (pick.isUnlocked && !shouldBeVisible) {
                View detailsText = footerLayout.findViewById(R.id.pick_details_text);
                shouldBeVisible = detailsText != null && detailsText.getVisibility() == View.VISIBLE;
            }
            footerLayout.setVisibility(shouldBeVisible ? View.VISIBLE : View.GONE);
        }

        View unlockContentButton = view.findViewById(R.id.pick_content_unlock_button);
        if (unlockContentButton != null) {
            // The unlock button is the inverse of the content: visible only while the pick is
            // locked.
            unlockContentButton.setVisibility(pick.isUnlocked ? View.GONE : View.VISIBLE);
        }
    }

}
