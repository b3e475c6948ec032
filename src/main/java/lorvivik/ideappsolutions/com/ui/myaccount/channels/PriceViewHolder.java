/*
 * A RecyclerView row holder for one Price. The constructor finds the label and menu button once,
 * and bind writes the amount from Moneda.format, a slash, and the quantity-and-plan text from
 * Price.quantityAndPlanDescription.
 */
package lorvivik.ideappsolutions.com.ui.myaccount.channels;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.framework.Moneda;
import lorvivik.ideappsolutions.com.models.Price;

public class PriceViewHolder extends RecyclerView.ViewHolder {

    public TextView priceText;
    public ImageButton menuButton;

    public PriceViewHolder(@NonNull View itemView) {
        super(itemView);
        priceText = itemView.findViewById(R.id.price_text);
        menuButton = itemView.findViewById(R.id.menu_button);
    }

    public void bind(Price price) {
        String planDescripcion = price.quantityAndPlanDescription(itemView.getResources());
        String priceText = Moneda.format(price.price) + " / " + planDescripcion;
        this.priceText.setText(priceText);
    }
}
