package lorvivik.ideappsolutions.com.webview;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import lorvivik.ideappsolutions.com.AppTest;
import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.ui.webview.MyAccountWebViewFragment;

import org.junit.Test;

/** dest_profile, the place the app names for the profile web page (MyAccountWebViewFragment, from another version). */
public class ProfileWebViewTest extends AppTest {

    @Test
    public void profilePageLoadsWithTheSession() {
        launchAs("luis@example.com");
        navigate(R.id.dest_profile, null);
        waitUntil(() -> current() instanceof MyAccountWebViewFragment);
        WebView webView = activity.findViewById(R.id.webview);
        waitUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://app-site.example:18080/m/profile?"));
        assertTrue(url, url.contains("platform=android"));
        assertTrue(shadowOf(webView).getLastAdditionalHttpHeaders().get("Authorization").startsWith("Bearer "));
    }
}
