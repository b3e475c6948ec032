/*
 * Shows one sport in a picks list row: the view lookups happen once in the constructor, and bind
 * redraws the image through SportImage.render and toggles a check mark for the selected state.
 */
package lorvivik.ideappsolutions.com.ui.picks;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.models.Sport;
import lorvivik.ideappsolutions.com.ui.SportImage;

public class SportViewHolder extends RecyclerView.ViewHolder {

    private FrameLayout sportImageLayout;
    private ImageView sportImage;
    private ImageView checkImage;

    public SportViewHolder(View itemView) {
        super(itemView);

        sportImageLayout = itemView.findViewById(R.id.sport_image_layout);
        sportImage = itemView.findViewById(R.id.sport_image);
        checkImage = itemView.findViewById(R.id.check_image);
    }

    /**
     * INVISIBLE rather than GONE keeps the check mark's space, so a row keeps the same layout
     * whether or not it is checked.
     */
    public void bind(Sport sport, boolean checked) {
        SportImage.render(itemView, sportImageLayout, sportImage, sport.image, sport.color);

        checkImage.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
    }
}
