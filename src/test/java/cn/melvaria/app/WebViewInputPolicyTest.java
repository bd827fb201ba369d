/*
 * Covers WebViewInputPolicy, which guards file choosing and camera access in the WebView. Tokens
 * from begin are tied to the committed, resumed page, and page accept lists become a small
 * allowlist of image and spreadsheet types. Chosen content URIs are screened by authority and
 * shape, and the camera is granted only for a lone video-capture request from the app origin.
 * committed() builds the resumed-then-committed state that begin needs.
 */
package cn.melvaria.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WebViewInputPolicyTest {
    private static final String APP = AppHarness.APP_URL;
    private static final String PAGE = "https://shop.example/merchant/printers";
    private static final String VIDEO = "android.webkit.resource.VIDEO_CAPTURE";
    private static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    private static WebViewInputPolicy committed() {
        WebViewInputPolicy policy = new WebViewInputPolicy(APP);
        policy.resume();
        policy.pageCommitted(PAGE);
        return policy;
    }

    @Test
    public void tokensBelongToTheCommittedResumedPage() {
        WebViewInputPolicy policy = committed();
        // begin succeeds only for the committed URL.
        assertNull(policy.begin("https://shop.example/merchant/orders"));
        WebViewInputPolicy.Request request = policy.begin(PAGE);
        // With the last argument true, isCurrent also requires the activity to be resumed; with
        // false, pause is ignored.
        assertTrue(policy.isCurrent(request, PAGE, true));
        assertFalse(policy.isCurrent(request, "https://shop.example/merchant/orders", false));
        // historyChanged reports whether the URL actually changed: the same URL returns false and
        // keeps tokens, while a different URL returns true and stales them.
        assertFalse(policy.historyChanged(PAGE));
        assertTrue(policy.isCurrent(request, PAGE, true));

        policy.pause();
        assertFalse(policy.isCurrent(request, PAGE, true));
        assertTrue(policy.isCurrent(request, PAGE, false));
        // begin is refused while paused.
        assertNull(policy.begin(PAGE));
        policy.resume();

        assertTrue(policy.historyChanged("https://shop.example/merchant/orders"));
        assertFalse(policy.isCurrent(request, PAGE, false));
        // After history moves to another origin, begin there is refused.
        policy.historyChanged("https://evil.example/");
        assertNull(policy.begin("https://evil.example/"));

        WebViewInputPolicy started = committed();
        WebViewInputPolicy.Request before = started.begin(PAGE);
        // pageStarted stales tokens, blocks begin and makes historyChanged return false even for
        // the same URL.
        started.pageStarted();
        assertFalse(started.isCurrent(before, PAGE, false));
        assertNull(started.begin(PAGE));
        assertFalse(started.historyChanged(PAGE));

        WebViewInputPolicy destroyed = committed();
        WebViewInputPolicy.Request alive = destroyed.begin(PAGE);
        // destroy is final: resume and a fresh commit do not make begin work again.
        destroyed.destroy();
        assertFalse(destroyed.isCurrent(alive, PAGE, false));
        destroyed.resume();
        destroyed.pageCommitted(PAGE);
        assertNull(destroyed.begin(PAGE));
    }

    @Test
    public void acceptListsBecomeAnAllowlistOfImagesAndSheets() {
        // Entries are split on commas, trimmed and lowercased. .xlsx maps to the spreadsheet MIME
        // type, and .csv and application/csv both map to text/csv, giving three types in
        // first-seen order. An empty item, a disallowed type, a null entry or an empty array makes
        // the whole result null.
        assertArrayEquals(new String[]{"image/*", XLSX, "text/csv"},
            WebViewInputPolicy.fileTypes(new String[]{" IMAGE/* , .XLSX", ".csv,application/csv"}).mimeTypes);
        assertNull(WebViewInputPolicy.fileTypes(new String[]{"image/png,"}));
        assertNull(WebViewInputPolicy.fileTypes(new String[]{"image/png", "application/pdf"}));
        assertNull(WebViewInputPolicy.fileTypes(new String[]{".txt"}));
        assertNull(WebViewInputPolicy.fileTypes(new String[]{null}));
        assertNull(WebViewInputPolicy.fileTypes(new String[0]));

        WebViewInputPolicy.FileTypes types = WebViewInputPolicy.fileTypes(new String[]{"image/*,.xlsx,.csv"});
        assertTrue(types.accepts("image/heic", "x"));
        assertTrue(types.accepts(null, "Report.XLSX"));
        assertTrue(types.accepts("application/octet-stream", "photo.JPG"));
        assertTrue(types.accepts("application/csv", null));
        assertFalse(types.accepts("text/plain", "report.xlsx"));
        assertFalse(types.accepts(null, "notes.txt"));
        // A specific image type matches only itself.
        assertFalse(WebViewInputPolicy.fileTypes(new String[]{"image/png"}).accepts("image/jpeg", null));
    }

    @Test
    public void contentUrisMustComeFromAnotherAppsProvider() {
        String own = "cn.melvaria.app";
        // The authority must belong to another app: the own package name, or any authority
        // starting with it in any case, is refused. A query, fragment, user info, port, missing
        // path or non-content scheme is also refused.
        assertTrue(WebViewInputPolicy.isSafeContentUri("content://com.example.files/document/1", own));
        assertFalse(WebViewInputPolicy.isSafeContentUri("content://cn.melvaria.app/document/1", own));
        assertFalse(WebViewInputPolicy.isSafeContentUri("content://CN.melvaria.app.files/document/1", own));
        assertFalse(WebViewInputPolicy.isSafeContentUri("content://com.example.files/document/1?x", own));
        assertFalse(WebViewInputPolicy.isSafeContentUri("content://com.example.files/document/1#x", own));
        assertFalse(WebViewInputPolicy.isSafeContentUri("content://a@com.example.files/document/1", own));
        assertFalse(WebViewInputPolicy.isSafeContentUri("content://com.example.files:1/document/1", own));
        assertFalse(WebViewInputPolicy.isSafeContentUri("content://com.example.files", own));
        assertFalse(WebViewInputPolicy.isSafeContentUri("file:///sdcard/report.xlsx", own));
    }

    @Test
    public void cameraIsOnlyVideoCaptureForTheAppOrigin() {
        // The origin may carry a trailing slash, but the request must be video capture alone; an
        // extra or different resource, another origin or an unparseable app URL refuses.
        assertTrue(WebViewInputPolicy.allowsCamera(APP, "https://shop.example", new String[]{VIDEO}));
        assertTrue(WebViewInputPolicy.allowsCamera(APP, "https://shop.example/", new String[]{VIDEO}));
        assertFalse(WebViewInputPolicy.allowsCamera(APP, "https://evil.example", new String[]{VIDEO}));
        assertFalse(WebViewInputPolicy.allowsCamera(APP, "https://shop.example",
            new String[]{VIDEO, "android.webkit.resource.AUDIO_CAPTURE"}));
        assertFalse(WebViewInputPolicy.allowsCamera(APP, "https://shop.example",
            new String[]{"android.webkit.resource.AUDIO_CAPTURE"}));
        assertFalse(WebViewInputPolicy.allowsCamera("not a url", "", new String[]{VIDEO}));
    }
}
