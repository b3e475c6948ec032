/*
 * Fills one row of the subscriptions list. The row shows the channel image, cropped to a circle
 * with Glide, and the channel name. It also shows the start date and, if present, the end date,
 * both formatted in the app's time zone. It wires the unsubscribe and more-details buttons to a
 * listener passed in by the adapter. The unsubscribe button is hidden for premium or official
 * subscriptions.
 */
package lorvivik.ideappsolutions.com.ui.myaccount;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.framework.Fecha;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.models.Subscription;

public class SubscriptionViewHolder extends RecyclerView.ViewHolder {
    /**
     * Supplied by the adapter for each holder. Both button handlers hand the bound subscription to
     * it.
     */
    private SubscriptionViewHolderListener listener;

    public SubscriptionViewHolder(@NonNull View itemView, SubscriptionViewHolderListener listener) {
        super(itemView);
        this.listener = listener;
    }

    /**
     * Rows are recycled, so every call sets every view, including the empty end-date text and both
     * states of the button's visibility. This stops a reused row from keeping the previous
     * subscription's values. The click handlers capture this call's subscription.
     */
    public void bind(Subscription subscription) {
        View view = itemView;
        ImageView channelImageImage = view.findViewById(R.id.channel_image);
        Glide.with(view)
                .load(subscription.channelImage)
                .circleCrop()
                .into(channelImageImage);

        TextView channelNameText = view.findViewById(R.id.channel_name_text);
        channelNameText.setText(subscription.channelName);

        TextView startDateText = view.findViewById(R.id.subscription_start_date_text);
        String timezone_id = App.getTimezoneId();
        // Joins the "from" label, a space and the formatted date, using the time zone id from
        // App.getTimezoneId.
        startDateText.setText(view.getResources().getString(R.string.subscription_view_holder_from) + " " + Fecha.toDateTimeMonth3String(subscription.startDate, true, timezone_id));
        TextView endDateText = view.findViewById(R.id.subscription_end_date_text);
        String endDateString = "";
        // A null end date leaves the text empty instead of showing only the "to" label.
        if (subscription.endDate != null) {
            endDateString = view.getResources().getString(R.string.subscription_view_holder_to) + " " + Fecha.toDateTimeMonth3String(subscription.endDate, true, timezone_id);
        }
        endDateText.setText(endDateString);

        Button unsubscribeButton = view.findViewById(R.id.unsubscribe_button);
        // Premium and official subscriptions get no unsubscribe button. For every other
        // subscription the button is shown again and given a handler.
        if (subscription.isPremium || subscription.isOfficial) {
            unsubscribeButton.setVisibility(View.GONE);
        } else {
            unsubscribeButton.setVisibility(View.VISIBLE);
            unsubscribeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onUnsubscribeButtonClicked(subscription);
                }
            });
        }

        Button moreDetailsButton = view.findViewById(R.id.more_details_button);
        moreDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMoreDetailsButtonClicked(subscription);
            }
        });
    }

    public interface SubscriptionViewHolderListener {
        void onUnsubscribeButtonClicked(Subscription subscription);
        void onMoreDetailsButtonClicked(Subscription subscription);
    }
}
