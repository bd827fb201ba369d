/*
 * Drives MainActivity's self-update flow under Robolectric. The page calls the openAndroidUpdate
 * bridge with an expected SHA-256, and the activity enqueues a DownloadManager request and polls
 * it on the main looper. It reports state and progress to the page as evaluated JavaScript and,
 * once the file's digest matches, starts the package installer. Each test begins on a committed
 * merchant dashboard with install permission granted; complete marks a download finished with
 * chosen file bytes.
 */
package cn.melvaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SelfUpdateTest {
    /**
     * The bytes whose digest the tests hand to the bridge; any other file content must fail
     * verification.
     */
    private static final byte[] APK = "signed update package".getBytes(StandardCharsets.US_ASCII);
    private static final String APK_MIME = "application/vnd.android.package-archive";

    /**
     * setup() drives the activity to resumed, which the later pause().resume() in the permission
     * test relies on.
     */
    private final ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    /**
     * WebView whose last evaluated JavaScript carries the update state reports read by heard().
     */
    private WebView page;
    private ShadowDownloadManager downloads;
    private String sha256;

    @Before
    public void commitPage() throws Exception {
        page = AppHarness.commit(activity, "https://shop.example/merchant/dashboard");
        downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(APK));
        // Install permission is on by default; the permission test turns it off first.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    /** The id of the one download the app enqueued. */
    private long enqueued() {
        // Expects a download to have been enqueued already and returns the id from the first row
        // of the query.
        try (Cursor rows = ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE))
            .query(new DownloadManager.Query())) {
            rows.moveToFirst();
            return rows.getLong(rows.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
        }
    }

    /** DownloadManager finishes download id with these bytes in its file; the poller picks it up. */
    private Uri complete(long id, byte[] bytes) {
        Uri file = Uri.parse("content://downloads/all_downloads/" + id);
        // Registers the bytes under the download's content URI so that reading that URI through
        // the ContentResolver yields them, then marks the request successful.
        shadowOf(activity.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(bytes));
        shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Advancing the main looper by 500 ms lets the scheduled poll run and see the new status.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return file;
    }

    private String heard() {
        return shadowOf(page).getLastEvaluatedJavascript();
    }

    @Test
    public void verifiedUpdateOpensTheInstaller() throws Exception {
        AppHarness.bridge(activity, "openAndroidUpdate", sha256);
        long id = enqueued();
        // The request targets the fixed APK path on the app host, and the first report is
        // downloading at progress 0.
        assertEquals(Uri.parse("https://shop.example/downloads/melvaria.apk"), shadowOf(downloads.getRequest(id)).getUri());
        assertTrue(heard(), heard().contains("state:'downloading',progress:0"));

        // Worked progress: total 2 × APK.length with APK.length done gives 50.
        shadowOf(downloads.getRequest(id)).setTotalSize(APK.length * 2L);
        shadowOf(downloads.getRequest(id)).setBytesSoFar(APK.length);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(heard(), heard().contains("progress:50"));

        Uri file = complete(id, APK);
        // The installer is ACTION_VIEW on the downloaded content URI with the APK MIME type, and
        // the page hears installer at 100.
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(file, installer.getData());
        assertEquals(APK_MIME, installer.getType());
        assertTrue(heard(), heard().contains("state:'installer',progress:100"));
    }

    @Test
    public void mismatchedOrInvalidDigestsInstallNothing() throws Exception {
        // An uppercase digest still starts a download; the tampered bytes then fail verification,
        // so no activity starts, the request is removed and failed at 100 is reported.
        AppHarness.bridge(activity, "openAndroidUpdate", sha256.toUpperCase());
        long id = enqueued();
        complete(id, "tampered".getBytes(StandardCharsets.US_ASCII));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(downloads.getRequest(id));
        assertTrue(heard(), heard().contains("state:'failed',progress:100"));

        // A string that is not a digest shows a toast and enqueues nothing; the count of 0 also
        // confirms the failed request from before was removed.
        AppHarness.bridge(activity, "openAndroidUpdate", "not-a-digest");
        assertEquals("更新包校验信息无效，已取消下载", ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void aRemovedDownloadEndsAndTheNextUpdateStarts() throws Exception {
        AppHarness.bridge(activity, "openAndroidUpdate", sha256);
        ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).remove(enqueued());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(heard(), heard().contains("state:'failed',progress:0"));

        AppHarness.bridge(activity, "openAndroidUpdate", sha256);
        assertEquals(1, downloads.getRequestCount());
    }

    @Test
    public void withoutInstallPermissionSettingsComeFirst() throws Exception {
        // Without install permission the verified file first opens the unknown-sources settings
        // screen for this package and no installer. Once permission is granted, a pause and resume
        // of the activity starts the installer.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        AppHarness.bridge(activity, "openAndroidUpdate", sha256);
        complete(enqueued(), APK);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:cn.melvaria.app", settings.getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        assertEquals(APK_MIME, shadowOf(activity).getNextStartedActivity().getType());
    }
}
