/*
 * Checks that following a backlog workbook link on the merchant downloads page makes MainActivity
 * fetch the file, ask the user where to save it, and write it there. Setup builds a small ZIP,
 * stores it in a temporary folder as <UUID>.xlsx, and starts a ShopStubServer over that folder.
 * Setup also commits the downloads page and sets a session cookie for the shop origin before
 * either test triggers a download. Fetching happens off the main thread, so await pumps the main
 * looper until the picker request or the toast appears. A UUID with no stored file ends in a
 * failure toast and no picker.
 */
package cn.melvaria.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.webkit.CookieManager;
import android.webkit.WebView;

import cn.melvaria.stubs.ShopStubServer;

import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityBacklogExportTest {
    /**
     * Names the stored workbook; the failing test uses a UUID that differs only in its first
     * group, so the server has no file for it.
     */
    private static final String UUID = "0123abcd-4567-89ab-cdef-0123456789ab";
    /**
     * %s takes the UUID; a link of this form on the downloads page triggers the download.
     */
    private static final String FILE_URL = "https://shop.example/api/merchant/downloads/backlog/%s/file";
    /**
     * The document the simulated user picks in the save dialog; its authority is registered as a
     * documents provider in the first test.
     */
    private static final Uri DOCUMENT = Uri.parse("content://com.example.documents/document/7");

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private HttpsServer server;
    private byte[] workbook;
    private MainActivity activity;
    private WebView view;

    @Before
    public void startShopAndDownloadsPage() throws Exception {
        // A real ZIP archive whose only entry is xl/workbook.xml, laid out like an .xlsx
        // container; its bytes must arrive unchanged in the saved document.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream entries = new ZipOutputStream(zip)) {
            entries.putNextEntry(new ZipEntry("xl/workbook.xml"));
            entries.write("<workbook/>".getBytes("UTF-8"));
        }
        workbook = zip.toByteArray();
        // The server serves this folder, so the file name is what ties the link's UUID to these
        // bytes.
        Files.write(folder.getRoot().toPath().resolve(UUID + ".xlsx"), workbook);
        server = ShopStubServer.start(folder.getRoot().toPath());

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Committed before any link is followed, so the download starts from an allowed page.
        view = AppHarness.commit(activity, "https://shop.example/merchant/downloads");
        CookieManager.getInstance().setCookie("https://shop.example", "session=merchant-1");
    }

    @After
    public void stopShop() {
        // A delay of zero stops the server at once, so each test gets its own server.
        server.stop(0);
    }

    @Test
    public void workbookIsDownloadedCheckedAndSavedWhereTheUserChose() {
        // Registering this ResolveInfo under PROVIDER_INTERFACE makes DOCUMENT's authority resolve
        // as a DocumentsProvider.
        ResolveInfo documents = new ResolveInfo();
        documents.providerInfo = new ProviderInfo();
        documents.providerInfo.authority = DOCUMENT.getAuthority();
        documents.providerInfo.packageName = "com.example.documents";
        documents.providerInfo.name = "DocumentsProvider";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
            new Intent(DocumentsContract.PROVIDER_INTERFACE), documents);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Catches whatever the activity writes to DOCUMENT, so it can be compared with the
        // workbook bytes.
        shadowOf(activity.getContentResolver()).registerOutputStream(DOCUMENT, saved);

        // True means the WebView does not load the URL itself; the activity takes over the
        // download.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(
            view, AppHarness.request(String.format(FILE_URL, UUID))));
        // The save dialog is only started after the background fetch completes, so the test must
        // wait for it.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.getAction());

        // The write grant mirrors what a real document picker returns.
        Intent chosen = new Intent().setData(DOCUMENT).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, chosen);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("已保存积压货品", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(workbook, saved.toByteArray());
    }

    @Test
    public void workbookTheShopDoesNotHaveSavesNothing() {
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(
            view, AppHarness.request(String.format(FILE_URL, "ffffffff-4567-89ab-cdef-0123456789ab"))));
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("积压货品保存失败，请返回下载任务重试", ShadowToast.getTextOfLatestToast());
        // A failed fetch must never open the save dialog.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /** Runs the main looper until the worker threads' results have come back. */
    private static void await(BooleanSupplier done) {
        // Wall-clock deadline of 20 seconds for the worker threads.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Runs tasks the workers posted to the main looper; yield gives those threads a chance
            // to finish.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }
}
