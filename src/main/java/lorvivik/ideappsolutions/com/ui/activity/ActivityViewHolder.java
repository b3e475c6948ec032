/*
 * Base row holder for the activity list. It keeps the row view in a protected field and offers a
 * bind hook that the subclasses override, each calling super first.
 */
package lorvivik.ideappsolutions.com.ui.activity;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import lorvivik.ideappsolutions.com.models.Activity;

public abstract class ActivityViewHolder extends RecyclerView.ViewHolder {
    protected View itemView;

    public ActivityViewHolder(@NonNull View itemView) {
        super(itemView);
        this.itemView = itemView;
    }

    public void bind(Activity activity) { }
}
