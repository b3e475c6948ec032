/*
 * Draws a sport's optional image with Glide and colors the frame behind it, using the sport's
 * color string or the app accent color when none is set. render replaces the frame's background
 * with a tinted rounded shape and hides the frame when there is no image URL.
 * renderWithBackgroundColor keeps the frame visible and only sets a tint on its existing
 * background.
 */
package lorvivik.ideappsolutions.com.ui.sports;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.framework.ColorUtils;
import lorvivik.ideappsolutions.com.framework.StringUtils;

public class SportImage {

    public static void render(View view, FrameLayout layoutImage, ImageView image, String imageUrl, String color) {
        if (!StringUtils.isNullOrEmpty(imageUrl)) {
            Glide.with(view).load(imageUrl).fitCenter().into(image);
            layoutImage.setVisibility(View.VISIBLE);
        } else {
            // Clearing removes any image already in the view and cancels a pending load for it.
            Glide.with(view).clear(image);
            // INVISIBLE rather than GONE keeps the frame's space, so text next to it stays
            // aligned.
            layoutImage.setVisibility(View.INVISIBLE);
        }

        // color background
        Drawable background = view.getResources().getDrawable(R.drawable.rounded_background, null);
        // SRC_ATOP paints the color only over the drawable's opaque pixels, so the rounded shape
        // is kept.
        background.setColorFilter(!StringUtils.isNullOrEmpty(color) ?
                        ColorUtils.fromString(color) :
                        view.getResources().getColor(R.color.colorAccent, null),
                PorterDuff.Mode.SRC_ATOP);

        layoutImage.setBackground(background);
    }

    public static void renderWithBackgroundColor(View view, FrameLayout layoutImage, ImageView image, String imageUrl, String color) {
        if (!StringUtils.isNullOrEmpty(imageUrl)) {
            Glide.with(view).load(imageUrl).fitCenter().into(image);
        } else {
            Glide.with(view).clear(image);
        }

        // color background
        ColorUtils.setBackgroundTintColor(layoutImage,
                !StringUtils.isNullOrEmpty(color) ?
                        ColorUtils.fromString(color) :
                        view.getResources().getColor(R.color.colorAccent, null));
    }
}
