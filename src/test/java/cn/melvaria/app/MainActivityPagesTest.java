/*
 * Checks MainActivity's rules for what the WebView may show and how it reacts to the user. It
 * covers which links stay in the WebView, which are dialled, opened outside or refused, and which
 * requests get a 403. It checks how history is restored after a recreate, including the script
 * check before the page is shown, and what back does on each kind of page. It also covers the
 * timed admin hold and the small bridge calls. The controller field is kept so tests can recreate
 * the activity and read the new instance.
 */
package cn.melvaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityPagesTest {
    private static final String MALL = "https://shop.example/public-mall";
    private static final String ORDERS = "https://shop.example/merchant/orders";

    /**
     * Kept, not just the activity, so tests can call recreate and fetch the new instance.
     */
    private final ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();

    @Test
    public void inPageNavigationStaysDialsOpensOutsideOrIsRefused() throws Exception {
        WebView view = AppHarness.commit(activity, MALL);
        WebViewClient client = shadowOf(view).getWebViewClient();

        // False leaves an allowed shop page for the WebView to load itself.
        assertFalse(client.shouldOverrideUrlLoading(view, AppHarness.request(ORDERS)));
        // A tel: link opens the dialer with the number and is not loaded.
        assertTrue(client.shouldOverrideUrlLoading(view, AppHarness.request("tel:+8613800000000")));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+8613800000000", dial.getData().getSchemeSpecificPart());
        // This outside host is opened in another app with ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(view, AppHarness.request("https://beian.miit.gov.cn/")));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://beian.miit.gov.cn/", outside.getDataString());
        // An unknown host is swallowed: true, and nothing is started.
        assertTrue(client.shouldOverrideUrlLoading(view, AppHarness.request("https://evil.example/")));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A shop path that is not an allowed page gets a 403 with an empty body; an allowed page
        // gets null and loads normally.
        WebResourceResponse blocked = client.shouldInterceptRequest(view,
            AppHarness.request("https://shop.example/not-a-page"));
        assertEquals(403, blocked.getStatusCode());
        assertEquals(0, blocked.getData().readAllBytes().length);
        assertNull(client.shouldInterceptRequest(view, AppHarness.request(ORDERS)));

        // If a disallowed URL commits anyway, the WebView stays hidden and is replaced by a new
        // one on the entry page.
        client.onPageCommitVisible(view, "https://shop.example/not-a-page");
        assertFalse(AppHarness.visible(view));
        assertRebuiltOnEntryPage(activity, view);
    }

    /** The discarded WebView gave way to a fresh one on the entry page. */
    private static void assertRebuiltOnEntryPage(MainActivity activity, WebView discarded) {
        WebView fresh = AppHarness.webView(activity);
        assertNotSame(discarded, fresh);
        assertEquals(AppHarness.APP_URL, shadowOf(fresh).getLastLoadedUrl());
    }

    @Test
    public void restoreReloadsTrustedHistoryAndShowsItOnlyAfterTheScriptAnswersOk() {
        // Two trusted entries in history; after recreate the last one, ORDERS, is reloaded.
        AppHarness.commit(activity, MALL);
        AppHarness.commit(activity, ORDERS);
        controller.recreate();
        MainActivity restored = controller.get();
        WebView view = AppHarness.webView(restored);
        assertEquals(ORDERS, shadowOf(view).getLastLoadedUrl());

        shadowOf(view).getWebViewClient().onPageCommitVisible(view, ORDERS);
        // A restored page stays hidden after its commit until the check script answers.
        assertFalse(AppHarness.visible(view));
        // evaluateJavascript delivers a JSON value, so the string ok arrives with its quotes.
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("\"ok\"");
        assertTrue(AppHarness.visible(view));

        controller.recreate();
        restored = controller.get();
        view = AppHarness.webView(restored);
        shadowOf(view).getWebViewClient().onPageCommitVisible(view, ORDERS);
        // Any other answer throws the restored WebView away and starts again from the entry page.
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("\"fail\"");
        assertRebuiltOnEntryPage(restored, view);
    }

    @Test
    public void restoreRefusesHistoryHoldingAnUrlThatIsNotAllowed() {
        AppHarness.commit(activity, MALL);
        // One disallowed entry anywhere in history makes the whole history unusable, even though
        // the last entry is ORDERS.
        shadowOf(AppHarness.webView(activity)).pushEntryToHistory("https://evil.example/");
        shadowOf(AppHarness.webView(activity)).pushEntryToHistory(ORDERS);
        controller.recreate();
        WebView view = AppHarness.webView(controller.get());
        assertEquals(AppHarness.APP_URL, shadowOf(view).getLastLoadedUrl());
        // The new WebView still lets ORDERS load normally.
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, AppHarness.request(ORDERS)));
    }

    @Test
    public void backOnMallHomeToastsThenFinishesWithinTwoSeconds() {
        AppHarness.commit(activity, MALL);
        // The first back only shows a toast and starts the two-second window.
        activity.onBackPressed();
        assertEquals("再按一次退出程急送商城", ShadowToast.getTextOfLatestToast());
        // After 2.5 s the window has closed, so the next back just toasts again; only the third,
        // within the new window, finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_500));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnRiderPagesLetsTheModalTakeItFirst() {
        AppHarness.commit(activity, MALL);
        // On rider pages, back first runs a script that checks for an open dialog:modal.
        WebView view = AppHarness.commit(activity, "https://shop.example/rider/history");
        activity.onBackPressed();
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("dialog:modal"));
        // "true" means the page closed its modal, so the WebView does not go back.
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, shadowOf(view).getGoBackInvocations());
        activity.onBackPressed();
        // "false" lets back fall through to one goBack.
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadowOf(view).getGoBackInvocations());
    }

    @Test
    public void backWithoutTrustedHistoryLoadsTheMallHome() {
        // With no trusted history, back loads the shop home /shop/abc, cut from /shop/abc/cart,
        // and the activity keeps running.
        WebView view = AppHarness.commit(activity, "https://shop.example/shop/abc/cart");
        activity.onBackPressed();
        assertEquals("https://shop.example/shop/abc", shadowOf(view).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void adminHoldOfFifteenSecondsOnTheSameMallPageLoadsAdminLogin() throws Exception {
        WebView view = AppHarness.commit(activity, MALL);
        AppHarness.bridge(activity, "beginPlatformAdminHold");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        AppHarness.bridge(activity, "completePlatformAdminHold");
        // A 12-second hold is too short, so nothing new is loaded and the last loaded URL is still
        // the entry URL.
        assertEquals(AppHarness.APP_URL, shadowOf(view).getLastLoadedUrl());

        AppHarness.bridge(activity, "beginPlatformAdminHold");
        // A commit during the hold cancels it, even after a full 15 seconds.
        AppHarness.commit(activity, "https://shop.example/public-mall/cart");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        AppHarness.bridge(activity, "completePlatformAdminHold");
        assertEquals(AppHarness.APP_URL, shadowOf(view).getLastLoadedUrl());

        AppHarness.bridge(activity, "beginPlatformAdminHold");
        // 15 seconds on the same page loads the admin login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        AppHarness.bridge(activity, "completePlatformAdminHold");
        assertEquals("https://shop.example/admin/login", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void smallBridgeCallsAnswerAndStartTheirApps() throws Exception {
        assertEquals("android-app-v1", AppHarness.bridge(activity, "getPresentationSurface"));
        assertEquals(1, AppHarness.bridge(activity, "getInstalledVersionCode"));

        AppHarness.bridge(activity, "openWechatCustomerService");
        Intent service = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, service.getAction());
        assertEquals("https://work.weixin.qq.com/kfid/YOUR_KF_ID", service.getDataString());

        // With activity resolution checked, openQrScanner shows the toast when no camera app
        // resolves; once a camera app is registered it starts the still-image camera intent.
        shadowOf(activity.getApplication()).checkActivities(true);
        AppHarness.bridge(activity, "openQrScanner");
        assertEquals("请使用系统相机扫描商家二维码", ShadowToast.getTextOfLatestToast());
        Intent camera = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new android.content.pm.ActivityInfo();
        cameraApp.activityInfo.packageName = "com.example.camera";
        cameraApp.activityInfo.name = "Camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(camera, cameraApp);
        AppHarness.bridge(activity, "openQrScanner");
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA,
            shadowOf(activity).getNextStartedActivity().getAction());
    }
}
