/*
 * Adapts a shared ArrayList of TipsterPremiumType to a spinner, showing each type's square image
 * and description for both the closed view and the drop-down. fillItems appends an optional "all"
 * entry with id 0, then asynchronously appends the types from TipsterPremiumTypeApi.index and
 * passes success and an error message to the caller. Unlike the sport adapter, the image is loaded
 * inline and no background color is applied.
 */
package lorvivik.ideappsolutions.com.ui.tipsterpremiumtypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.api.CompletionListener;
import lorvivik.ideappsolutions.com.api.TipsterPremiumTypeApi;
import lorvivik.ideappsolutions.com.framework.StringUtils;
import lorvivik.ideappsolutions.com.models.TipsterPremiumType;

public class TipsterPremiumTypeSpinnerAdapter extends ArrayAdapter<TipsterPremiumType> {

    private final Context context;
    /**
     * Held by reference and also given to super, so items added here show once
     * notifyDataSetChanged runs.
     */
    private final ArrayList<TipsterPremiumType> items;

    public TipsterPremiumTypeSpinnerAdapter(@NonNull Context context, @NonNull ArrayList<TipsterPremiumType> items) {
        super(context, R.layout.tipster_premium_type_spinner_item, items);

        this.setDropDownViewResource(R.layout.sport_spinner_item);

        this.context = context;
        this.items = items;
    }

    public void fillItems(String allItemText, CompletionListener listener) {

        if(!StringUtils.isNullOrEmpty(allItemText)) {
            TipsterPremiumType item = new TipsterPremiumType();
            // An id of 0 makes TipsterSearchFilter ignore the premium-type criterion when this
            // entry is chosen.
            item.id = 0;
            item.description = allItemText;
            // Added before the request, so the "all" entry sits at position 0 ahead of the fetched
            // types.
            this.items.add(item);
        }

        TipsterPremiumTypeApi.index((success, data) -> {
            String message = null;
            if (success) {
                this.items.addAll(data);
                // The list was mutated directly, so the adapter must be told to redraw.
                this.notifyDataSetChanged();
            }
            else {
                // Only failures produce a message; on success the listener gets null.
                message = getContext().getString(R.string.tipster_premium_type_spinner_adapter_load_error);
            }

            if(listener != null) {
                listener.onComplete(success, message);
            }
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, so each row starts from the layout's defaults.
        View row = inflater.inflate(R.layout.tipster_premium_type_spinner_item, parent, false);

        TipsterPremiumType item = this.items.get(position);

        FrameLayout imageLayout = row.findViewById(R.id.image_layout);
        ImageView image = row.findViewById(R.id.image);

        // Without a square image the view is cleared so no earlier image stays, and the frame is
        // made INVISIBLE so its space is kept and text stays aligned.
        if (!StringUtils.isNullOrEmpty(item.imageSquare)) {
            Glide.with(imageLayout).load(item.imageSquare).fitCenter().into(image);
            imageLayout.setVisibility(View.VISIBLE);
        }
        else {
            Glide.with(imageLayout).clear(image);
            imageLayout.setVisibility(View.INVISIBLE);
        }


        // text
        TextView text = row.findViewById(R.id.text);
        text.setText(item.description);

        return row;
    }
}
