/*
 * Two connectivity checks. One asks ConnectivityManager whether an active network is connected,
 * and the other checks that name resolution works by looking up a fixed host.
 */
package lorvivik.ideappsolutions.com.framework;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutionException;

public class NetworkUtils {

    public static boolean isNetworkConnection(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network counts as not connected.
        return ((connMgr.getActiveNetworkInfo() != null) && (connMgr.getActiveNetworkInfo().isConnected()));
    }

    public static boolean isInternetAvailable() {
        try {
            InetAddress ipAddr = getInetAddressByName("betting-app.example");
            return (ipAddr != null);
        } catch(Exception ex) {
            return false;
        }
    }

    // Private

    private static InetAddress getInetAddressByName(String domainName) {

        // The DNS lookup runs on an AsyncTask worker, but get() blocks the calling thread until it
        // finishes. An unknown host, an interruption or an execution failure all return null,
        // which isInternetAvailable reports as false.
        AsyncTask<String, Void, InetAddress> asyncTask = new AsyncTask<String, Void, InetAddress>() {
            @Override
            protected InetAddress doInBackground(String... strings) {
                try {
                    return InetAddress.getByName(strings[0]);
                } catch (UnknownHostException e) {
                    return null;
                }
            }
        };

        try {
            return asyncTask.execute(domainName).get();
        } catch (InterruptedException | ExecutionException e) {
            return null;
        }
    }

}
