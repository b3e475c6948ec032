/*
 * Fills a post row from an Activity: the tipster's avatar, the title, the post's age, the @alias,
 * the description and an optional attached image. Tapping the avatar opens the tipster's public
 * profile, and tapping the attached image opens an image screen; both go through the navigation
 * controller.
 */
package lorvivik.ideappsolutions.com.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.navigation.Navigation;

import com.bumptech.glide.Glide;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.framework.Fecha;
import lorvivik.ideappsolutions.com.framework.StringUtils;
import lorvivik.ideappsolutions.com.models.Activity;

public class ActivityPostViewHolder extends ActivityViewHolder {
    public ActivityPostViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    @Override
    public void bind(Activity activity) {
        super.bind(activity);

        // Se muestra la imagen del tipster
        ImageView tipsterImageView = itemView.findViewById(R.id.post_tipster_image);
        // A missing avatar shows the default picture, so a recycled row never keeps another
        // tipster's image.
        if (!StringUtils.isNullOrEmptyApi(activity.tipster.image)) {
            Glide.with(itemView).load(activity.tipster.image).circleCrop().into(tipsterImageView);
        } else {
            Glide.with(itemView).load(R.drawable.ic_default_picture).circleCrop().into(tipsterImageView);
        }
        tipsterImageView.setOnClickListener((v) -> onTipsterImageClicked(activity));

        // Se muestra el título de la publicación
        TextView titleTextView = itemView.findViewById(R.id.post_title_text);
        titleTextView.setText(activity.title);

        // Se muestra el tiempo transcurrido desde la publicación
        TextView timeTextView = itemView.findViewById(R.id.post_time_text);
        // The age is computed from the current time at bind time only, and it stays the same until
        // the row is bound again.
        String intervalString = Fecha.toIntervalString(System.currentTimeMillis(), activity.date);
        timeTextView.setText(intervalString);

        // Se muestra el nombre del tipster
        TextView tipsterNameTextView = itemView.findViewById(R.id.post_tipster_name_text);
        // The name always starts with @: alias "abc" gives "@abc", and an empty alias gives just
        // "@".
        String tipsterName = "@%s";
        if (!TextUtils.isEmpty(activity.tipster.alias)) {
            tipsterName = String.format(tipsterName, activity.tipster.alias);
        } else {
            tipsterName = String.format(tipsterName, "");
        }
        tipsterNameTextView.setText(tipsterName);

        // Se muestra la descripción
        TextView descriptionTextView = itemView.findViewById(R.id.post_description_text);
        descriptionTextView.setText(activity.description);

        // Se muestra la imagen adjunta
        ImageView contentImageView = itemView.findViewById(R.id.post_content_image);
        // Visibility and the click listener are set in both branches because holders are reused.
        // Without this reset, a post with no image could show, or open, the image of the post the
        // row held before.
        if (!StringUtils.isNullOrEmptyApi(activity.image)) {
            contentImageView.setVisibility(View.VISIBLE);
            Glide.with(itemView).load(activity.image).centerCrop().into(contentImageView);
            contentImageView.setOnClickListener((v) -> onContentImageClicked(activity));
        } else {
            contentImageView.setVisibility(View.GONE);
            contentImageView.setOnClickListener(null);
        }
    }

    private void onTipsterImageClicked(Activity activity) {
        Bundle args = new Bundle();
        args.putString("alias", activity.tipster.alias);
        args.putBoolean("requiereSesionIniciada", false);
        Navigation.findNavController(itemView).navigate(R.id.dest_public_profile, args);
    }

    private void onContentImageClicked(Activity activity) {
        // Checks the image again before navigating, and opens the image screen only for a
        // non-empty URL.
        if (!StringUtils.isNullOrEmpty(activity.image)) {
            Bundle args = new Bundle();
            args.putString("image", activity.image);
            Navigation.findNavController(itemView).navigate(R.id.dest_image_view, args);
        }
    }
}
