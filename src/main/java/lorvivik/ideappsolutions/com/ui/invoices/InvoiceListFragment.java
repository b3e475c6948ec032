/*
 * Shows one month of the signed-in user's invoices, either issued or received according to a flag
 * kept in the fragment arguments, with the month's summed total and a PDF download per row.
 * onViewCreated wires the views and draws the DATA state. Each onResume then either loads the
 * selected month through InvoiceApi.list or switches to the no-user state. The month picker and
 * the list callback share the anyo/mes fields and one invoices list that the adapter reads by
 * reference. A download opens the PDF from the public Downloads folder if it is already there;
 * otherwise it enqueues a DownloadManager request and opens the file when the completion broadcast
 * for lastDownloadId arrives.
 */
package lorvivik.ideappsolutions.com.ui.invoices;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.api.InvoiceApi;
import lorvivik.ideappsolutions.com.firebase.FbUser;
import lorvivik.ideappsolutions.com.framework.Fecha;
import lorvivik.ideappsolutions.com.framework.Moneda;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.models.Invoice;
import lorvivik.ideappsolutions.com.ui.BaseFragment;
import lorvivik.ideappsolutions.com.ui.MonthYearPickerDialog;
import lorvivik.ideappsolutions.com.ui.NoUserFragment;
import lorvivik.ideappsolutions.com.ui.ProgressDialog;

public class InvoiceListFragment extends BaseFragment
{
    // Constantes

    private enum Estado
    {
        /**
         * No signed-in user: actualizar shows the login fragment and hides the whole invoice
         * layout.
         */
        NO_USER,
        /**
         * A load finished with an empty list, or failed: the no-invoices text replaces the list.
         */
        NO_DATA,
        /**
         * The list is shown; onViewCreated also uses this state before any data has arrived.
         */
        DATA
    }

    // Interfaces

    public interface LoadingChangedListener
    {
        /**
         * Receives true when loadInvoices starts and false once its result has been applied; if
         * the fragment is destroyed before the result arrives, false is never sent.
         */
        void loadingChanged(boolean loading);
    }

    // Clases

    private class InvoicesAdapter extends RecyclerView.Adapter<InvoiceViewHolder>
    {
        // Variables privadas

        private ArrayList<Invoice> invoices;

        // Métodos públicos

        public InvoicesAdapter(ArrayList<Invoice> invoices)
        {
            // Keeps the fragment's own list rather than a copy, so loadInvoices can refill it in
            // place and only has to call notifyDataSetChanged.
            this.invoices = invoices;
        }

        // RecyclerView.Adapter

        @NonNull
        @Override
        public InvoiceViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType)
        {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            View view = inflater.inflate(R.layout.view_holder_invoice, viewGroup, false);
            // Every row forwards its download tap to the fragment's downloadInvoice.
            return new InvoiceViewHolder(view, new InvoiceViewHolder.InvoiceViewHolderListener() {
                @Override
                public void onDownloadButtonClicked(Invoice invoice)
                {
                    downloadInvoice(invoice);
                }
            });
        }

        @Override
        public void onBindViewHolder(@NonNull InvoiceViewHolder holder, int position)
        {
            // A position past the end of the list leaves the holder showing whatever it was last
            // bound to.
            if (position < invoices.size())
                holder.bind(invoices.get(position));
        }

        @Override
        public int getItemCount()
        {
            // Read live from the shared list, so clearing it in onResume or in a load result
            // changes the count immediately.
            return invoices.size();
        }
    }

    // Variables privadas

    private boolean issuedInvoices;
    /**
     * Selected year; 0 means unset, and onViewCreated then fills in the current year and month.
     * Being a field of the fragment, it survives view recreation.
     */
    private int anyo;
    /**
     * Selected month, 1-based (1..12), because actualizar indexes the month-name array with mes -
     * 1.
     */
    private int mes;
    /**
     * Earliest year offered by the month picker, taken from the account's creation time in
     * onResume; it stays 0 until a signed-in user has been seen.
     */
    private int anyoMin;
    /**
     * The one list shared with the adapter; loads clear and refill it and never replace it.
     */
    private ArrayList<Invoice> invoices = new ArrayList<>();
    /**
     * Colour of the total when it is positive; colorValorRojo is used when it is negative and
     * colorValorDefecto when it is exactly zero.
     */
    private int colorValorVerde;
    private int colorValorRojo;
    private int colorValorDefecto;
    /**
     * Id of the most recently enqueued PDF download, or -1 if none. Each receiver acts only on a
     * broadcast carrying this id.
     */
    private long lastDownloadId = -1;
    /**
     * True between the start of a load and the point where its result is applied; getInvoicesCount
     * reports null while it is set.
     */
    private boolean loading;

    // Métodos públicos

    public InvoiceListFragment()
    {
    }

    /**
     * The flag goes into the arguments rather than a field because the system recreates fragments
     * through the no-argument constructor and restores their arguments, so onViewCreated can
     * always read it back.
     */
    public InvoiceListFragment(boolean issuedInvoices)
    {
        Bundle args = new Bundle();
        args.putBoolean("issuedInvoices", issuedInvoices);
        setArguments(args);
    }

    public int getAnyo()
    {
        return anyo;
    }

    public int getMes()
    {
        return mes;
    }

    public Integer getInvoicesCount()
    {
        // Returns null while a load is running, so callers can tell "not known yet" apart from
        // zero invoices.
        return loading ? null : invoices.size();
    }

    public void setLoadingChangedListener(LoadingChangedListener loadingChangedListener)
    {
        this.loadingChangedListener = loadingChangedListener;
    }

    // Métodos privados

    private void setLoading(boolean loading)
    {
        // The field is updated before the listener is notified, so a listener that calls
        // getInvoicesCount already sees the new state.
        this.loading = loading;

        if (loadingChangedListener != null)
            loadingChangedListener.loadingChanged(loading);
    }

    // BaseFragment

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_invoice_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // requireArguments throws if the fragment was built with the no-argument constructor and
        // never given arguments.
        issuedInvoices = requireArguments().getBoolean("issuedInvoices");
        colorValorVerde = getResources().getColor(R.color.colorValorVerde, null);
        colorValorRojo = getResources().getColor(R.color.colorValorRojo, null);
        colorValorDefecto = getResources().getColor(R.color.colorPrimaryDark, null);
        invoicesLayout = view.findViewById(R.id.invoices_layout);
        invoicesHeaderLayout = view.findViewById(R.id.invoices_header_layout);
        // The header and, further down, the Excel footer appear only for issued invoices.
        invoicesHeaderLayout.setVisibility(issuedInvoices ? View.VISIBLE : View.GONE);
        progressBar = view.findViewById(R.id.progress_bar);
        noInvoicesText = view.findViewById(R.id.no_invoices_text);
        noInvoicesText.setText(issuedInvoices ? R.string.fragment_invoice_list_no_data : R.string.fragment_invoice_list_no_data_received);
        // The login prompt is a child fragment declared in this layout; its button navigates to
        // the login destination.
        noUserFragment = (NoUserFragment) getChildFragmentManager().findFragmentById(R.id.no_user_fragment);
        noUserFragment.setLoginButtonClickListener(new NoUserFragment.OnLoginButtonClickListener() {
            @Override
            public void onLoginButtonClicked() {
                Navigation.findNavController(view).navigate(R.id.dest_login);
            }
        });

        // A month chosen earlier is kept when the view is recreated, for example on returning from
        // another destination, because anyo is then no longer 0.
        if (anyo == 0)
            calcularAnyoMesActual();

        totalInvoicesText = view.findViewById(R.id.total_invoices_text);
        dateButton = view.findViewById(R.id.date_button);
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dateButtonClicked();
            }
        });
        invoicesRecyclerView = view.findViewById(R.id.invoices_recycler);
        invoicesRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        invoicesLayoutManager = new LinearLayoutManager(getContext());
        invoicesRecyclerView.setLayoutManager(invoicesLayoutManager);
        invoicesAdapter = new InvoicesAdapter(invoices);
        invoicesRecyclerView.setAdapter(invoicesAdapter);
        // The footer button leads to the Excel export screen, which exports issued invoices only.
        view.findViewById(R.id.footer_layout).setVisibility(issuedInvoices ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.download_excel_button).setOnClickListener((View v) ->
        {
            NavHostFragment.findNavController(InvoiceListFragment.this).navigate(R.id.dest_invoices_download_excel);
        });
        // Draws the list state straight away so the date button is labelled before onResume
        // decides between loading and the no-user state.
        actualizar(Estado.DATA);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The user is checked on every resume, so signing in or out on another screen takes effect
        // on return.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if (user != null)
        {
            // anyoMin must be set before the user can open the picker, and it is refreshed here in
            // case the signed-in account changed.
            calcularAnyoMin(user);
            loadInvoices();
        }
        else
        {
            progressBar.setVisibility(View.GONE);
            // Clearing the list makes actualizarTotal show a total of zero for the no-user state.
            invoices.clear();
            actualizar(Estado.NO_USER);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    private void calcularAnyoMin(FirebaseUser user)
    {
        // The creation timestamp is in milliseconds; Calendar turns it into the calendar year in
        // the device's default time zone.
        Date d = Fecha.dateFromMilliseconds(user.getMetadata().getCreationTimestamp());
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        anyoMin = c.get(Calendar.YEAR);
    }

    private void calcularAnyoMesActual()
    {
        Date d = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        anyo = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so adding 1 turns January's 0 into 1, matching the 1..12
        // range actualizar expects.
        mes = 1 + c.get(Calendar.MONTH);
    }

    private void dateButtonClicked()
    {
        FragmentManager fm = getChildFragmentManager();
        MonthYearPickerDialog dialog = MonthYearPickerDialog.newInstance(anyoMin, mes, anyo);
        dialog.setOnOkButtonClickedListener(new MonthYearPickerDialog.OnOkButtonClickedListener() {
            @Override
            public void onOkButtonClicked(int mes, int anyo)
            {
                // The new month and year are stored before reloading so that the request and the
                // date button label both use them.
                InvoiceListFragment.this.mes = mes;
                InvoiceListFragment.this.anyo = anyo;
                loadInvoices();
            }
        });
        dialog.show(fm, null);
    }

    private void loadInvoices()
    {
        // The spinner appears only when nothing is on screen; during a refresh the old rows stay
        // visible until the result replaces them.
        if (invoices.isEmpty())
            progressBar.setVisibility(View.VISIBLE);

        setLoading(true);
        InvoiceApi.list(anyo, mes, issuedInvoices, new InvoiceApi.ListListener() {
            @Override
            public void onComplete(boolean success, ArrayList<Invoice> items)
            {
                // The callback can arrive after the fragment has been destroyed; in that case the
                // result is dropped and the views are left alone.
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED))
                {
                    progressBar.setVisibility(View.GONE);
                    // The list is cleared even on failure, so a failed load looks the same as a
                    // month with no invoices.
                    invoices.clear();

                    if (success)
                        invoices.addAll(items);

                    invoicesAdapter.notifyDataSetChanged();
                    actualizar(invoices.isEmpty() ? Estado.NO_DATA : Estado.DATA);
                    // Loading is cleared last so that a listener calling getInvoicesCount receives
                    // the new count rather than null.
                    setLoading(false);
                }
            }
        });
    }

    private void actualizar(Estado estado)
    {
        // The child fragment's view can still be null; only this fragment's own views are updated
        // in that case.
        View userFragmentView = noUserFragment.getView();

        if (userFragmentView != null)
            userFragmentView.setVisibility(estado == Estado.NO_USER ? View.VISIBLE : View.GONE);

        invoicesLayout.setVisibility(estado == Estado.NO_USER ? View.GONE : View.VISIBLE);
        invoicesRecyclerView.setVisibility(estado == Estado.DATA ? View.VISIBLE : View.GONE);
        noInvoicesText.setVisibility(estado == Estado.NO_DATA ? View.VISIBLE : View.GONE);
        // The label is the month name followed by the year; mes 3 selects index 2 of the name
        // array.
        String s = String.format("%s %s", Fecha.nombresMeses(getResources())[mes - 1], anyo);
        dateButton.setText(s);
        actualizarTotal();
    }

    private void actualizarTotal()
    {
        // Sums every invoice total; an empty list gives 0, which takes the default colour.
        double total = 0;

        for (int i = 0; i < invoices.size(); i++)
            total += invoices.get(i).total;

        totalInvoicesText.setText(Moneda.format(total));
        int color = colorValorDefecto;

        // For example, totals of 100 and -150 sum to -50, so the text is drawn in red.
        if (total > 0)
            color = colorValorVerde;
        else if (total < 0)
            color = colorValorRojo;

        totalInvoicesText.setTextColor(color);
    }

    // Abre el archivo si ya se ha descargado; si no, crea un manager para descargarlo y lo abre
    // cuando se termina de descargar.

    private void downloadInvoice(Invoice invoice)
    {
        // The file name depends only on the document number, so the existence check and the
        // download destination refer to the same path.
        String fileName = "invoice-" + invoice.documentNumber + ".pdf";
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + fileName);

        // If a file with that name is already in Downloads it is opened and nothing is downloaded.
        if (openPdf(file))
            return;

        // The token arrives asynchronously; if it cannot be obtained, nothing is shown and no
        // download starts.
        FbUser.getUserToken((boolean success, String authToken) -> {
            if (success)
            {
                ProgressDialog progressDialog = ProgressDialog.newInstance(null, getString(R.string.invoice_list_fragment_downloading_invoice));
                progressDialog.show(getChildFragmentManager(), null);
                Map<String, String> params = App.getWebViewParams();
                // This request sends no Authorization header, so the token travels as a URL
                // parameter, Base64-encoded from its UTF-8 bytes.
                params.put("authToken", new String(Base64.encode(authToken.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT), StandardCharsets.UTF_8));
                Uri link = Uri.parse(App.buildUrl(false, Arrays.asList("account", "invoices", String.valueOf(invoice.id), "download"), params));
                DownloadManager.Request request = new DownloadManager.Request(link);
                request.setTitle(fileName);
                request.setMimeType("application/pdf");
                request.allowScanningByMediaScanner();
                request.setAllowedOverMetered(true);
                // Saving under the same name that was checked above lets later taps open the
                // stored copy directly.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                DownloadManager downloadManager = (DownloadManager) getMainActivity().getSystemService(Context.DOWNLOAD_SERVICE);

                BroadcastReceiver receiver = new BroadcastReceiver()
                {
                    @Override
                    public void onReceive(Context context, Intent intent)
                    {
                        // ACTION_DOWNLOAD_COMPLETE fires for every finished download, so the id is
                        // compared with the one stored at enqueue time.
                        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                        if (downloadId != -1 && downloadId == lastDownloadId)
                        {
                            // The receiver unregisters before the isAdded check, so it is removed
                            // even when the fragment has already left the screen.
                            context.unregisterReceiver(this);

                            if (!isAdded())
                                return;

                            progressDialog.dismissAllowingStateLoss();
                            DownloadManager.Query query = new DownloadManager.Query();
                            query.setFilterById(downloadId);
                            Cursor c = downloadManager.query(query);

                            // The cursor can be empty if the download entry has been removed; then
                            // the dialog just closes.
                            if (c.moveToFirst())
                            {
                                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));

                                // Only a successful download opens the PDF; any other status only
                                // dismisses the progress dialog.
                                if (status == DownloadManager.STATUS_SUCCESSFUL)
                                    openPdf(file);
                            }

                            c.close();
                        }
                    }
                };

                // The receiver is registered on the activity, so it can outlive this fragment's
                // view. It is exported so that the system download service can deliver the
                // broadcast.
                ContextCompat.registerReceiver(getMainActivity(), receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED);
                // Enqueuing happens after registration, and the returned id is what the receiver
                // matches against.
                lastDownloadId = downloadManager.enqueue(request);
            }
        });
    }

    private boolean openPdf(File file)
    {
        // Returning false tells downloadInvoice that the file still has to be fetched.
        if (file.exists())
        {
            Context context = getMainActivity();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The FileProvider authority must match the provider declared for the app, otherwise
            // getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(context, "lorvivik.ideappsolutions.com.provider", file);
            intent.setDataAndType(uri, "application/pdf");
            // setFlags replaces any existing flags; the read grant lets the PDF viewer open the
            // content URI.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
            return true;
        }

        return false;
    }

    // Variables

    private Button dateButton;
    private View invoicesHeaderLayout;
    private LinearLayout invoicesLayout;
    private ProgressBar progressBar;
    private RecyclerView invoicesRecyclerView;
    private InvoicesAdapter invoicesAdapter;
    private RecyclerView.LayoutManager invoicesLayoutManager;
    private NoUserFragment noUserFragment;
    private TextView noInvoicesText;
    private TextView totalInvoicesText;
    private LoadingChangedListener loadingChangedListener;
}
