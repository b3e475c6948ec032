/*
 * Adapts a shared ArrayList of Sport to a spinner, drawing each row, both closed and in the
 * drop-down, from the same layout with SportImage.render. fillSports first appends an optional
 * "all" entry with id 0, then asynchronously appends the sports returned by SportApi.list and
 * reports the outcome to the caller. Each call appends again rather than replacing the list.
 */
package lorvivik.ideappsolutions.com.ui.sports;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.api.CompletionListener;
import lorvivik.ideappsolutions.com.api.SportApi;
import lorvivik.ideappsolutions.com.framework.StringUtils;
import lorvivik.ideappsolutions.com.models.Sport;

public class SportSpinnerAdapter extends ArrayAdapter<Sport> {

    private Context context;
    /**
     * The same list passed to super, so direct changes here are what ArrayAdapter shows once
     * notified.
     */
    private ArrayList<Sport> sports;

    public SportSpinnerAdapter(@NonNull Context context, @NonNull ArrayList<Sport> sports) {
        super(context, R.layout.sport_spinner_item, sports);

        this.setDropDownViewResource(R.layout.sport_spinner_item);

        this.context = context;
        this.sports = sports;
    }

    public void fillSports(String allItemText, CompletionListener listener) {

        if(!StringUtils.isNullOrEmpty(allItemText)) {

            // add toda item
            Sport sport = new Sport();
            // TipsterSearchFilter treats a sport id of 0 as "no sport filter", so picking this
            // entry turns the filter off.
            sport.id = 0;
            sport.name = allItemText;
            // Added before the request, so it stays at position 0, ahead of every fetched sport.
            this.sports.add(sport);
        }

        SportApi.list((success, data) -> {
            String message = null;
            if (success) {
                this.sports.addAll(data);
                // Needed because the list was changed directly rather than through
                // ArrayAdapter.add.
                this.notifyDataSetChanged();
            }
            else {
                // The message is null on success and holds a localized error only on failure.
                message = getContext().getString(R.string.sport_spinner_adapter_load_error);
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

    /**
     * Inflates a new row on every call; convertView is not reused.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.sport_spinner_item, parent, false);

        Sport sport = this.sports.get(position);

        // image
        SportImage.render(
                row,
                row.findViewById(R.id.sport_image_layout),
                row.findViewById(R.id.sport_image),
                sport.image,
                sport.color);

        // text
        TextView sportText = row.findViewById(R.id.sport_text);
        sportText.setText(sport.name);

        return row;
    }
}
