/*
 * Row holder for a free pick: it keeps the four click callbacks given at construction and the last
 * bound pick, and leaves all drawing to PickViewHolderUtils. bind must run before
 * actualizarTiempoRestanteEvento has any effect, because the refresh redraws the event's remaining
 * time from the stored pick.
 */
package lorvivik.ideappsolutions.com.ui.picks;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import lorvivik.ideappsolutions.com.models.Pick;

public class FreePickViewHolder extends RecyclerView.ViewHolder {

    private PickViewHolderUtils.OnClickListener buttonClickListener;
    private PickViewHolderUtils.OnClickListener headerClicklistener;
    private PickViewHolderUtils.OnClickListener pickReportClickListener;
    private PickViewHolderUtils.OnClickListener bookieAffiliationLinkClickListener;
    /**
     * Last pick passed to bind; null until the first bind, and read by the remaining-time refresh.
     */
    private Pick pick;

    public FreePickViewHolder(View itemView, Fragment fragment, PickViewHolderUtils.OnClickListener headerClicklistener, PickViewHolderUtils.OnClickListener buttonClickListener,
                              PickViewHolderUtils.OnClickListener bookieAffiliationLinkClickListener,
                              PickViewHolderUtils.OnClickListener pickReportClickListener) {
        super(itemView);
        this.headerClicklistener = headerClicklistener;
        this.buttonClickListener = buttonClickListener;
        this.bookieAffiliationLinkClickListener = bookieAffiliationLinkClickListener;
        this.pickReportClickListener = pickReportClickListener;
    }

    public void bind(final Pick pick) {
        this.pick = pick;
        // Passes the stored callbacks positionally; the true flag and the null callback slot are
        // the same for every free pick.
        PickViewHolderUtils.bindPickWithHeader(itemView, this.pick, true, this.headerClicklistener, this.buttonClickListener, null, this.bookieAffiliationLinkClickListener, this.pickReportClickListener);
    }

    public void actualizarTiempoRestanteEvento() {
        // Before the first bind there is no pick, so the refresh does nothing.
        if (pick != null) {
            PickViewHolderUtils.actualizarTiempoRestanteEvento(itemView, pick);
        }
    }
}
