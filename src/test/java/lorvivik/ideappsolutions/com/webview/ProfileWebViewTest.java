/*
 * Robolectric tests of the screen reached through R.id.dest_profile. Each one starts the app
 * through launchAs with an e-mail, navigates there, waits until MyAccountWebViewFragment is
 * current, and then inspects the fragment's WebView through its Robolectric shadow. The first test
 * checks the URL and Authorization header of the last load. The second calls the WebChromeClient's
 * onCreateWindow directly and reads which activity, if any, was started.
 */
package lorvivik.ideappsolutions.com.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import lorvivik.ideappsolutions.com.AppTest;
import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.ui.webview.MyAccountWebViewFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import standin.FirebaseStandIn;

/** dest_profile, the place the app names for the profile web page (MyAccountWebViewFragment, from another version). */
public class ProfileWebViewTest extends AppTest {

    @Test
    public void profilePageLoadsWithTheSession() {
        launchAs("luis@example.com");
        navigate(R.id.dest_profile, null);
        waitUntil(() -> current() instanceof MyAccountWebViewFragment);
        WebView webView = activity.findViewById(R.id.webview);
        // The load can come after the fragment is shown, so the URL is polled until it is set
        // rather than read at once.
        waitUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://app-site.example:18080/m/profile?"));
        assertTrue(url, url.contains("platform=android"));
        // A missing header map or Authorization entry makes this line throw, which also fails the
        // test.
        assertTrue(shadowOf(webView).getLastAdditionalHttpHeaders().get("Authorization").startsWith("Bearer "));
    }

    @Test
    public void windowOpenedByThePageGoesToTheBrowserWithoutLinkOrToken() {
        launchAs("luis@example.com");
        navigate(R.id.dest_profile, null);
        waitUntil(() -> current() instanceof MyAccountWebViewFragment);
        WebView webView = activity.findViewById(R.id.webview);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // Drops any activity started earlier, so that getNextStartedActivity below reports only
        // what onCreateWindow launches.
        shadowOf(activity).clearNextStartedActivities();
        // a script's window with no link hit-tested: nothing to open
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        // The message argument is null here; a false result means the client created no new
        // window.
        assertFalse(chrome.onCreateWindow(webView, false, false, null));
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // an own-site link while the token can't be had (the account was disabled meanwhile): opens without it
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://app-site.example:18080/m/rankings"));
        FirebaseStandIn.setDisabled("u_luis", true);
        // Unlike the first call, isUserGesture is true here.
        chrome.onCreateWindow(webView, false, true, null);
        idle();
        // The started intent's data is the bare link, with nothing added to it.
        assertEquals("http://app-site.example:18080/m/rankings", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
