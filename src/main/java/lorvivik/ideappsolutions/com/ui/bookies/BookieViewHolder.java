/*
 * Fills one recycled bookie row from a Bookie. The row background and the button tint come from
 * bgColor, while the rating stars, the button text and the subtitle use fgColor, and the logo is
 * loaded with Glide. A tap on the row or on the review button calls onReviewButtonClicked, and a
 * tap on the image calls onAffiliationLinkClicked, both on the listener given to the constructor.
 */
package lorvivik.ideappsolutions.com.ui.bookies;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.framework.StringUtils;
import lorvivik.ideappsolutions.com.models.Bookie;

public class BookieViewHolder extends RecyclerView.ViewHolder {
    public interface BookieViewHolderListener {
        void onReviewButtonClicked(Bookie bookie);
        void onAffiliationLinkClicked(Bookie bookie);
    }

    private BookieViewHolderListener listener;

    public BookieViewHolder(@NonNull View itemView, BookieViewHolderListener listener) {
        super(itemView);
        this.listener = listener;
    }

    /**
     * Every color goes through Color.parseColor, which throws IllegalArgumentException for a
     * string it cannot parse, so bgColor and fgColor must be valid color strings such as
     * "#RRGGBB".
     */
    public void bind(Bookie bookie) {
        View v = itemView;

        View bookieLayout = v.findViewById(R.id.bookie_layout);
        bookieLayout.setBackgroundColor(Color.parseColor(bookie.bgColor));
        // The listener is called here without a null check, so every holder must be built with
        // one.
        bookieLayout.setOnClickListener(vv -> listener.onReviewButtonClicked(bookie));

        ImageView bookieImage = v.findViewById(R.id.bookie_image);
        Glide.with(v).load(bookie.image).into(bookieImage);
        bookieImage.setOnClickListener(vv -> listener.onAffiliationLinkClicked(bookie));

        RatingBar ratingBar = v.findViewById(R.id.rating_bar);
        ratingBar.setRating((float)bookie.lorvivikRating);
        ratingBar.setProgressTintList(
            ColorStateList.valueOf(Color.parseColor(bookie.fgColor))
        );

        Button viewReviewButton = v.findViewById(R.id.view_review_button);
        viewReviewButton.setBackgroundTintList(
            ColorStateList.valueOf(Color.parseColor(bookie.bgColor))
        );
        viewReviewButton.setTextColor(Color.parseColor(bookie.fgColor));
        viewReviewButton.setOnClickListener(vv -> listener.onReviewButtonClicked(bookie));

        TextView subtitleText = v.findViewById(R.id.subtitle_text);
        // An absent subtitle is set to "" instead of being skipped, so a recycled row does not
        // keep the previous bookie's subtitle.
        subtitleText.setText(StringUtils.isNullOrEmptyApi(bookie.subtitle) ? "" : bookie.subtitle);
        subtitleText.setTextColor(Color.parseColor(bookie.fgColor));
    }
}
