/*
 * Robolectric tests of the invoices screen: a user's received invoices, a premium tipster's issued
 * invoices by month with a coloured total, PDF download opened through the FileProvider, Excel
 * export with its failure dialogs, and downloads ending after the user left. The shadow
 * DownloadManager records requests without fetching them, so runDownload performs each request
 * over HTTP against the backend, writes the file, sets the status and broadcasts completion;
 * HostDownloads then reports the HTTP status as the failure reason. Tests change backend rows
 * through row("invoices", id) and choose months and read dialogs with MyAccountTest's helpers.
 */
package lorvivik.ideappsolutions.com.invoices;

import static lorvivik.ideappsolutions.com.myaccount.MyAccountTest.clickItem;
import static lorvivik.ideappsolutions.com.myaccount.MyAccountTest.destination;
import static lorvivik.ideappsolutions.com.myaccount.MyAccountTest.dialogText;
import static lorvivik.ideappsolutions.com.myaccount.MyAccountTest.pickMonth;
import static lorvivik.ideappsolutions.com.myaccount.MyAccountTest.pressDialog;
import static lorvivik.ideappsolutions.com.myaccount.MyAccountTest.row;
import static lorvivik.ideappsolutions.com.myaccount.MyAccountTest.rowWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lorvivik.ideappsolutions.com.AppTest;
import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.ui.invoices.InvoicesDownloadExcelFragment;
import lorvivik.ideappsolutions.com.ui.invoices.InvoicesFragment;
import standin.FirebaseStandIn;

/** Invoices (jobs H1-H3): received and issued by month, PDF download, Excel export. */
@Config(qualifiers = "h1600dp", shadows = InvoicesTest.HostDownloads.class)
public class InvoicesTest extends AppTest {

    /** The host's DownloadManager shadow, also giving the failure reason (the HTTP status) as the system service does. */
    @Implements(DownloadManager.class)
    public static class HostDownloads extends ShadowDownloadManager {
        /**
         * Download id to the value reported in COLUMN_REASON; filled by runDownload with the HTTP
         * status or a data error.
         */
        static final Map<Long, Integer> reasons = new HashMap<>();

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            return new CursorWrapper(super.query(query)) {
                @Override
                public int getInt(int column) {
                    return column != getColumnIndex(DownloadManager.COLUMN_REASON) ? super.getInt(column)
                            : reasons.getOrDefault(getLong(getColumnIndex(DownloadManager.COLUMN_ID)), 0);
                }
            };
        }
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) context().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** Plays the system's download service for request number n: fetch, store, broadcast the completion. */
    private ShadowDownloadManager.ShadowRequest runDownload(int n) {
        waitUntil(() -> downloads().getRequestCount() == n);
        long id = n - 1;
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(id));
        int status = DownloadManager.STATUS_FAILED;
        try {
            // Connects directly, ignoring any configured proxy, and copies the request's headers
            // so authorisation reaches the server.
            HttpURLConnection c = (HttpURLConnection) new URL(request.getUri().toString()).openConnection(Proxy.NO_PROXY);
            for (Pair<String, String> h : request.getRequestHeaders()) c.setRequestProperty(h.first, h.second);
            HostDownloads.reasons.put(id, c.getResponseCode());
            if (c.getResponseCode() == 200) {
                File file = new File(request.getDestination().getPath());
                // The destination folder may not exist yet on a fresh storage directory.
                file.getParentFile().mkdirs();
                try (InputStream in = c.getInputStream()) { Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING); }
                status = DownloadManager.STATUS_SUCCESSFUL;
            }
        } catch (IOException e) {
            HostDownloads.reasons.put(id, DownloadManager.ERROR_HTTP_DATA_ERROR);
        }
        request.setStatus(status);
        // The completion broadcast carries the id so the app's receiver can query this download;
        // idle() lets that receiver run.
        context().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        return request;
    }

    /**
     * Waits until the list exists and the progress bar is gone, meaning the first load finished.
     */
    private View openInvoices() {
        clickItem(activity, R.id.dest_invoices);
        waitUntil(() -> current() instanceof InvoicesFragment && current().getView().findViewById(R.id.invoices_recycler) != null
                && current().getView().findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        return current().getView();
    }

    /**
     * Current month as yyyy-MM; invoice dates are matched against it by prefix.
     */
    private static String thisMonth() {
        return new SimpleDateFormat("yyyy-MM").format(new java.util.Date());
    }

    // H1 for a normal user (received only, empty text) and H2: the PDF is downloaded, then opened through the
    // FileProvider; a second tap opens the stored file at once.

    @Test
    public void userReceivedInvoicesAndPdf() throws Exception {
        // A fresh temporary directory per test, so earlier downloads cannot be found.
        Path sdcard = RuntimeEnvironment.getTempDirectory().create("sdcard");
        ShadowEnvironment.setExternalStorageDirectory(sdcard);  // shared storage as on a phone: Download/ in its root
        ShadowEnvironment.setExternalStoragePublicDirectory(sdcard);
        launchAs("luis@example.com");
        View v = openInvoices();
        assertEquals(View.GONE, v.findViewById(R.id.tab_layout).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.footer_layout).getVisibility());
        RecyclerView list = v.findViewById(R.id.invoices_recycler);
        waitUntil(() -> list.getChildCount() == 3);
        // Three rows, showing invoice numbers and the issuing channel.
        assertTrue(texts(list).containsAll(List.of("A-0001", "A-0002", "A-0003", "Ana VIP")));

        rowWith(list, "A-0001").findViewById(R.id.download_link).performClick();
        ShadowDownloadManager.ShadowRequest request = runDownload(1);
        assertTrue(request.getUri().toString().startsWith("http://app-site.example:18080/account/invoices/1/download?"));
        // The auth token travels as a query parameter, since the URI is what the download fetches.
        assertTrue(request.getUri().getQueryParameter("authToken").length() > 0);
        File pdf = new File(request.getDestination().getPath());
        assertEquals(sdcard.resolve("Download/invoice-A-0001.pdf").toFile(), pdf);
        // ISO-8859-1 maps every byte to a character, so the binary file decodes without errors and
        // the PDF signature can be checked.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
        Intent open = shadowOf(activity).getNextStartedActivity();
        // Opened as a content URI from the app's FileProvider authority, with read permission
        // granted to the viewer.
        assertEquals(Intent.ACTION_VIEW + " application/pdf lorvivik.ideappsolutions.com.provider",
                open.getAction() + " " + open.getType() + " " + open.getData().getAuthority());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // A second tap adds no request (count stays 1) and opens the same stored file.
        rowWith(list, "A-0001").findViewById(R.id.download_link).performClick();
        idle();
        assertEquals(1, downloads().getRequestCount());
        assertEquals(open.getData(), shadowOf(activity).getNextStartedActivity().getData());

        // Moving every invoice to another buyer leaves this user none, so reloading the month
        // shows the empty text.
        for (int id = 1; id <= 3; id++) row("invoices", id).put("buyer", "u_marta");
        pickMonth(v.findViewById(R.id.date_button), thisMonth());
        waitUntil(() -> v.findViewById(R.id.no_invoices_text).isShown());
        assertEquals("No has recibido facturas.", ((TextView) v.findViewById(R.id.no_invoices_text)).getText().toString());
    }

    // H1 for a premium tipster: issued invoices by month, totals coloured, and the received tab.

    @Test
    public void premiumTipsterIssuedInvoicesByMonth() throws Exception {
        launchAs("ana@example.com");
        View v = openInvoices();
        TabLayout tabs = v.findViewById(R.id.tab_layout);
        assertEquals("Emitidas Recibidas", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText());
        RecyclerView list = v.findViewById(R.id.invoices_recycler);
        TextView total = v.findViewById(R.id.total_invoices_text);
        waitUntil(() -> texts(list).contains("A-0003"));
        int inMonth = 0;
        // Counts the backend invoices dated this month; the list must show exactly that many.
        for (int id = 1; id <= 3; id++) if (row("invoices", id).getString("date").startsWith(thisMonth())) inMonth++;
        assertEquals(inMonth, list.getAdapter().getItemCount());
        assertEquals(context().getColor(R.color.colorValorVerde), total.getCurrentTextColor());

        // Picking the first invoice's month shows it and hides A-0003, which lies in another
        // month.
        pickMonth(v.findViewById(R.id.date_button), row("invoices", 1).getString("date"));
        waitUntil(() -> texts(list).contains("A-0001") && !texts(list).contains("A-0003"));

        Calendar c = Calendar.getInstance();
        // Five months back has no invoices: empty text and the neutral total colour.
        c.add(Calendar.MONTH, -5);
        String empty = new SimpleDateFormat("yyyy-MM").format(c.getTime());
        pickMonth(v.findViewById(R.id.date_button), empty);
        waitUntil(() -> v.findViewById(R.id.no_invoices_text).isShown());
        assertEquals("No has emitido facturas.", ((TextView) v.findViewById(R.id.no_invoices_text)).getText().toString());
        assertEquals(context().getColor(R.color.colorPrimaryDark), total.getCurrentTextColor());
        // Row 4 is moved to this tipster with a negative total in the empty month, so the total
        // turns red.
        row("invoices", 4).put("issuer", "u_ana").put("total", -4.0).put("date", empty + "-10");
        pickMonth(v.findViewById(R.id.date_button), empty);
        waitUntil(() -> texts(list).contains("L-0001"));
        assertEquals(context().getColor(R.color.colorValorRojo), total.getCurrentTextColor());

        ((ViewPager2) v.findViewById(R.id.pager)).setCurrentItem(1, false);
        waitUntil(() -> current().getChildFragmentManager().findFragmentByTag("f1") != null
                && texts(current().getChildFragmentManager().findFragmentByTag("f1").getView()).contains("L-0001"));
    }

    /** A PDF download ends after the user went back. */
    @Test
    public void pdfDownloadEndingAfterLeaving() throws Exception {
        Path sdcard = RuntimeEnvironment.getTempDirectory().create("sdcard");
        ShadowEnvironment.setExternalStorageDirectory(sdcard);
        ShadowEnvironment.setExternalStoragePublicDirectory(sdcard);
        launchAs("luis@example.com");
        rowWith(openInvoices().findViewById(R.id.invoices_recycler), "A-0001").findViewById(R.id.download_link).performClick();
        waitUntil(() -> downloads().getRequestCount() == 1);
        // The download completes only after the user has left; the app must not crash and must
        // stay on My account.
        leaveNow(activity);
        runDownload(1);
        assertEquals(R.id.dest_my_account, destination(activity));
    }

    /** The invoice lists are recreated with the activity (rotation). */
    @Test
    public void invoicesSurviveRecreation() {
        launchAs("ana@example.com");
        openInvoices();
        // recreate returns a new activity, which must replace the field for later lookups.
        activity = controller.recreate().get();
        waitUntil(() -> current() instanceof InvoicesFragment && current().getView().findViewById(R.id.invoices_recycler) != null
                && texts(current().getView().findViewById(R.id.invoices_recycler)).contains("A-0003"));
    }

    /** The Excel export fails after the user went back. */
    @Test
    public void excelExportFailingAfterLeaving() {
        launchAs("ana@example.com");
        openInvoices().findViewById(R.id.download_excel_button).performClick();
        waitUntil(() -> current() instanceof InvoicesDownloadExcelFragment);
        current().getView().findViewById(R.id.download_excel_button).performClick();
        waitUntil(() -> downloads().getRequestCount() == 1);
        leaveNow(activity);
        // With the server stopped the export fetch fails after the user already went back to the
        // invoices list.
        standin.Backend.stop();
        runDownload(1);
        assertTrue(current() instanceof InvoicesFragment);
    }

    @Test
    public void guestGetsLoginPrompt() {
        launch();
        // A guest navigates directly, sees only the login button, and tapping it leads to the
        // login screen.
        navigate(R.id.dest_invoices, null);
        waitUntil(() -> current() instanceof InvoicesFragment && current().getView().findViewById(R.id.login_button) != null
                && current().getView().findViewById(R.id.login_button).isShown());
        assertEquals(View.GONE, current().getView().findViewById(R.id.invoices_layout).getVisibility());
        current().getView().findViewById(R.id.login_button).performClick();
        idle();
        assertEquals(R.id.dest_login, destination(activity));
    }

    // H3: Excel export of the issued invoices: the column-info link, opened, no app, no data (404), other failure.

    @Test
    public void exportIssuedInvoicesExcel() throws Exception {
        launchAs("ana@example.com");
        View v = openInvoices();
        waitUntil(() -> texts(v.findViewById(R.id.invoices_recycler)).contains("A-0003"));
        v.findViewById(R.id.download_excel_button).performClick();
        waitUntil(() -> current() instanceof InvoicesDownloadExcelFragment);
        TextView info = current().getView().findViewById(R.id.column_explanation_link_textview);
        ((Spanned) info.getText()).getSpans(0, info.length(), ClickableSpan.class)[0].onClick(info);
        idle();
        assertEquals(R.id.dest_blog_post, destination(activity));
        assertEquals("excel-guide", activity.getNavController().getCurrentBackStackEntry().getArguments().getString("blogPostUrl"));
        activity.getNavController().navigateUp();
        waitUntil(() -> current() instanceof InvoicesDownloadExcelFragment);
        View download = current().getView().findViewById(R.id.download_excel_button);

        download.performClick();
        ShadowDownloadManager.ShadowRequest request = runDownload(1);
        assertTrue(request.getUri().toString().endsWith("/api/issued-invoices/current/export-excel"));
        // The first request header carries the bearer token, which must map back to this tipster's
        // uid.
        String bearer = request.getRequestHeaders().get(0).second;
        assertEquals("u_ana", FirebaseStandIn.uidForIdToken(bearer.substring("Bearer ".length())));
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", shadowOf(activity).getNextStartedActivity().getType());

        // Starting an activity that nothing resolves now fails, which makes the app show its
        // no-app dialog.
        shadowOf(activity.getApplication()).checkActivities(true);
        download.performClick();
        runDownload(2);
        assertEquals("No hay ninguna aplicación para abrir el Excel.", dialogText());
        pressDialog(Dialog.BUTTON_POSITIVE);

        // With every invoice moved to another issuer the server has nothing to export and answers
        // 404, shown as the no-invoices dialog.
        for (int id = 1; id <= 3; id++) row("invoices", id).put("issuer", "u_admin");
        download.performClick();
        runDownload(3);
        assertEquals("No hay facturas para descargar.", dialogText());
        pressDialog(Dialog.BUTTON_POSITIVE);

        // A stopped server gives a data error rather than a status, shown as the generic failure
        // dialog.
        standin.Backend.stop();
        download.performClick();
        runDownload(4);
        assertEquals("No se ha podido descargar el Excel.", dialogText());
    }
}
