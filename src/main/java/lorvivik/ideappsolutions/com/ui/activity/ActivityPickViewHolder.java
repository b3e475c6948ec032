/*
 * Shows a pick activity through the shared pick layout helpers. It keeps the bound Pick so that
 * the fragment's one-second tick can refresh the event countdown of the pick the row shows now.
 */
package lorvivik.ideappsolutions.com.ui.activity;

import android.view.View;

import androidx.annotation.NonNull;

import lorvivik.ideappsolutions.com.models.Activity;
import lorvivik.ideappsolutions.com.models.Pick;
import lorvivik.ideappsolutions.com.ui.picks.PickViewHolderUtils;

public class ActivityPickViewHolder extends ActivityViewHolder {
    private Pick pick;
    private PickViewHolderUtils.OnClickListener headerClicklistener;
    private PickViewHolderUtils.OnClickListener buttonClickListener;

    public ActivityPickViewHolder(@NonNull View itemView, PickViewHolderUtils.OnClickListener headerListener, PickViewHolderUtils.OnClickListener buttonListener) {
        super(itemView);
        headerClicklistener = headerListener;
        buttonClickListener = buttonListener;
    }

    @Override
    public void bind(Activity activity) {
        super.bind(activity);
        // Stored for actualizarTiempoRestanteEvento and replaced on every rebind, since rows are
        // recycled.
        pick = activity.pick;
        PickViewHolderUtils.bindPickWithHeader(itemView, pick, false, headerClicklistener, buttonClickListener, null, null, null);
    }

    public void actualizarTiempoRestanteEvento() {
        // Before the first bind, or for an activity without a pick, there is no countdown to
        // update.
        if (pick != null) {
            PickViewHolderUtils.actualizarTiempoRestanteEvento(itemView, pick);
        }
    }
}
