/*
 * Holds the views of one tipster row, looked up once when the row is created, so that binding code
 * can fill the fields directly without searching the row again each time. Every field is public
 * and is assigned only by this constructor. An id the inflated row lacks leaves that field null.
 */
package lorvivik.ideappsolutions.com.ui.tipsters;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import lorvivik.ideappsolutions.com.R;

public class TipsterViewHolder extends RecyclerView.ViewHolder {
    public ImageView tipsterImage;
    public TextView tipsterNameText;
    public ImageView tipsterPremiumTypeImage;
    public FrameLayout sportImageLayout;
    public ImageView sportImage;
    public TextView scoreText;
    public TextView picksText;
    public TextView profitText;
    public TextView yieldText;
    public FrameLayout chatLayout;
    public ImageView chatImage;
    /**
     * Ten status icons in layout order: index 0 holds pick_status_1 and index 9 holds
     * pick_status_10.
     */
    public ImageView[] pickStatusImage;
    public RatingBar ratingBar;

    public TipsterViewHolder(View itemView) {
        super(itemView);

        tipsterImage = itemView.findViewById(R.id.pick_tipster_image);
        tipsterPremiumTypeImage = itemView.findViewById(R.id.tipster_premium_type_image);
        tipsterNameText = itemView.findViewById(R.id.pick_tipster_name_text);
        sportImageLayout = itemView.findViewById(R.id.sport_image_layout);
        sportImage = itemView.findViewById(R.id.sport_image);
        scoreText = itemView.findViewById(R.id.score_text);
        picksText = itemView.findViewById(R.id.picks_text);
        profitText = itemView.findViewById(R.id.profit_text);
        yieldText = itemView.findViewById(R.id.yield_text);
        chatLayout = itemView.findViewById(R.id.chat_layout);
        chatImage = itemView.findViewById(R.id.send_message_image);
        ratingBar = itemView.findViewById(R.id.rating_bar);
        // The size is fixed at 10. Adding or removing status views in the row layout means
        // changing this size and the assignments below together.
        pickStatusImage = new ImageView[10];
        pickStatusImage[0] = itemView.findViewById(R.id.pick_status_1);
        pickStatusImage[1] = itemView.findViewById(R.id.pick_status_2);
        pickStatusImage[2] = itemView.findViewById(R.id.pick_status_3);
        pickStatusImage[3] = itemView.findViewById(R.id.pick_status_4);
        pickStatusImage[4] = itemView.findViewById(R.id.pick_status_5);
        pickStatusImage[5] = itemView.findViewById(R.id.pick_status_6);
        pickStatusImage[6] = itemView.findViewById(R.id.pick_status_7);
        pickStatusImage[7] = itemView.findViewById(R.id.pick_status_8);
        pickStatusImage[8] = itemView.findViewById(R.id.pick_status_9);
        pickStatusImage[9] = itemView.findViewById(R.id.pick_status_10);
    }
}
