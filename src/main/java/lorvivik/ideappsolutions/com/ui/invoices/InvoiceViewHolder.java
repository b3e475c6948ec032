/*
 * Binds one Invoice into a list row, showing its document number, channel, date and total, and
 * forwards taps on the row's download link to the listener given when the holder was created.
 */
package lorvivik.ideappsolutions.com.ui.invoices;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.framework.Fecha;
import lorvivik.ideappsolutions.com.framework.Moneda;
import lorvivik.ideappsolutions.com.models.Invoice;

public class InvoiceViewHolder extends RecyclerView.ViewHolder
{
    // Interfaces

    public interface InvoiceViewHolderListener
    {
        void onDownloadButtonClicked(Invoice invoice);
    }

    // Métodos públicos

    public InvoiceViewHolder(@NonNull View itemView, InvoiceViewHolderListener listener)
    {
        super(itemView);
        // The listener is fixed for the life of the holder, while bind is called again each time
        // the row is reused for another invoice.
        this.listener = listener;
    }

    public void bind(Invoice invoice)
    {
        View view = itemView;
        TextView documentNumberText = view.findViewById(R.id.document_number_text);
        documentNumberText.setText(invoice.documentNumber);
        TextView channelNameText = view.findViewById(R.id.channel_name_text);
        channelNameText.setText(invoice.channelName);
        TextView invoiceDateText = view.findViewById(R.id.invoice_date_text);

        // A null date leaves the text unchanged, so a reused row keeps whatever date it showed
        // before.
        if (invoice.date != null)
            invoiceDateText.setText(Fecha.toDateMonth3String(invoice.date, "UTC"));

        TextView invoiceTotalText = view.findViewById(R.id.invoice_total_text);
        invoiceTotalText.setText(Moneda.format(invoice.total));
        TextView downloadLinkText = view.findViewById(R.id.download_link);
        // The click listener is replaced on every bind so that a tap always reports the invoice
        // currently bound to the row.
        downloadLinkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                listener.onDownloadButtonClicked(invoice);
            }
        });
    }

    // Variables

    private InvoiceViewHolderListener listener;
}
