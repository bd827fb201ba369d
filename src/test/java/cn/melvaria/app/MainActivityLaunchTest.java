/*
 * Checks start-up behaviour: the entry page, the splash screen and deep links. The activity shows
 * a LinearLayout splash over a hidden WebView that has loaded the entry URL and exposes the
 * MelvariaAndroid bridge. The splash is removed only after the page has committed and some time
 * has passed, and it gives up by itself after eight seconds. Deep links are loaded only when they
 * point at an allowed shop page.
 */
package cn.melvaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityLaunchTest {
    @Test
    public void splashCoversHiddenEntryPageUntilCommitAndMinimumTime() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView view = AppHarness.webView(activity);
        // The entry URL is loaded straight away, behind the splash.
        assertEquals(AppHarness.APP_URL, shadowOf(view).getLastLoadedUrl());
        assertNotNull(shadowOf(view).getJavascriptInterface("MelvariaAndroid"));
        assertTrue(AppHarness.splashShowing(activity));
        assertFalse(AppHarness.visible(view));

        // The page's ready signal alone is not enough: one second later the splash still covers
        // the page because nothing has committed.
        AppHarness.bridge(activity, "notifyInitialContentReady");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000));
        assertTrue(AppHarness.splashShowing(activity));

        // After the commit plus another 450 ms (1,450 ms of looper time since start) the splash is
        // gone and the WebView is shown.
        shadowOf(view).getWebViewClient().onPageCommitVisible(view, AppHarness.APP_URL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        assertFalse(AppHarness.splashShowing(activity));
        assertTrue(AppHarness.visible(view));
    }

    @Test
    public void splashGivesUpAfterEightSecondsWithoutACommit() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // At 7,900 ms the splash is still up; by 8,100 ms it is removed. The WebView stays hidden
        // because no page has committed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7_900));
        assertTrue(AppHarness.splashShowing(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(AppHarness.splashShowing(activity));
        assertFalse(AppHarness.visible(AppHarness.webView(activity)));
    }

    @Test
    public void deepLinkOpensOnlyShopPages() {
        // A shop path is loaded as given, while /admin is not an allowed deep link and falls back
        // to the entry URL.
        assertEquals("https://shop.example/shop/abc", launchedWith("https://shop.example/shop/abc"));
        assertEquals(AppHarness.APP_URL, launchedWith("https://shop.example/admin"));
    }

    private static String launchedWith(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // A fresh activity per link, started from an ACTION_VIEW intent.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return shadowOf(AppHarness.webView(activity)).getLastLoadedUrl();
    }
}
