package lorvivik.ideappsolutions.com.ui.mispronosticos;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import lorvivik.ideappsolutions.com.models.Pick;
import lorvivik.ideappsolutions.com.ui.picks.PickViewHolderUtils;

// Provide a reference to the views for each data item
// Complex data items may need more than one view per item, and
// you provide access to all the views for a data item in a view holder
public class MisPronosticosPickViewHolder extends RecyclerView.ViewHolder {
    private Pick pick;
    private PickViewHolderUtils.OnClickListener pickDetailsClickListener;
    private PickViewHolderUtils.OnClickListener pickCorrectClickListener;
    private PickViewHolderUtils.OnClickListener bookieAffiliationLinkClickListener;
    private PickViewHolderUtils.OnClickListener pickReportClickListener;

    public MisPronosticosPickViewHolder(View v,
            PickViewHolderUtils.OnClickListener pickDetailsClickListener,
            PickViewHolderUtils.OnClickListener pickCorrectClickListener,
            PickViewHolderUtils.OnClickListener bookieAffiliationLinkClickListener,
            PickViewHolderUtils.OnClickListener pickReportClickListener) {
        super(v);

        this.pickDetailsClickListener = pickDetailsClickListener;
        this.pickCorrectClickListener = pickCorrectClickListener;
        this.bookieAffiliationLinkClickListener = bookieAffiliationLinkClickListener;
        this.pickReportClickListener = pickReportClickListener;
    }

    public void bind(Pick pick) {
        // Guardamos el pick
        this.pick = pick;

        // Actualizamos los datos de la vista
        if (this.pick != null) {
            // The flag passed as true is fixed for this list. The four listeners are those given
            // when the holder was created.
            PickViewHolderUtils.bindPick(itemView, this.pick, true, pickDetailsClickListener,
                    pickCorrectClickListener, bookieAffiliationLinkClickListener, pickReportClickListener);
        }
    }

    public void actualizarTiempoRestanteEvento() {
        // Holders created but never bound have no pick, and the timer skips them.
        if (pick != null) {
            PickViewHolderUtils.actualizarTiempoRestanteEvento(itemView, pick);
        }
    }
}
