/*
 * Paints a sport badge. The optional icon is loaded into the layers image view, and the base frame
 * gets a rounded background tinted with the sport color; with no color given, the app accent color
 * is used.
 */
package lorvivik.ideappsolutions.com.ui;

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
    public static void render(View v, FrameLayout base, ImageView layers, String imageUrl, String color) {
        if (!StringUtils.isNullOrEmpty(imageUrl)) {
            Glide.with(v).load(imageUrl).fitCenter().into(layers);
        } else {
            // Clearing matters for reused views: otherwise a previous sport's icon would stay on
            // screen.
            Glide.with(v).clear(layers);
        }

        Drawable base3d = v.getResources().getDrawable(R.drawable.rounded_background, null);
        int baseColor = !StringUtils.isNullOrEmpty(color) ? ColorUtils.fromString(color) : v.getResources().getColor(R.color.colorAccent, null);
        base3d.setColorFilter(baseColor, PorterDuff.Mode.SRC_ATOP);
        base.setBackground(base3d);
    }
}
