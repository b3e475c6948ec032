/*
 * Hosts an AdvancedWebView that loads a page built from path segments and query params, which a
 * subclass passes to init before the view exists. onViewCreated wires up the web view, a child
 * login prompt and a back button. It then either loads the URL or, when login is required and no
 * Firebase user is signed in, shows the prompt in place of the page. Loads carry a bearer token
 * header when one can be fetched, and links that open new windows go to an external app. Page
 * start and finish swap a progress bar with the web view, and a JavaScript bridge lets the page
 * open a chat or profile while it is still on the loaded host.
 */
package lorvivik.ideappsolutions.com.ui.webview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.navigation.Navigation;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import im.delight.android.webview.AdvancedWebView;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.firebase.FbUser;
import lorvivik.ideappsolutions.com.framework.StringUtils;
import lorvivik.ideappsolutions.com.infrastructure.App;
import lorvivik.ideappsolutions.com.ui.BaseFragment;
import lorvivik.ideappsolutions.com.ui.MainActivity;
import lorvivik.ideappsolutions.com.ui.NoUserFragment;

/**
 * Registers itself with the main activity in init and clears that registration in onDestroy. It
 * also receives the web view's page events through the Listener methods below.
 */
public class WebViewFragment extends BaseFragment implements AdvancedWebView.Listener {

    /**
     * This is null before onViewCreated and after destroyWebView, so code that can run outside
     * that window checks it first.
     */
    private AdvancedWebView webView;
    private NoUserFragment noUserFragment;
    private ProgressBar progressBar;

    private boolean requiereSesionIniciada;
    /**
     * Set on page start and cleared on the next finish, so the scroll to the top happens once per
     * load.
     */
    private boolean loading;

    /**
     * These are set by init and read by loadUrl, so init must run before onViewCreated.
     */
    private List<String> paths;
    private Map<String, String> params;
    private String bookmark;
    /**
     * Holds the host of the URL built by loadUrl. isAppPage compares the current page against it,
     * and it stays null until a load has been started.
     */
    private String appHost;

    public AdvancedWebView getWebView() {
        return webView;
    }

    /**
     * Only stores the target and loads nothing. Subclasses call it at the start of onCreateView,
     * so the values are ready when onViewCreated calls loadUrl.
     */
    public void init(List<String> paths, Map<String, String> params, String bookmark, boolean requiereSesionIniciada) {
        this.paths = paths;
        this.params = params;
        this.bookmark = bookmark;
        this.requiereSesionIniciada = requiereSesionIniciada;

        getMainActivity().setWebViewFragment(this);
    }

    /**
     * Releases the web view and nulls the field, so later null checks skip it. A second call does
     * nothing.
     */
    public void destroyWebView() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Merges the shared web view params with this fragment's params, builds the URL, records its
     * host, and loads it either with or without a bearer token.
     */
    private void loadUrl() {
        Map<String, String> webViewParams = App.getWebViewParams();
        // Fragment params are put in last, so on a shared key they override the app-wide value.
        if (params != null) {
            webViewParams.putAll(params);
        }

        String url = App.buildUrl(false, paths, webViewParams);
        // The bookmark is appended as-is after the built URL, so it must carry its own separator.
        if (!StringUtils.isNullOrEmpty(bookmark)) {
            url += bookmark;
        }
        // Recorded before loading, so isAppPage can tell when later navigation has left this host.
        appHost = Uri.parse(url).getHost();

        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // A token is requested whenever login is required or any user is signed in. Only a
        // signed-out user on a public page gets a plain load.
        if (requiereSesionIniciada || firebaseUser != null) {
            String finalUrl = url;
            // The token arrives in a callback, by which time the view may have been destroyed,
            // hence the null check. url is reassigned above, so a final copy is needed for the
            // lambda to capture.
            FbUser.getUserToken((success, token) -> {
                if (webView != null) {
                    if (success) {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Authorization", String.format("Bearer %s", token));
                        webView.loadUrl(finalUrl, headers);
                    } else {
                        // If the token cannot be fetched, the page still loads, just without the
                        // Authorization header.
                        webView.loadUrl(finalUrl);
                    }
                }
            });
        } else {
            webView.loadUrl(url);
        }
    }

    private boolean isAppPage() {
        if (webView == null || appHost == null) {
            return false;
        }
        String currentUrl = webView.getUrl();
        return currentUrl != null && appHost.equalsIgnoreCase(Uri.parse(currentUrl).getHost());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Subclasses call init before reaching this, then return the inflated layout.
        return inflater.inflate(R.layout.fragment_webview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressBar = getView().findViewById(R.id.progress);

        // The login prompt is a child fragment declared in the layout. It starts hidden and is
        // shown only when a login-required page has no signed-in user.
        noUserFragment = (NoUserFragment)getChildFragmentManager().findFragmentById(R.id.no_user_fragment);
        noUserFragment.setLoginButtonClickListener(() -> {
            Navigation.findNavController(view).navigate(R.id.dest_login);
        });
        noUserFragment.getView().setVisibility(View.GONE);

        // Without an app bar, a floating back button is shown instead
        FloatingActionButton backBtn = getView().findViewById(R.id.backButton);
        if (getMainActivity().getAppBarHeight() == 0) {
            backBtn.setVisibility(View.VISIBLE);
            backBtn.setOnClickListener(view1 -> {
                Navigation.findNavController(view1).popBackStack();
            });
        }

        webView = getView().findViewById(R.id.webview);
        // Exposes the bridge object to page scripts under the name Android, and passes the root
        // view so its methods can navigate.
        webView.addJavascriptInterface(new WebViewJavascriptInterface(view), "Android");
        webView.setCookiesEnabled(true);
        webView.setThirdPartyCookiesEnabled(true);
        // Page start, finish and the other events come back to this fragment through the Listener
        // methods below.
        webView.setListener(getActivity(), this);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Multiple-window support makes the web view call onCreateWindow for links that open a new
        // window, instead of loading them in place.
        webView.getSettings().setSupportMultipleWindows(true);
        // New windows open in the external browser; own-site links get the user's token appended
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // For a touched link, the hit-test extra holds that link's URL.
                String extra = view.getHitTestResult().getExtra();
                // A window opened by script, with no link hit-tested, has no target to open.
                if (extra == null) {
                    return false;
                }
                Uri uri = Uri.parse(extra);
                FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                // Only links to this fixed host get a token, and only when someone is signed in.
                // Every other link opens without one.
                if ("app-site.example".equals(uri.getHost()) && firebaseUser != null) {
                    FbUser.getUserToken((success, token) -> {
                        Uri.Builder builder = uri.buildUpon();
                        // The token is Base64 encoded before being added as the authToken query
                        // parameter; if fetching it fails the link opens without it.
                        if (success) {
                            builder.appendQueryParameter("authToken", new String(Base64.encode(token.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT), StandardCharsets.UTF_8));
                        }
                        Uri tokenUri = builder.build();
                        Intent intent = new Intent(Intent.ACTION_VIEW, tokenUri);
                        startActivity(intent);
                    });
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
                // Returning false tells the web view that no new window was created, so the
                // current page stays as it is.
                return false;
            }
        });

        // With login required and no user, the page is not loaded and the login prompt takes its
        // place.
        if (requiereSesionIniciada) {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null) {
                loadUrl();
            } else {
                webView.setVisibility(View.GONE);
                noUserFragment.getView().setVisibility(View.VISIBLE);
            }
        } else {
            loadUrl();
        }
    }

    @Override
    public void onResume() {
        // The web view is resumed and paused together with the fragment. The null check covers the
        // time after destroyWebView.
        if (webView != null) {
            webView.onResume();
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        if (webView != null) {
            webView.onPause();
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        MainActivity mainActivity = getMainActivity();
        // Clears the activity's reference only if it still points here, because another web view
        // fragment may have registered itself in its own init since.
        if (mainActivity.getWebViewFragment() == this) {
            mainActivity.setWebViewFragment(null);
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The result is passed on to the web view after the base class has handled it.
        webView.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        // The UI is left alone when the lifecycle is below CREATED, which covers the fragment
        // after it is destroyed.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
            loading = true;
            webView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageFinished(final String url) {
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
            webView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

            // Only the first finish after a start scrolls to the top. A finish with no new start
            // leaves the scroll position alone.
            if (loading) {
                loading = false;
                webView.scrollTo(0, 0);
            }
        }
    }

    /**
     * Errors, download requests and external page requests are all ignored.
     */
    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {
    }

    @Override
    public void onExternalPageRequest(String url) {
    }

     /**
      * Page scripts call these methods on a thread other than the main one. So each method hands
      * its work to the UI thread and rechecks the lifecycle and the page host there.
      */
     public class WebViewJavascriptInterface {
        private View view;

        private WebViewJavascriptInterface(View view) {
            this.view = view;
        }

        /**
         * An empty receiverUid does nothing. A signed-out user gets a toast asking them to log in
         * instead of a chat.
         */
        @JavascriptInterface
         public void sendMessageTo(final String chatName, final String chatImage, final String receiverUid) {
             if (!StringUtils.isNullOrEmpty(receiverUid)) {
                 if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                     getActivity().runOnUiThread(new Runnable() {
                         @Override
                         public void run() {
                             // Checked on the UI thread because the page may have left the loaded
                             // host, or the activity may have gone, between the script call and
                             // this run.
                             if (getActivity().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED) && isAppPage()) {
                                 App.abrirChat(Navigation.findNavController(view), chatName, chatImage, receiverUid);
                             }
                         }
                     });
                 } else {
                     Toast.makeText(getContext(), R.string.web_view_fragment_login_to_chat, Toast.LENGTH_LONG).show();
                 }
             }
         }

         @JavascriptInterface
         public void openTipsterProfile(final String tipsterAlias) {
             // An empty or null alias is ignored.
             if (!TextUtils.isEmpty(tipsterAlias)) {
                 getActivity().runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                         if (getActivity().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED) && isAppPage()) {
                             Bundle bundle = new Bundle();
                             bundle.putString(PublicProfileWebViewFragment.KEY_ARG_ALIAS, tipsterAlias);
                             // A profile opened from a page always requires login, and the stats
                             // param is off because that flag is not set.
                             bundle.putBoolean(PublicProfileWebViewFragment.KEY_ARG_REQUIERE_SESION_INICIADA, true);
                             Navigation.findNavController(view).navigate(R.id.dest_public_profile, bundle);
                         }
                     }
                 });
             }
         }
    }
}
