/*
 * Holds the text views of one promo row and fills them from a Promo and the signed-in user's data.
 * The constructor looks up the six views once. bind runs for each position the list shows and
 * writes the code, the discount with a percent sign, the expiry time in the user's zone and two
 * colored status badges.
 */
package lorvivik.ideappsolutions.com.ui.myaccount.promos;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.framework.Fecha;
import lorvivik.ideappsolutions.com.framework.Numero;
import lorvivik.ideappsolutions.com.models.Promo;
import lorvivik.ideappsolutions.com.models.UserData;

public class PromoViewHolder extends RecyclerView.ViewHolder {
    public TextView codeTextView;
    public TextView discountPercentTextView;
    public TextView expirationDateLabelTextView;
    public TextView expirationDateTextView;
    public TextView isActiveTextView;
    public TextView isPublicTextView;

    public PromoViewHolder(@NonNull View itemView) {
        super(itemView);

        codeTextView = itemView.findViewById(R.id.code_text_view);
        discountPercentTextView = itemView.findViewById(R.id.discount_percent_text_view);
        expirationDateLabelTextView = itemView.findViewById(R.id.expiration_date_label_text_view);
        expirationDateTextView = itemView.findViewById(R.id.expiration_date_text_view);
        isActiveTextView = itemView.findViewById(R.id.is_active_text_view);
        isPublicTextView = itemView.findViewById(R.id.is_public_text_view);
    }

    /**
     * A holder is reused for other rows, so every view is set again on each call. The expiry label
     * and value are hidden together when expirationDate is null. Their text is only rewritten when
     * a date exists, so an older row's date can remain, but it stays hidden.
     */
    public void bind(Promo promo, UserData userData) {
        codeTextView.setText(promo.code);
        discountPercentTextView.setText(Numero.format(promo.discountPercent, 2) + "%");
        expirationDateLabelTextView.setVisibility(promo.expirationDate == null ? View.GONE : View.VISIBLE);
        expirationDateTextView.setVisibility(promo.expirationDate == null ? View.GONE : View.VISIBLE);
        if (promo.expirationDate != null) {
            // userData must be non-null whenever a date is present, since its zone is read here.
            expirationDateTextView.setText(Fecha.toDateTimeString(promo.expirationDate, userData.datetime_zone));
        }
        // Each flag picks both a string and a background: true gives the primary badge and false
        // the danger badge, so an inactive, non-public promo shows two danger badges.
        isActiveTextView.setText(promo.isActive ? R.string.my_account_promo_view_holder_is_active : R.string.my_account_promo_view_holder_not_is_active);
        isActiveTextView.setBackgroundResource(promo.isActive ? R.drawable.badge_label_primary : R.drawable.badge_label_danger);
        isPublicTextView.setText(promo.isPublic ? R.string.my_account_promo_view_holder_is_public : R.string.my_account_promo_view_holder_not_is_public);
        isPublicTextView.setBackgroundResource(promo.isPublic ? R.drawable.badge_label_primary : R.drawable.badge_label_danger);
    }
}
