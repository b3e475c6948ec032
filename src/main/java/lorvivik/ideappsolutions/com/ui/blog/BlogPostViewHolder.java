/*
 * Fills one recycled blog-post row. The holder keeps an optional click listener from its
 * constructor, and bind, which the adapter calls for each position, attaches that listener to the
 * whole row and writes the post's image, title and date into the row's views.
 */
package lorvivik.ideappsolutions.com.ui.blog;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.framework.Fecha;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.models.BlogPost;

public class BlogPostViewHolder extends RecyclerView.ViewHolder {
    public interface BlogPostViewHolderListener {
        void onBlogPostClicked(BlogPost blogPost);
    }

    private BlogPostViewHolderListener listener;

    public BlogPostViewHolder(@NonNull View itemView, BlogPostViewHolderListener listener) {
        super(itemView);
        this.listener = listener;
    }

    /**
     * Every view is set again on each call, because a recycled row keeps showing the previous post
     * until its views are overwritten.
     */
    public void bind(final BlogPost blogPost) {
        View v = itemView;

        if (listener != null) {
            // The listener is fixed for each holder, so binding again only changes which post the
            // click reports.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    listener.onBlogPostClicked(blogPost);
                }
            });
        }

        ImageView blogPostImage = v.findViewById(R.id.blog_post_image);
        // The image is cropped to fill the view first and then given rounded corners with a
        // 16-pixel radius. Glide applies the transforms in order, so rounding before cropping
        // would round corners that the crop then cuts away.
        Glide
            .with(v)
            .load(blogPost.image)
            .transform(new CenterCrop(), new RoundedCorners(16))
            .into(blogPostImage);

        TextView titleText = v.findViewById(R.id.title_text);
        titleText.setText(blogPost.title);

        TextView dateText = v.findViewById(R.id.date_text);
        dateText.setText(
            Fecha.toSameDayDateTimeString(blogPost.date, App.getTimezoneId())
        );
    }
}
