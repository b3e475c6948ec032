/*
 * Explains and downloads the spreadsheet export of issued invoices. A link in the explanatory text
 * opens a blog post, and the button fetches a Firebase token and enqueues a DownloadManager
 * request that authenticates with a bearer header. When the completion broadcast carrying
 * lastDownloadId arrives, the fragment either opens the file through the URI reported by
 * DownloadManager or shows an error message, with a separate message when the server answered 404.
 * The id is shared between the enqueue step and the receiver.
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
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.navigation.fragment.NavHostFragment;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Calendar;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.firebase.FbUser;
import lorvivik.ideappsolutions.com.framework.FragmentUtils;
import lorvivik.ideappsolutions.com.framework.TextLinksUtils;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.infrastructure.MsgBox;
import lorvivik.ideappsolutions.com.models.UserData;
import lorvivik.ideappsolutions.com.ui.BaseFragment;
import lorvivik.ideappsolutions.com.ui.MainActivity;
import lorvivik.ideappsolutions.com.ui.ProgressDialog;

public class InvoicesDownloadExcelFragment extends BaseFragment
{
    // Variables

    private TextView columnExplanationLinkTextview;

    // BaseFragment

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_invoices_download_excel, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        FragmentUtils.setTitleFromStringId(this, R.string.dest_invoices_download_excel);
        columnExplanationLinkTextview = view.findViewById(R.id.column_explanation_link_textview);
        // The explanatory string resource becomes a text with a clickable span that navigates to
        // the blog post destination.
        TextLinksUtils.configurarLinkTextView(getContext(), columnExplanationLinkTextview,
                R.string.fragment_invoices_download_excel_column_info, new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget)
            {
                Bundle args = new Bundle();
                // The post is identified by this key-value argument, which the blog post
                // destination reads.
                args.putString("blogPostUrl", "excel-guide");
                NavHostFragment.findNavController(InvoicesDownloadExcelFragment.this).navigate(R.id.dest_blog_post, args);
            }
        });
        view.findViewById(R.id.download_excel_button).setOnClickListener((View v) -> downloadExcel());
    }

    // Métodos privados

    // Crea un manager para descargar el Excel de facturas emitidas y lo abre cuando se termina
    // de descargar. Si la descarga falla muestra un mensaje de error.

    private void downloadExcel()
    {
        // The user's alias is used only in the file name.
        UserData user = MainActivity.getUserData();
        Calendar c = Calendar.getInstance();
        int anyo = c.get(Calendar.YEAR);
        int mes = 1 + c.get(Calendar.MONTH);
        // %04d pads the year to four digits and %02d pads the month to two, so month 3 with alias
        // "shop" gives "<year>-03-shop.xlsx", using the device's current date.
        String fileName = String.format("%04d-%02d-%s.xlsx", anyo, mes, user.alias);

        // If the token cannot be obtained, nothing happens and no dialog is shown.
        FbUser.getUserToken((boolean success, String authToken) -> {
            if (success)
            {
                ProgressDialog progressDialog = ProgressDialog.newInstance(null, getString(R.string.invoices_download_excel_fragment_downloading_excel));
                progressDialog.show(getChildFragmentManager(), null);
                // The export path is built through buildApiUrl with no extra query parameters.
                Uri link = Uri.parse(App.buildApiUrl(Arrays.asList("issued-invoices", "current", "export-excel"), null));
                DownloadManager.Request request = new DownloadManager.Request(link);
                // Unlike the invoice PDF download, the token goes in an Authorization header
                // rather than in the URL.
                request.addRequestHeader("Authorization", "Bearer " + authToken);
                request.setTitle(fileName);
                request.setMimeType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                request.allowScanningByMediaScanner();
                request.setAllowedOverMetered(true);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                DownloadManager downloadManager = (DownloadManager) getMainActivity().getSystemService(Context.DOWNLOAD_SERVICE);

                BroadcastReceiver receiver = new BroadcastReceiver()
                {
                    @Override
                    public void onReceive(Context context, Intent intent)
                    {
                        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                        // ACTION_DOWNLOAD_COMPLETE fires for every download, so only the id stored
                        // at enqueue time is handled.
                        if (downloadId != -1 && downloadId == lastDownloadId)
                        {
                            // unregisterReceiver throws if this receiver is no longer registered;
                            // the empty catch lets the result still be handled.
                            try
                            {
                                context.unregisterReceiver(this);
                            }
                            catch (Exception ex)
                            {
                            }

                            // Once the fragment is detached there is no UI to update, so the
                            // result is dropped after the receiver has been removed.
                            if (!isAdded())
                                return;

                            progressDialog.dismissAllowingStateLoss();
                            DownloadManager.Query query = new DownloadManager.Query();
                            query.setFilterById(downloadId);
                            // DownloadManager.query may return null, which is checked before the
                            // cursor is read.
                            Cursor cursor = downloadManager.query(query);

                            if (cursor != null)
                            {
                                if (cursor.moveToFirst())
                                {
                                    int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                                    int status = cursor.getInt(columnIndex);
                                    if (status == DownloadManager.STATUS_SUCCESSFUL)
                                    {
                                        // The content URI comes from DownloadManager, so no
                                        // FileProvider path is built here; a null URI means
                                        // nothing is opened.
                                        Uri uri = downloadManager.getUriForDownloadedFile(downloadId);

                                        if (uri != null)
                                            openExcel(uri);
                                    }
                                    else if (status == DownloadManager.STATUS_FAILED)
                                    {
                                        // For a failed HTTP download, COLUMN_REASON holds the HTTP
                                        // status code. A 404 shows the no-data message, and every
                                        // other failure shows the generic error.
                                        columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                                        if(cursor.getInt(columnIndex) == HttpURLConnection.HTTP_NOT_FOUND)
                                        {
                                            MsgBox.showString(InvoicesDownloadExcelFragment.this.getContext(), null, InvoicesDownloadExcelFragment.this.getString(R.string.fragment_invoices_download_excel_error_no_data));
                                        }
                                        else
                                        {
                                            MsgBox.showString(InvoicesDownloadExcelFragment.this.getContext(), null, InvoicesDownloadExcelFragment.this.getString(R.string.fragment_invoices_download_excel_error));
                                        }
                                    }
                                }
                                // The cursor is closed whether or not it had a row.
                                cursor.close();
                            }
                        }
                    }
                };

                // The receiver is registered on the activity and exported so that the system
                // download service can deliver the completion broadcast to it.
                ContextCompat.registerReceiver(getMainActivity(), receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED);
                // The id is stored only after the receiver exists, and the receiver compares each
                // incoming broadcast against it.
                lastDownloadId = downloadManager.enqueue(request);
            }
        });
    }

    /**
     * Always returns true. If no app can open the spreadsheet, startActivity throws and the catch
     * shows a message instead.
     */
    private boolean openExcel(Uri uri)
    {
        Context context = getMainActivity();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        // The read grant lets the viewing app open the content URI from DownloadManager; setFlags
        // replaces any flags already set.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try
        {
            context.startActivity(intent);
        }
        catch (Exception ex)
        {
            MsgBox.showString(getContext(), null, getString(R.string.fragment_invoices_download_excel_no_excel_app));
        }
        return true;
    }

    // Variables privadas

    private long lastDownloadId = -1;
}
