/*
 * Checks how MainActivity's WebChromeClient answers three kinds of page input: camera permission
 * requests, file chooser requests and geolocation prompts. Each test first commits a page URL,
 * because the answer depends on the current page. System permission state is switched through the
 * shadow application. The system's reply is simulated by calling onRequestPermissionsResult with
 * the last requested code. Small subclasses of the engine's request and callback types record
 * whatever answer the activity gives. A content provider registered under two authorities serves
 * the picked files.
 */
package cn.melvaria.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityInputsTest {
    /**
     * The only resource CameraRequest asks for, and what a grant must hand back.
     */
    private static final String VIDEO = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
    /**
     * The MIME type that the ".xlsx" accept entry must become in the picker's EXTRA_MIME_TYPES.
     */
    private static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh activity that has been
     * through setup.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /** A page's camera request as the engine hands it over; records the answer. */
    private static final class CameraRequest extends PermissionRequest {
        /**
         * granted stays null and denied stays false until the activity answers.
         */
        String[] granted;
        boolean denied;

        @Override public Uri getOrigin() { return Uri.parse("https://shop.example/"); }
        @Override public String[] getResources() { return new String[]{VIDEO}; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    /** The page's file input: single open, no capture, with its accept types. */
    private static final class FileInput extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{"image/*,.xlsx"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        /**
         * The picker the test later reads is an ACTION_OPEN_DOCUMENT intent that the activity
         * builds itself.
         */
        @Override public Intent createIntent() { return null; }
    }

    /** Another app's provider: names each document by its last path segment and serves one file. */
    public static final class OtherAppFiles extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The display name is the URI's last segment, so the chooser sees report.xlsx or
            // notes.txt.
            MatrixCursor names = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            names.addRow(new Object[]{uri.getLastPathSegment()});
            return names;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                // Every open creates an empty temporary file opened read-only, so any URI is
                // readable.
                File file = File.createTempFile("picked", ".bin");
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException failed) {
                // openFile may only throw FileNotFoundException, so the IOException is wrapped.
                throw new FileNotFoundException(failed.getMessage());
            }
        }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Looked up on every call so it always belongs to the WebView currently in the activity.
     */
    private WebChromeClient chrome() {
        return shadowOf(AppHarness.webView(activity)).getWebChromeClient();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cameraIsGrantedOnlyOnScanPagesAfterThePermission() {
        // The printers page is one where camera access is allowed.
        AppHarness.commit(activity, "https://shop.example/merchant/printers");
        // With the permission already held, the request is granted at once with the video
        // resource.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraRequest held = new CameraRequest();
        chrome().onPermissionRequest(held);
        assertArrayEquals(new String[]{VIDEO}, held.granted);

        // Without the permission, the activity holds the page request and asks the system for
        // CAMERA.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        CameraRequest prompted = new CameraRequest();
        chrome().onPermissionRequest(prompted);
        assertEquals(Manifest.permission.CAMERA,
            shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A granted result completes the held request with the video resource.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
            new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(new String[]{VIDEO}, prompted.granted);

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        CameraRequest refused = new CameraRequest();
        chrome().onPermissionRequest(refused);
        // A denied result makes the activity deny the held request.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
            new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(refused.denied);

        // The orders page may not use the camera, so the request is denied even though the
        // permission is held, and it is never granted.
        AppHarness.commit(activity, "https://shop.example/merchant/orders");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraRequest elsewhere = new CameraRequest();
        chrome().onPermissionRequest(elsewhere);
        assertTrue(elsewhere.denied);
        assertNull(elsewhere.granted);
    }

    @Test
    public void fileInputGetsOneReadableAllowedFileFromAnotherApp() {
        // The second authority is under the app's own package name; a file picked from it is
        // refused even though its name matches.
        Robolectric.setupContentProvider(OtherAppFiles.class, "com.example.files");
        Robolectric.setupContentProvider(OtherAppFiles.class, "cn.melvaria.app.files");
        WebView view = AppHarness.commit(activity, "https://shop.example/merchant/products/import");
        List<Uri[]> answers = new ArrayList<>();

        // True tells the engine the activity will answer through the callback later.
        assertTrue(chrome().onShowFileChooser(view, answers::add, new FileInput()));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertArrayEquals(new String[]{"image/*", XLSX}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        Uri report = Uri.parse("content://com.example.files/document/report.xlsx");
        pick(picker, report);
        // An allowed, readable file is answered with exactly its URI.
        assertArrayEquals(new Uri[]{report}, answers.get(0));

        // notes.txt does not match the accept types, and the other URI comes from the app's own
        // authority; each chooser is still answered, but with null.
        for (String other : new String[]{"content://com.example.files/document/notes.txt",
            "content://cn.melvaria.app.files/document/report.xlsx"}) {
            chrome().onShowFileChooser(view, answers::add, new FileInput());
            pick(shadowOf(activity).getNextStartedActivityForResult().intent, Uri.parse(other));
        }
        // Three answers show that every chooser got its callback, including the refused ones.
        assertEquals(3, answers.size());
        assertNull(answers.get(1));
        assertNull(answers.get(2));
    }

    private void pick(Intent picker, Uri file) {
        // The read grant mirrors what a real document picker returns.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
            new Intent().setData(file).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    /** The answer the page's geolocation prompt gets. */
    private static final class LocationAnswer implements GeolocationPermissions.Callback {
        /**
         * Boxed so that null means invoke was never called.
         */
        Boolean allow;
        Boolean retain;

        @Override
        public void invoke(String origin, boolean allow, boolean retain) {
            this.allow = allow;
            this.retain = retain;
        }
    }

    @Test
    public void riderLocationNeedsConsentPermissionAndAPageCheck() {
        // The crowd page is the rider page where location may be offered.
        WebView view = AppHarness.commit(activity, "https://shop.example/rider/crowd");
        LocationAnswer answer = new LocationAnswer();
        chrome().onGeolocationPermissionsShowPrompt("https://shop.example/", answer);
        // The app shows its own consent dialog before any system permission request.
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(consent.isShowing());
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The permission request is posted, so the looper must run before it can be seen.
        idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
            shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Fine granted with coarse denied is enough to go on, but the page still gets no answer at
        // this point.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
            new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertNull(answer.allow);
        // The activity then runs a script that checks the current path; the page is only allowed
        // once that script returns "true".
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("/rider/crowd"));
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(Boolean.TRUE, answer.allow);
        // retain is false, so the engine does not remember the grant and asks again next time.
        assertEquals(Boolean.FALSE, answer.retain);

        LocationAnswer declined = new LocationAnswer();
        chrome().onGeolocationPermissionsShowPrompt("https://shop.example/", declined);
        // Declining the consent dialog answers false without any system permission request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Boolean.FALSE, declined.allow);

        AppHarness.commit(activity, "https://shop.example/rider/history");
        // Clears the last dialog so the null check can only see a dialog shown on the history
        // page.
        ShadowAlertDialog.reset();
        LocationAnswer elsewhere = new LocationAnswer();
        chrome().onGeolocationPermissionsShowPrompt("https://shop.example/", elsewhere);
        // The history page is refused straight away, with no consent dialog.
        assertEquals(Boolean.FALSE, elsewhere.allow);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
