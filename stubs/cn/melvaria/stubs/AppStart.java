/*
 * The README's start: stands in for the Android host and the WebView engine. It launches
 * MainActivity under Robolectric (with -Dapp.link=<url> as an ACTION_VIEW deep link), starts and
 * commits the page that MainActivity loaded, lets the splash run out on the main looper and prints
 * what the user sees. Run only by name (-Dtest=AppStart); the test command leaves it out.
 */
package cn.melvaria.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import cn.melvaria.app.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        String link = System.getProperty("app.link");
        Intent intent = link == null
            ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        WebView webView = (WebView) root.getChildAt(0);
        String url = shadowOf(webView).getLastLoadedUrl();
        WebViewClient engine = shadowOf(webView).getWebViewClient();
        engine.onPageStarted(webView, url, null);
        engine.onPageCommitVisible(webView, url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));

        boolean splash = false;
        for (int i = 0; i < root.getChildCount(); i++) {
            splash |= root.getChildAt(i) instanceof LinearLayout;
        }
        System.out.println("Loaded URL:      " + url);
        System.out.println("Splash showing:  " + splash);
        System.out.println("WebView visible: " + (webView.getVisibility() == View.VISIBLE));
    }
}
