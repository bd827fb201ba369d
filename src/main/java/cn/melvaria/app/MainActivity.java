/*
 * Hosts the web storefront in one WebView and puts every native capability the page can reach
 * behind checks on the page that is currently committed: navigation, camera, file picking,
 * geolocation, spreadsheet saving, Bluetooth printing and self-update. onCreate either restores
 * saved WebView history, only when every entry passes NavigationPolicy, or loads the entry URL or
 * an accepted /shop/ deep link. A splash overlay covers the hidden WebView until the page reports
 * ready. The WebViewClient callbacks keep trustedOriginCommitted and the per-page tokens from
 * WebViewInputPolicy and RiderGeolocationPolicy in step with navigation, and each asynchronous
 * flow re-checks its token before acting, so a result that arrives after navigation is dropped.
 * Pages call in through AppNavigationBridge; native code answers by evaluating small scripts that
 * dispatch window events.
 */
package cn.melvaria.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Pending-request fields are read and written on the main thread. Worker threads hand their
 * results back through runOnUiThread, and bridge methods either post to the main thread or, in
 * cc4BridgeError, block on it for a bounded time.
 */
public class MainActivity extends Activity {
    private static final String ANDROID_APK_MIME_TYPE = "application/vnd.android.package-archive";
    private static final String ADMIN_LOGIN_URL = "https://shop.example/admin/login";
    /**
     * A second Back press on the mall home page within this window closes the activity. Both
     * presses are timed with elapsedRealtime.
     */
    private static final long HOME_BACK_EXIT_WINDOW_MS = 2_000L;
    /**
     * completePlatformAdminHold opens the admin login only when at least this long has passed
     * since beginPlatformAdminHold on the same page.
     */
    private static final long PLATFORM_ADMIN_HOLD_MS = 15_000L;
    /**
     * If the dialog and the system permission flow are not finished within this time, the pending
     * geolocation callback is answered with a denial.
     */
    private static final long RIDER_LOCATION_PROMPT_TIMEOUT_MS = 45_000L;
    /**
     * Splash progress rises linearly to 95 over this span, and the splash never closes before it
     * ends, even when the page is already ready.
     */
    private static final long SPLASH_MIN_DURATION_MS = 450L;
    /**
     * Upper bound after which the splash closes whether or not the page ever reported ready.
     */
    private static final long SPLASH_MAX_DURATION_MS = 8_000L;
    private static final long SPLASH_PROGRESS_INTERVAL_MS = 50L;
    /**
     * onRequestPermissionsResult and onActivityResult route only on these request codes, so the
     * five values must stay distinct.
     */
    private static final int CC4_PERMISSION_REQUEST = 742;
    private static final int CAMERA_PERMISSION_REQUEST = 741;
    private static final int RIDER_LOCATION_PERMISSION_REQUEST = 4207;
    private static final int WEB_FILE_PICKER_REQUEST = 4208;
    private static final int MERCHANT_BACKLOG_SAVE_REQUEST = 4209;
    private static final String BLUETOOTH_CONNECT_PERMISSION = "android.permission.BLUETOOTH_CONNECT";
    private static final String APP_URL = "https://shop.example/app-entry";
    private static final String ANDROID_UPDATE_URL = "https://shop.example/downloads/melvaria.apk";
    /**
     * Origin of the entry URL. Injected scripts compare location.origin against it, and stored
     * geolocation grants are cleared for it.
     */
    private static final String APP_ORIGIN = NavigationPolicy.normalizedOrigin(APP_URL);
    private static final String WECHAT_CUSTOMER_SERVICE_URL = "https://work.weixin.qq.com/kfid/YOUR_KF_ID";
    /**
     * The restore script removes the context marker and sets the disabled flag under exactly these
     * sessionStorage keys.
     */
    private static final String APP_CONTEXT_RESTORE_DISABLED = "shopkeeper_android_app_context_restore_disabled_v1";
    private static final String APP_CONTEXT_MARKER = "shopkeeper_android_app_context_v1";
    /**
     * Runs after a restored page commits. It returns the string ok only when location.origin
     * equals APP_ORIGIN and both storage writes succeed; any other origin or a thrown error gives
     * a fail value, and onPageCommitVisible then rebuilds the WebView.
     */
    private static final String RESTORE_DISABLE_SCRIPT =
        "(function(){try{if(location.origin!==\"" + APP_ORIGIN
            + "\"){return \"fail-origin\";}sessionStorage.removeItem(\""
            + APP_CONTEXT_MARKER + "\");sessionStorage.setItem(\""
            + APP_CONTEXT_RESTORE_DISABLED + "\",\"1\");window.dispatchEvent(new Event(\"shopkeeper:android-app-context-disabled\"));return \"ok\";"
            + "}catch(e){return \"fail\";}})()";

    /**
     * Replaced outright by onCreate and resetToApp. Callbacks compare their WebView argument with
     * this field so that events from a discarded instance are ignored.
     */
    private WebView webView;
    /**
     * Used only through AppNavigationBridge after cc4BridgeError returns null, and disconnected on
     * a separate thread in onDestroy.
     */
    private final Cc4SppPrinter cc4SppPrinter = new Cc4SppPrinter();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * begin hands out a per-page Request token. isCurrent later decides whether a camera, file or
     * save result still belongs to the page that asked for it.
     */
    private final WebViewInputPolicy inputPolicy = new WebViewInputPolicy(APP_URL);
    /**
     * A camera request held while the system CAMERA dialog is open, together with the page token
     * it was issued for.
     */
    private PermissionRequest pendingCameraRequest;
    private WebViewInputPolicy.Request pendingCameraPage;
    /**
     * State of the single open file chooser: the web callback, its page token and the accepted
     * types. finishWebFilePicker clears all three together.
     */
    private ValueCallback<Uri[]> pendingFileCallback;
    private WebViewInputPolicy.Request pendingFileRequest;
    private WebViewInputPolicy.FileTypes pendingFileTypes;
    /**
     * True from requestPermissions for CAMERA until its result arrives. The system dialog pauses
     * the activity, so onPause and onResume leave the held request alone while this is set.
     */
    private boolean cameraPermissionPromptActive;
    /**
     * A non-null backlogSavePage marks a save in progress and blocks a second one.
     * pendingBacklogWorkbook holds the downloaded bytes only while the save dialog is open.
     */
    private WebViewInputPolicy.Request backlogSavePage;
    private byte[] pendingBacklogWorkbook;
    private final RiderGeolocationPolicy riderLocationPolicy = new RiderGeolocationPolicy(APP_URL);
    /**
     * Set in onResume and cleared in onPause. It also gates the printer bridge in cc4BridgeError
     * and camera grants in canUsePageCamera.
     */
    private boolean activityResumed;
    /**
     * Stays true from startActivityForResult until the matching result arrives; a picker result
     * that comes while it is false is ignored.
     */
    private boolean filePickerInFlight;
    private boolean cc4PermissionPromptActive;
    /**
     * State of one geolocation prompt: the dialog, the user's consent, a pending system permission
     * dialog and a received permission result. finishRiderLocationRequest resets all of these
     * except riderLocationPermissionInFlight.
     */
    private AlertDialog riderLocationDialog;
    private boolean riderLocationConfirmed;
    private boolean riderLocationPermissionInFlight;
    private boolean riderLocationPermissionResultReady;
    private GeolocationPermissions.Callback pendingRiderLocationCallback;
    private RiderGeolocationPolicy.Request pendingRiderLocation;
    /**
     * Posted for 45 s when a prompt starts. If it fires, the pending location request ends with a
     * denial.
     */
    private final Runnable riderLocationPromptTimeout = new Runnable() {
        @Override
        public void run() {
            finishRiderLocationRequest(false);
        }
    };
    /**
     * pendingRestoreUrl is the URL the restored history must commit. While restoreMode is true,
     * shouldOverrideUrlLoading cancels every navigation. resettingToApp stops resetToApp from
     * running again until a page commits.
     */
    private String pendingRestoreUrl;
    private boolean restoreMode;
    private boolean trustedOriginCommitted;
    private boolean resettingToApp;
    private boolean initialPageReady;
    private long splashStartedAtMs;
    /**
     * A value of -1 means no hold is running or no earlier Back press is recorded.
     */
    private long platformAdminHoldStartedAtMs = -1L;
    private long lastHomeBackPressedAtMs = -1L;
    private String platformAdminHoldSourceUrl;
    private FrameLayout rootView;
    private LinearLayout splashView;
    private ProgressBar splashProgress;
    /**
     * A value of -1 means no download is running. The expected SHA-256 is kept alongside the id
     * and cleared on every completion path, so it cannot be applied to a later file.
     */
    private long androidUpdateDownloadId = -1L;
    private String androidUpdateExpectedSha256 = "";
    private Uri pendingAndroidUpdateUri;
    private boolean pendingAndroidUpdatePermissionRequest;
    private BroadcastReceiver androidUpdateReceiver;
    /**
     * Polls DownloadManager every 500 ms while a download id is set and pushes progress to the
     * page. It stops itself on failure, on success or when the row is gone (the user cancelled or
     * removed the download), and reschedules when the query returns no cursor or throws.
     */
    private final Runnable androidUpdateProgressTick = new Runnable() {
        @Override
        public void run() {
            if (androidUpdateDownloadId < 0) {
                return;
            }
            Object service = getSystemService(DOWNLOAD_SERVICE);
            if (!(service instanceof DownloadManager)) {
                notifyAndroidUpdateState("failed", 0);
                return;
            }
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(androidUpdateDownloadId);
            try (Cursor cursor = ((DownloadManager) service).query(query)) {
                if (cursor == null) {
                    mainHandler.postDelayed(this, 500L);
                    return;
                }
                if (!cursor.moveToFirst()) {
                    androidUpdateDownloadId = -1L;
                    androidUpdateExpectedSha256 = "";
                    notifyAndroidUpdateState("failed", 0);
                    return;
                }
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                long downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(
                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                // Capped at 99 so that 100 is reported only after verification. For example,
                // 3,000,000 of 12,000,000 bytes gives 25, and an unknown total of -1 gives 0.
                int progress = total > 0 ? (int) Math.min(99, Math.max(0, downloaded * 100 / total)) : 0;
                if (status == DownloadManager.STATUS_FAILED) {
                    // Clearing the id also makes the receiver ignore a later completion broadcast
                    // for this download.
                    androidUpdateDownloadId = -1L;
                    androidUpdateExpectedSha256 = "";
                    notifyAndroidUpdateState("failed", progress);
                    return;
                }
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    // finishAndroidUpdateDownload resets the id and removes this tick first.
                    // Whichever of the poller and the receiver runs second therefore finds no
                    // matching id.
                    finishAndroidUpdateDownload(androidUpdateDownloadId);
                    return;
                }
                notifyAndroidUpdateState(
                    status == DownloadManager.STATUS_PAUSED ? "paused" : "downloading",
                    progress
                );
                mainHandler.postDelayed(this, 500L);
            } catch (Exception ignored) {
                mainHandler.postDelayed(this, 500L);
            }
        }
    };
    /**
     * Runs every 50 ms from installSplashRoot until finishSplash removes it. It closes the splash
     * once the page is ready and the minimum time has passed, or at the maximum time.
     */
    private final Runnable splashProgressTick = new Runnable() {
        @Override
        public void run() {
            if (splashView == null || splashProgress == null) {
                return;
            }
            long elapsed = Math.max(0L, SystemClock.uptimeMillis() - splashStartedAtMs);
            // Linear ramp: at 225 ms elapsed the bar shows 225 * 95 / 450 = 47. From 450 ms on it
            // stays at 95.
            int provisional = (int) Math.min(95L, elapsed * 95L / SPLASH_MIN_DURATION_MS);
            // Once the page is ready, the bar jumps to at least 99 while the remaining minimum
            // time runs out.
            splashProgress.setProgress(initialPageReady ? Math.max(provisional, 99) : provisional);
            if (initialPageReady && elapsed >= SPLASH_MIN_DURATION_MS) {
                finishSplash();
            } else if (elapsed >= SPLASH_MAX_DURATION_MS) {
                // Stop waiting for the page once the maximum splash duration has passed.
                finishSplash();
            } else {
                mainHandler.postDelayed(this, SPLASH_PROGRESS_INTERVAL_MS);
            }
        }
    };

    /**
     * Chooses between restoring the saved WebView and a fresh load before building the splash
     * root, because installSplashRoot adds whichever webView is current at that moment.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A deep link takes priority over saved state. Restoration is attempted only when the
        // launch intent carries no accepted URL.
        String externalUrl = trustedLaunchUrl(getIntent());
        boolean trustedContextRestore = false;
        if (savedInstanceState != null && externalUrl == null) {
            // The candidate gets the same clients as any WebView, so navigations triggered by
            // restoreState reach shouldOverrideUrlLoading and are cancelled while restoreMode is
            // true.
            WebView candidate = createConfiguredWebView();
            WebSettings candidateSettings = candidate.getSettings();
            // Keep network loads off while the restored history is checked.
            candidateSettings.setBlockNetworkLoads(true);
            restoreMode = true;
            WebBackForwardList restoredHistory = candidate.restoreState(savedInstanceState);
            // Every history entry, with its URL and its original URL, must pass isAppUrl, and so
            // must the current item. Otherwise the candidate is destroyed and a fresh WebView
            // takes its place.
            if (restoredHistory != null && isTrustedHistory(restoredHistory)) {
                WebHistoryItem current = restoredHistory.getCurrentItem();
                String candidateUrl = current == null ? null : current.getUrl();
                if (isAppUrl(candidateUrl)) {
                    webView = candidate;
                    // onPageCommitVisible later requires the committed URL to equal this value and
                    // the disable script to answer ok before the page is shown.
                    pendingRestoreUrl = candidateUrl;
                    trustedContextRestore = true;
                }
            }
            if (!trustedContextRestore) {
                candidate.destroy();
            }
        }
        if (!trustedContextRestore) {
            webView = createConfiguredWebView();
            restoreMode = false;
        }
        trustedOriginCommitted = false;
        // Kept hidden until a page commits and passes the checks in onPageCommitVisible.
        webView.setVisibility(View.GONE);
        installSplashRoot();
        // Registered once per creation and unregistered in onDestroy.
        registerAndroidUpdateReceiver();
        if (trustedContextRestore) {
            // Network loads are re-enabled and restoreMode is cleared before the reload, so the
            // reload of the restored URL is not cancelled itself.
            webView.getSettings().setBlockNetworkLoads(false);
            restoreMode = false;
            webView.loadUrl(pendingRestoreUrl);
        } else {
            webView.loadUrl(externalUrl != null ? externalUrl : APP_URL);
        }
    }

    /**
     * Accepts only ACTION_VIEW intents whose path starts with /shop/ and whose full URL passes
     * isAllowedMainFrameUrl. A missing intent, action, data or path yields null, and the entry
     * page loads instead.
     */
    private String trustedLaunchUrl(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            return null;
        }
        Uri data = intent.getData();
        if (data == null) {
            return null;
        }
        String candidate = data.toString();
        String path = data.getPath();
        // Only public merchant-store links may be opened from an external activity.
        if (path != null && path.startsWith("/shop/")
            && NavigationPolicy.isAllowedMainFrameUrl(APP_URL, candidate)) {
            return candidate;
        }
        return null;
    }

    /**
     * Every WebView is built here: the restore candidate, the fresh one and the replacement made
     * by resetToApp. All of them therefore share the same settings, bridge and clients. Callbacks
     * capture this instance as configured to tell it apart from the current webView.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private WebView createConfiguredWebView() {
        WebView configured = new WebView(this);
        configured.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));

        WebSettings settings = configured.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Mixed content, file access and content access are refused, and geolocation starts
        // disabled. syncRiderLocationPage turns geolocation on only for an accepted committed
        // page.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setGeolocationEnabled(false);
        // Drops any remembered grant for the app origin, so every use of location goes through
        // requestRiderLocation.
        GeolocationPermissions.getInstance().clear(APP_ORIGIN);
        // Exposes AppNavigationBridge to page script under this global name. Each bridge method
        // repeats its own page checks, because any page loaded in this WebView can call it.
        configured.addJavascriptInterface(new AppNavigationBridge(), "MelvariaAndroid");
        configured.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
                                              FileChooserParams fileChooserParams) {
                return showWebFilePicker(view, filePathCallback, fileChooserParams);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // When inputPolicy issues no token for the current URL, begin returns null and the
                // request is denied below.
                WebViewInputPolicy.Request page = inputPolicy.begin(configured.getUrl());
                // Requests from a discarded WebView, or from a page that fails canUsePageCamera,
                // are denied at once.
                if (configured != webView || page == null || !canUsePageCamera(request)) {
                    request.deny();
                    return;
                }

                // Only one camera request may wait on the system prompt. A second request is
                // denied, not queued.
                if (cameraPermissionPromptActive || pendingCameraRequest != null) {
                    request.deny();
                    return;
                }

                // When the permission is already held, the page receives video capture only,
                // whatever other resources it asked for.
                if (checkSelfPermission(Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                    request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                    return;
                }

                pendingCameraRequest = request;
                pendingCameraPage = page;
                cameraPermissionPromptActive = true;
                try {
                    requestPermissions(new String[]{Manifest.permission.CAMERA},
                        CAMERA_PERMISSION_REQUEST);
                } catch (RuntimeException unavailablePermissionPrompt) {
                    // If the prompt cannot be shown, the flag is cleared and the held request is
                    // denied.
                    cameraPermissionPromptActive = false;
                    cancelCameraRequest();
                }
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                // A cancellation from the WebView only forgets the request; deny is not called on
                // it again.
                if (pendingCameraRequest == request) {
                    pendingCameraRequest = null;
                    pendingCameraPage = null;
                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                            GeolocationPermissions.Callback callback) {
                // All geolocation prompts go through requestRiderLocation, which denies any that
                // do not come from the live WebView.
                requestRiderLocation(configured, origin, callback);
            }

            @Override
            public void onGeolocationPermissionsHidePrompt() {
                // Only the live WebView's hide signal ends the pending prompt, and it answers with
                // a denial.
                if (configured == webView) {
                    finishRiderLocationRequest(false);
                }
            }

        });
        // Navigation is decided in two places: shouldOverrideUrlLoading chooses between WebView,
        // dialer and external apps, and shouldInterceptRequest refuses disallowed main-frame
        // requests outright.
        configured.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // While the restored history is being checked, every navigation is cancelled.
                if (restoreMode) {
                    return true;
                }
                String url = request.getUrl().toString();
                // Backlog export links are caught first, and only on a page that passes
                // isTrustedInputPage. When forNavigation returns null, the navigation goes on to
                // the general policy.
                if (isTrustedInputPage(view)) {
                    MerchantBacklogExport export = MerchantBacklogExport.forNavigation(
                        APP_URL,
                        view.getUrl(),
                        url,
                        request.getMethod(),
                        request.isForMainFrame(),
                        request.hasGesture(),
                        request.isRedirect()
                    );
                    if (export != null) {
                        beginBacklogSave(view, export);
                        return true;
                    }
                }
                // trustedOriginCommitted is passed so the policy can treat navigations from a page
                // that has not yet committed differently.
                NavigationPolicy.Action action = NavigationPolicy.actionForNavigation(
                    APP_URL,
                    url,
                    request.isForMainFrame(),
                    request.hasGesture(),
                    trustedOriginCommitted
                );
                if (action == NavigationPolicy.Action.ALLOW_WEBVIEW) {
                    return false;
                }
                if (action == NavigationPolicy.Action.DIAL) {
                    // The dialer opens only with the number that validatedDialNumber returns. An
                    // invalid number still cancels the navigation, and nothing is launched.
                    String phoneNumber = NavigationPolicy.validatedDialNumber(url);
                    if (phoneNumber != null) {
                        launchExternal(new Intent(
                            Intent.ACTION_DIAL,
                            Uri.fromParts("tel", phoneNumber, null)
                        ));
                    }
                    return true;
                }
                // Any other action, including one that is neither allowed nor external, cancels
                // the navigation.
                if (action == NavigationPolicy.Action.OPEN_EXTERNAL) {
                    launchExternal(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Returning an empty 403 stops a disallowed main-frame request from reaching the
                // network. This also covers loads that shouldOverrideUrlLoading is never asked
                // about, such as loadUrl calls.
                if (NavigationPolicy.shouldBlockMainFrameRequest(
                    APP_URL,
                    request.getUrl().toString(),
                    request.getMethod(),
                    request.isForMainFrame())) {
                    return blockedNavigationResponse();
                }
                return null;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Any page start cancels a pending admin hold.
                clearPlatformAdminHold();
                // A new load in the live WebView ends camera, file picker and location requests
                // and resets the per-page tokens, so nothing granted to the previous page carries
                // over.
                if (view == webView) {
                    cancelCameraRequest();
                    inputPolicy.pageStarted();
                    finishWebFilePicker(null);
                    riderLocationPolicy.pageStarted();
                    finishRiderLocationRequest(false);
                    clearRiderLocationPermission();
                }
                // A page outside the allowed set is hidden and stopped, and resetToApp then
                // rebuilds the WebView on the entry URL.
                if (!NavigationPolicy.isAllowedMainFrameUrl(APP_URL, url)) {
                    trustedOriginCommitted = false;
                    view.setVisibility(View.GONE);
                    view.stopLoading();
                    resetToApp();
                }
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                // Checked again at commit, because the URL that becomes visible can differ from
                // the one that started, for example after a redirect.
                if (!NavigationPolicy.isAllowedMainFrameUrl(APP_URL, url)) {
                    trustedOriginCommitted = false;
                    view.setVisibility(View.GONE);
                    view.stopLoading();
                    resetToApp();
                    return;
                }
                // From here on, bridge calls, the camera, the file picker and location may act for
                // this page.
                trustedOriginCommitted = true;
                if (view == webView) {
                    cancelCameraRequest();
                    // The token issued for the committed URL is the one that later results are
                    // matched against.
                    inputPolicy.pageCommitted(url);
                    finishWebFilePicker(null);
                    riderLocationPolicy.pageCommitted(url);
                    finishRiderLocationRequest(false);
                    syncRiderLocationPage();
                }
                // A successful commit re-arms resetToApp for any later failure.
                resettingToApp = false;
                // Ordinary loads show the page at once and allow the splash to finish.
                if (pendingRestoreUrl == null) {
                    markInitialPageReady();
                    view.setVisibility(View.VISIBLE);
                    return;
                }
                // Restored history that commits a URL other than the saved current item is
                // discarded.
                if (!url.equals(pendingRestoreUrl)) {
                    resetToApp();
                    return;
                }
                view.evaluateJavascript(RESTORE_DISABLE_SCRIPT, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // evaluateJavascript returns the value JSON-encoded, so ok arrives wrapped
                        // in quotes that are stripped here. A null value becomes empty and fails.
                        String result = value == null ? "" : value.replace("\"", "").trim();
                        if ("ok".equals(result)) {
                            pendingRestoreUrl = null;
                            markInitialPageReady();
                            view.setVisibility(View.VISIBLE);
                        } else {
                            resetToApp();
                        }
                    }
                });
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                if (view == webView) {
                    cancelCameraRequest();
                    if (inputPolicy.historyChanged(url)) {
                        finishWebFilePicker(null);
                    }
                    riderLocationPolicy.historyChanged(url);
                    finishRiderLocationRequest(false);
                    clearRiderLocationPermission();
                    syncRiderLocationPage();
                }
            }
        });
        return configured;
    }

    /**
     * True only for the live WebView after an allowed page has committed, outside restoreMode, and
     * while the activity is neither finishing nor destroyed. The file, save and camera flows all
     * start and finish behind this check.
     */
    private boolean isTrustedInputPage(WebView view) {
        return view == webView && view != null && !restoreMode && trustedOriginCommitted
            && !isFinishing() && !isDestroyed();
    }

    /**
     * Always returns true, meaning the chooser is handled here. Every rejection answers the
     * callback with null at once, so the page's input is never left waiting.
     */
    private boolean showWebFilePicker(WebView view, ValueCallback<Uri[]> callback,
                                      WebChromeClient.FileChooserParams params) {
        // A null result from fileTypes, or null params, rejects the chooser below.
        WebViewInputPolicy.FileTypes types = params == null
            ? null
            : WebViewInputPolicy.fileTypes(params.getAcceptTypes());
        WebViewInputPolicy.Request page = isTrustedInputPage(view)
            ? inputPolicy.begin(view.getUrl()) : null;
        // Proceeds only for a single-file open without capture, on a page holding a token, with no
        // other picker open or pending.
        if (page == null || types == null || filePickerInFlight || pendingFileCallback != null
            || params == null || params.getMode() != WebChromeClient.FileChooserParams.MODE_OPEN
            || params.isCaptureEnabled()) {
            callback.onReceiveValue(null);
            return true;
        }

        pendingFileCallback = callback;
        pendingFileRequest = page;
        pendingFileTypes = types;
        // A single MIME type is set directly. Several types go through EXTRA_MIME_TYPES with a
        // wildcard base type.
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .setType(types.mimeTypes.length == 1 ? types.mimeTypes[0] : "*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, types.mimeTypes);
        filePickerInFlight = true;
        try {
            startActivityForResult(picker, WEB_FILE_PICKER_REQUEST);
        } catch (RuntimeException unavailablePicker) {
            // If no picker activity exists, the flag is reset and the page receives null.
            filePickerInFlight = false;
            finishWebFilePicker(null);
        }
        return true;
    }

    /**
     * Clears all picker state before the callback runs, and does nothing else when nothing is
     * pending. It does not touch filePickerInFlight; callers reset that themselves.
     */
    private void finishWebFilePicker(Uri[] result) {
        ValueCallback<Uri[]> callback = pendingFileCallback;
        pendingFileCallback = null;
        pendingFileRequest = null;
        pendingFileTypes = null;
        if (callback != null) {
            callback.onReceiveValue(result);
        }
    }

    /**
     * Fetches the spreadsheet on a worker thread using the WebView's cookies for the export URL,
     * then returns to the UI thread to ask where to save it. Only one save may run at a time, and
     * none while a file picker is open.
     */
    private void beginBacklogSave(WebView view, MerchantBacklogExport export) {
        WebViewInputPolicy.Request page = inputPolicy.begin(view.getUrl());
        if (page == null || backlogSavePage != null || filePickerInFlight) {
            return;
        }
        // The cookie is read here on the UI thread; the worker uses only this captured string.
        String cookie = CookieManager.getInstance().getCookie(export.url().toString());
        backlogSavePage = page;
        new Thread(() -> {
            byte[] workbook;
            try {
                workbook = export.fetchWorkbook(cookie);
            } catch (IOException | SecurityException failed) {
                // A failed fetch becomes null, which chooseBacklogDestination reports as a failed
                // save.
                workbook = null;
            }
            final byte[] downloaded = workbook;
            runOnUiThread(() -> chooseBacklogDestination(page, downloaded));
        }, "merchant-backlog-download").start();
    }

    /**
     * Drops the result if another save has replaced this one or the page has moved on. isCurrent
     * is called with true here and with false once the save dialog returns.
     */
    private void chooseBacklogDestination(WebViewInputPolicy.Request page, byte[] workbook) {
        if (backlogSavePage != page) {
            return;
        }
        if (!isTrustedInputPage(webView) || !inputPolicy.isCurrent(page, webView.getUrl(), true)) {
            backlogSavePage = null;
            return;
        }
        if (workbook == null) {
            finishBacklogSave(page, false);
            return;
        }
        pendingBacklogWorkbook = workbook;
        // Asks for a local destination. The workbook bytes wait in pendingBacklogWorkbook until
        // onActivityResult.
        Intent saver = new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            .setType(MerchantBacklogExport.MIME)
            .putExtra(Intent.EXTRA_LOCAL_ONLY, true)
            .putExtra(Intent.EXTRA_TITLE, MerchantBacklogExport.FILE_NAME);
        try {
            startActivityForResult(saver, MERCHANT_BACKLOG_SAVE_REQUEST);
        } catch (RuntimeException unavailableSaver) {
            pendingBacklogWorkbook = null;
            finishBacklogSave(page, false);
        }
    }

    /**
     * Takes the workbook out of the field first, so it is released on every path.
     */
    private void saveBacklogDestination(int resultCode, Intent data) {
        byte[] workbook = pendingBacklogWorkbook;
        pendingBacklogWorkbook = null;
        WebViewInputPolicy.Request page = backlogSavePage;
        if (workbook == null || page == null) {
            return;
        }
        // A cancelled dialog or a changed page ends the save quietly, with no toast.
        if (resultCode != RESULT_OK || !isTrustedInputPage(webView)
            || !inputPolicy.isCurrent(page, webView.getUrl(), false)) {
            backlogSavePage = null;
            return;
        }
        Uri uri = data == null ? null : data.getData();
        // The destination must come with a write grant, pass isSafeContentUri for this package and
        // be a document URI; otherwise the save fails with a message.
        if (uri == null || (data.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == 0
            || !WebViewInputPolicy.isSafeContentUri(uri.toString(), getPackageName())
            || !DocumentsContract.isDocumentUri(this, uri)) {
            finishBacklogSave(page, false);
            return;
        }
        new Thread(() -> {
            boolean ok;
            // The write runs off the UI thread, and a null stream counts as a failure.
            try (OutputStream output = getContentResolver().openOutputStream(uri, "w")) {
                if (output == null) {
                    throw new IOException("Document provider did not open the file");
                }
                output.write(workbook);
                ok = true;
            } catch (IOException | RuntimeException failed) {
                try {
                    // On any failure the created document is deleted, so no partial file is left
                    // behind.
                    DocumentsContract.deleteDocument(getContentResolver(), uri);
                } catch (IOException | RuntimeException ignored) {
                    // Removing the partial file is best effort.
                }
                ok = false;
            }
            boolean saved = ok;
            runOnUiThread(() -> finishBacklogSave(page, saved));
        }, "merchant-backlog-save").start();
    }

    /**
     * Only the save that is still recorded may finish. The toast appears only while the same page
     * is still current.
     */
    private void finishBacklogSave(WebViewInputPolicy.Request page, boolean success) {
        if (backlogSavePage != page) {
            return;
        }
        backlogSavePage = null;
        if (!isTrustedInputPage(webView) || !inputPolicy.isCurrent(page, webView.getUrl(), false)) {
            return;
        }
        Toast.makeText(this,
            success ? "已保存积压货品" : "积压货品保存失败，请返回下载任务重试",
            Toast.LENGTH_SHORT).show();
    }

    /**
     * Routes results by request code. The picker branch runs only while filePickerInFlight is set,
     * so a duplicate or stray result is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MERCHANT_BACKLOG_SAVE_REQUEST) {
            saveBacklogDestination(resultCode, data);
            return;
        }
        if (requestCode != WEB_FILE_PICKER_REQUEST || !filePickerInFlight) {
            return;
        }
        filePickerInFlight = false;
        Uri selected = null;
        // Nothing is returned unless the page that opened the picker is still current; otherwise
        // the web callback receives null.
        if (resultCode == RESULT_OK && data != null
            && isTrustedInputPage(webView)
            && inputPolicy.isCurrent(pendingFileRequest, webView.getUrl(), false)) {
            try {
                selected = data.getData();
                // A ClipData with more than one item, or one that disagrees with getData, is
                // rejected outright, which keeps the result to a single file.
                ClipData clip = data.getClipData();
                if (clip != null) {
                    if (clip.getItemCount() != 1) {
                        finishWebFilePicker(null);
                        return;
                    }
                    Uri clipUri = clip.getItemAt(0).getUri();
                    if (selected != null && !selected.equals(clipUri)) {
                        finishWebFilePicker(null);
                        return;
                    }
                    selected = clipUri;
                }
                // The pick must carry a read grant and pass isSafeContentUri before its type and
                // name are looked up.
                if (selected != null
                    && (data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0
                    && WebViewInputPolicy.isSafeContentUri(selected.toString(), getPackageName())) {
                    String mimeType = getContentResolver().getType(selected);
                    String displayName = null;
                    try (Cursor names = getContentResolver().query(
                        selected,
                        new String[]{android.provider.OpenableColumns.DISPLAY_NAME},
                        null,
                        null,
                        null
                    )) {
                        if (names != null && names.moveToFirst()) {
                            displayName = names.getString(0);
                        }
                    }
                    // accepts receives both the provider's MIME type and the display name, and
                    // either may be null.
                    if (pendingFileTypes == null
                        || !pendingFileTypes.accepts(mimeType, displayName)) {
                        selected = null;
                    } else {
                        // Opening a descriptor confirms that the file can be read before its URI
                        // is handed to the page. The descriptor is closed straight away.
                        try (AssetFileDescriptor descriptor =
                            getContentResolver().openAssetFileDescriptor(selected, "r")) {
                            if (descriptor == null) {
                                selected = null;
                            }
                        }
                    }
                } else {
                    selected = null;
                }
            } catch (Exception rejected) {
                // Any provider error, such as a SecurityException, results in no file instead of a
                // crash.
                selected = null;
            }
        }
        finishWebFilePicker(selected == null ? null : new Uri[]{selected});
    }

    /**
     * Turns geolocation on only on a committed page that canUseGeolocation accepts, and off
     * otherwise. It runs on every commit, history change and resume.
     */
    private void syncRiderLocationPage() {
        if (webView != null) {
            webView.getSettings().setGeolocationEnabled(
                trustedOriginCommitted && riderLocationPolicy.canUseGeolocation(webView.getUrl()));
        }
    }

    /**
     * Forgets origin grants and turns geolocation off, so the next use prompts again.
     */
    private void clearRiderLocationPermission() {
        GeolocationPermissions.getInstance().clear(APP_ORIGIN);
        if (webView != null) {
            webView.getSettings().setGeolocationEnabled(false);
        }
    }

    /**
     * Flow: deny at once unless this is the live WebView on a committed page with no other prompt
     * pending; take a token from riderLocationPolicy; show an in-app dialog under a 45 s timeout;
     * on consent, ask for the system permission if needed; then
     * completeRiderLocationAfterPermission checks the page from script before answering.
     */
    private void requestRiderLocation(WebView view, String origin,
                                      GeolocationPermissions.Callback callback) {
        if (view != webView || restoreMode || !trustedOriginCommitted
            || pendingRiderLocationCallback != null || riderLocationPermissionInFlight) {
            callback.invoke(origin, false, false);
            return;
        }
        RiderGeolocationPolicy.Request request = riderLocationPolicy.begin(origin, view.getUrl());
        if (request == null) {
            callback.invoke(origin, false, false);
            return;
        }

        pendingRiderLocation = request;
        pendingRiderLocationCallback = callback;
        riderLocationConfirmed = false;
        riderLocationPermissionResultReady = false;
        // The timeout covers both the dialog and the system prompt. finishRiderLocationRequest
        // removes it.
        mainHandler.postDelayed(riderLocationPromptTimeout, RIDER_LOCATION_PROMPT_TIMEOUT_MS);
        riderLocationDialog = new AlertDialog.Builder(this)
            .setTitle("允许获取当前位置？")
            .setMessage("用于核对骑手开工区域和领取任务，仅在当前页面使用。定位精度不足时，请在系统设置中允许精确位置。")
            .setPositiveButton("允许本次定位", (dialog, which) -> {
                riderLocationDialog = null;
                // The page may have changed while the dialog was open.
                if (!isCurrentRiderLocation(request)) {
                    finishRiderLocationRequest(false);
                    return;
                }
                riderLocationConfirmed = true;
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                    // When the permission is already held, the system prompt is skipped and the
                    // final check runs at once.
                    riderLocationPermissionResultReady = true;
                    completeRiderLocationAfterPermission(request);
                    return;
                }
                riderLocationPermissionInFlight = true;
                try {
                    // Fine and coarse location are both requested, and the result handler accepts
                    // either one.
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, RIDER_LOCATION_PERMISSION_REQUEST);
                } catch (RuntimeException unavailablePermissionPrompt) {
                    riderLocationPermissionInFlight = false;
                    finishRiderLocationRequest(false);
                }
            })
            .setNegativeButton("暂不允许", (dialog, which) -> finishRiderLocationRequest(false))
            .setOnCancelListener(dialog -> finishRiderLocationRequest(false))
            .create();
        try {
            riderLocationDialog.show();
        } catch (RuntimeException unavailableDialog) {
            finishRiderLocationRequest(false);
        }
    }

    /**
     * Matches the request against the pending token and asks riderLocationPolicy whether the live
     * page still owns it.
     */
    private boolean isCurrentRiderLocation(RiderGeolocationPolicy.Request request) {
        return request == pendingRiderLocation && webView != null && trustedOriginCommitted
            && !restoreMode && riderLocationPolicy.isCurrent(request, webView.getUrl());
    }

    /**
     * Either fine or coarse location counts as held.
     */
    private boolean hasForegroundLocationPermission() {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
            || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requires the request to still be current, the permission result to be in hand and canGrant
     * to agree. It then checks from inside the page that the origin and path are the rider crowd
     * page and the document is visible, and only then grants.
     */
    private void completeRiderLocationAfterPermission(RiderGeolocationPolicy.Request request) {
        if (!isCurrentRiderLocation(request) || !riderLocationPermissionResultReady
            || !riderLocationPolicy.canGrant(request, webView.getUrl(),
                riderLocationConfirmed, hasForegroundLocationPermission())) {
            finishRiderLocationRequest(false);
            return;
        }
        String script = "(function(){return location.origin===\""
            + APP_ORIGIN
            + "\"&&location.pathname===\"/rider/crowd\"&&document.visibilityState===\"visible\";})()";
        WebView current = webView;
        current.evaluateJavascript(script, value -> {
            // If a newer request exists or this one has finished, the late reply does nothing.
            if (request != pendingRiderLocation) {
                return;
            }
            // All checks run again after the script returns, because the WebView or page may have
            // changed in between. Only the literal true grants.
            boolean granted = "true".equals(value) && current == webView
                && isCurrentRiderLocation(request)
                && riderLocationPolicy.canGrant(request, current.getUrl(),
                    riderLocationConfirmed, hasForegroundLocationPermission());
            finishRiderLocationRequest(granted);
        });
    }

    /**
     * Single exit for every outcome. It resets state and cancels the timeout and dialog, then
     * answers the web callback once; with nothing pending it only resets. The retain argument is
     * always false, so WebView never remembers the grant.
     */
    private void finishRiderLocationRequest(boolean granted) {
        GeolocationPermissions.Callback callback = pendingRiderLocationCallback;
        RiderGeolocationPolicy.Request request = pendingRiderLocation;
        pendingRiderLocationCallback = null;
        pendingRiderLocation = null;
        riderLocationConfirmed = false;
        riderLocationPermissionResultReady = false;
        riderLocationPolicy.cancel();
        mainHandler.removeCallbacks(riderLocationPromptTimeout);
        AlertDialog dialog = riderLocationDialog;
        riderLocationDialog = null;
        if (dialog != null) {
            dialog.dismiss();
        }
        if (callback != null && request != null) {
            callback.invoke(request.origin, granted, false);
        }
    }

    /**
     * Dispatches on the request code for the Bluetooth, camera and rider location prompts.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CC4_PERMISSION_REQUEST) {
            // The Bluetooth result is not acted on here. The page must call again, and
            // cc4BridgeError will then find the permission.
            cc4PermissionPromptActive = false;
            return;
        }
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            cameraPermissionPromptActive = false;
            // Granted only when exactly CAMERA comes back granted. An empty result, as returned
            // when the prompt is interrupted, leads to a denial.
            if (permissions.length == 1 && Manifest.permission.CAMERA.equals(permissions[0])
                && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // If the activity has not resumed yet, onResume completes the request instead.
                if (activityResumed) {
                    completeCameraRequest();
                }
            } else {
                cancelCameraRequest();
            }
            return;
        }
        // Results that arrive when no location prompt requested them are ignored.
        if (requestCode == RIDER_LOCATION_PERMISSION_REQUEST && riderLocationPermissionInFlight) {
            riderLocationPermissionInFlight = false;
            boolean foregroundGranted = false;
            for (int index = 0; index < permissions.length && index < grantResults.length; index++) {
                if ((Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[index])
                    || Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[index]))
                    && grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                    foregroundGranted = true;
                }
            }
            RiderGeolocationPolicy.Request request = pendingRiderLocation;
            if (request == null) {
                return;
            }
            // The result array and a fresh permission check must both agree before the request
            // completes.
            if (foregroundGranted && hasForegroundLocationPermission()) {
                riderLocationPermissionResultReady = true;
                // If the current page cannot use geolocation, the request stays pending with its
                // result ready. onResume retries it, and the timeout eventually denies it.
                if (riderLocationPolicy.canUseGeolocation(webView == null ? null : webView.getUrl())) {
                    completeRiderLocationAfterPermission(request);
                }
            } else {
                finishRiderLocationRequest(false);
            }
        }
    }

    /**
     * The activity must be in the foreground, the page must pass isTrustedInputPage and
     * isAllowedCameraPageUrl, and allowsCamera must accept the requesting origin and its
     * resources.
     */
    private boolean canUsePageCamera(PermissionRequest request) {
        return activityResumed
            && isTrustedInputPage(webView)
            && NavigationPolicy.isAllowedCameraPageUrl(APP_URL, webView.getUrl())
            && WebViewInputPolicy.allowsCamera(
                APP_URL,
                NavigationPolicy.normalizedOrigin(request.getOrigin().toString()),
                request.getResources()
            );
    }

    /**
     * Forgets the held camera request and denies it. With nothing held, it does nothing.
     */
    private void cancelCameraRequest() {
        PermissionRequest request = pendingCameraRequest;
        pendingCameraRequest = null;
        pendingCameraPage = null;
        if (request != null) {
            request.deny();
        }
    }

    /**
     * Re-runs every check against the page token taken when the request arrived. A permission
     * granted after navigation therefore still ends in a denial.
     */
    private void completeCameraRequest() {
        PermissionRequest request = pendingCameraRequest;
        WebViewInputPolicy.Request page = pendingCameraPage;
        pendingCameraRequest = null;
        pendingCameraPage = null;
        if (request == null) {
            return;
        }
        if (canUsePageCamera(request) && inputPolicy.isCurrent(page, webView.getUrl(), true)
            && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
        } else {
            request.deny();
        }
    }

    /**
     * An empty 403 response handed back in place of the real request.
     */
    private WebResourceResponse blockedNavigationResponse() {
        return new WebResourceResponse(
            "text/plain",
            "UTF-8",
            403,
            "Blocked",
            Collections.emptyMap(),
            new ByteArrayInputStream(new byte[0])
        );
    }

    /**
     * onCreate restores the saved history only if every entry passes isAppUrl.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    /**
     * The order matters: the input and location policies resume before pending requests are
     * completed against them. A pending update install then continues once the user returns from
     * the unknown-sources settings.
     */
    @Override
    protected void onResume() {
        super.onResume();
        inputPolicy.resume();
        activityResumed = true;
        // While the camera prompt is still showing, its result handler completes the request
        // instead.
        if (!cameraPermissionPromptActive) {
            completeCameraRequest();
        }
        riderLocationPolicy.resume();
        syncRiderLocationPage();
        if (pendingRiderLocation != null && riderLocationPermissionResultReady) {
            completeRiderLocationAfterPermission(pendingRiderLocation);
        }
        // Only the first resume after the user was sent to settings checks the install permission.
        // A refusal is reported both to the page and in a toast.
        if (pendingAndroidUpdateUri != null && pendingAndroidUpdatePermissionRequest) {
            pendingAndroidUpdatePermissionRequest = false;
            if (!getPackageManager().canRequestPackageInstalls()) {
                notifyAndroidUpdateState("permission_denied", 100);
                showAndroidUpdateMessage("尚未允许安装未知应用，可再次点击检查更新继续");
                return;
            }
            openVerifiedAndroidUpdateInstaller();
        }
    }

    /**
     * A system permission dialog pauses the activity, so requests waiting on one are kept; all
     * other pending requests end here.
     */
    @Override
    protected void onPause() {
        inputPolicy.pause();
        activityResumed = false;
        if (!cameraPermissionPromptActive) {
            cancelCameraRequest();
        }
        riderLocationPolicy.pause();
        if (!riderLocationPermissionInFlight) {
            finishRiderLocationRequest(false);
        }
        super.onPause();
    }

    /**
     * Once the activity is hidden, all camera and location requests end whatever prompts are open,
     * and origin grants are cleared.
     */
    @Override
    protected void onStop() {
        inputPolicy.pause();
        cancelCameraRequest();
        riderLocationPolicy.stop();
        finishRiderLocationRequest(false);
        clearRiderLocationPermission();
        super.onStop();
    }

    /**
     * Ends every pending flow and clears the tokens. The printer disconnect runs on its own thread
     * so the UI thread does not wait for it, and the splash and update ticks are removed before
     * the receiver is unregistered. The WebView is taken out of the layout and destroyed last.
     */
    @Override
    protected void onDestroy() {
        inputPolicy.destroy();
        backlogSavePage = null;
        pendingBacklogWorkbook = null;
        finishWebFilePicker(null);
        filePickerInFlight = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                cc4SppPrinter.disconnect();
            }
        }, "cc4-close").start();
        activityResumed = false;
        cancelCameraRequest();
        riderLocationPolicy.destroy();
        finishRiderLocationRequest(false);
        clearRiderLocationPermission();
        riderLocationPermissionInFlight = false;
        mainHandler.removeCallbacks(splashProgressTick);
        mainHandler.removeCallbacks(androidUpdateProgressTick);
        if (androidUpdateReceiver != null) {
            unregisterReceiver(androidUpdateReceiver);
            androidUpdateReceiver = null;
        }
        if (webView != null) {
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Outside rider pages, Back goes straight to navigateBack. On rider pages a script first
     * offers a cancel event to the open modal dialog, and the app navigates only if the page did
     * not cancel that event.
     */
    @Override
    public void onBackPressed() {
        // On rider pages, let a single open modal dialog handle Back before navigating.
        final WebView page = webView;
        final String url = page == null ? null : page.getUrl();
        if (!trustedOriginCommitted
            || !NavigationPolicy.isAllowedMainFrameUrl(APP_URL, url)
            || !("/rider".equals(Uri.parse(url).getPath())
                || Uri.parse(url).getPath().startsWith("/rider/"))) {
            navigateBack();
            return;
        }

        // Returns true only when exactly one modal dialog with aria-labelledby is open and a
        // listener called preventDefault on the cancel event.
        String script = "(function(){if(location.origin!==\"" + APP_ORIGIN
            + "\"||!(location.pathname==='/rider'||location.pathname.indexOf('/rider/')===0))return false;"
            + "var panels=document.querySelectorAll('dialog:modal[aria-labelledby]');return panels.length===1&&"
            + "!panels[0].dispatchEvent(new Event('cancel',{cancelable:true}));})()";
        page.evaluateJavascript(script, result -> {
            boolean closedSomething = "true".equals(result);
            // Navigation goes ahead only if the same page is still showing when the script
            // answers.
            if (!closedSomething && page == webView && trustedOriginCommitted
                && url.equals(page.getUrl()) && !isFinishing() && !isDestroyed()) {
                navigateBack();
            }
        });
    }

    /**
     * On the mall home page, two presses within 2 s exit: presses at 10,000 and 11,500 ms close
     * the app, while a second press at 12,500 ms only restarts the window. Elsewhere Back goes
     * through history when every entry passes isAppUrl, and otherwise loads the mall home.
     */
    private void navigateBack() {
        if (webView != null && trustedOriginCommitted) {
            String currentUrl = webView.getUrl();
            if (NavigationPolicy.isCustomerMallHomeUrl(APP_URL, currentUrl)) {
                long now = SystemClock.elapsedRealtime();
                if (lastHomeBackPressedAtMs >= 0L
                    && now - lastHomeBackPressedAtMs <= HOME_BACK_EXIT_WINDOW_MS) {
                    finish();
                } else {
                    lastHomeBackPressedAtMs = now;
                    Toast.makeText(this, "再按一次退出程急送商城", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            // The whole back-forward list is checked, not just the entry Back would reach.
            WebBackForwardList history = webView.copyBackForwardList();
            if (webView.canGoBack() && isTrustedHistory(history)) {
                lastHomeBackPressedAtMs = -1L;
                webView.goBack();
                return;
            }
            // Without trusted history to go back to, fall back to the mall home page.
            String mallHome = NavigationPolicy.customerMallHomeUrl(APP_URL, currentUrl);
            if (mallHome != null && !mallHome.equals(currentUrl)) {
                lastHomeBackPressedAtMs = -1L;
                webView.loadUrl(mallHome);
                return;
            }
        }
        // Reached when no page has committed, or when the mall home URL is null or already
        // showing.
        super.onBackPressed();
    }

    /**
     * A null or empty list fails. One bad entry fails the whole list, and each entry's original
     * pre-redirect URL is checked as well as its URL.
     */
    private boolean isTrustedHistory(WebBackForwardList list) {
        if (list == null || list.getSize() == 0) {
            return false;
        }
        for (int i = 0; i < list.getSize(); i++) {
            WebHistoryItem item = list.getItemAtIndex(i);
            if (item == null || !isAppUrl(item.getUrl()) || !isAppUrl(item.getOriginalUrl())) {
                return false;
            }
        }
        return true;
    }

    private boolean isAppUrl(String value) {
        return NavigationPolicy.isAllowedMainFrameUrl(APP_URL, value);
    }

    /**
     * Used for the dialer, external links, settings and customer service. A failure to start is
     * dropped without feedback.
     */
    private boolean launchExternal(Intent intent) {
        try {
            startActivity(intent);
        } catch (Exception ignored) {
            // No handler available; the navigation is still treated as handled.
        }
        return true;
    }

    /**
     * Tears down the current WebView and replaces it with a fresh one on the entry URL.
     * resettingToApp turns repeated calls from onPageStarted, onPageCommitVisible and the restore
     * script into no-ops until a page commits.
     */
    private void resetToApp() {
        if (resettingToApp) {
            return;
        }
        resettingToApp = true;
        trustedOriginCommitted = false;
        inputPolicy.pageStarted();
        finishWebFilePicker(null);
        // runOnUiThread runs this at once when called on the UI thread, as it is from WebView
        // callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pendingRestoreUrl = null;
                restoreMode = false;

                if (webView != null) {
                    webView.setVisibility(View.GONE);
                    ViewGroup parent = (ViewGroup) webView.getParent();
                    if (parent != null) {
                        parent.removeView(webView);
                    }
                    webView.destroy();
                }

                webView = createConfiguredWebView();
                webView.setVisibility(View.GONE);
                if (rootView != null) {
                    // Index 0 keeps the new WebView below the splash if the splash is still
                    // showing.
                    rootView.addView(webView, 0);
                } else {
                    setContentView(webView);
                }
                webView.loadUrl(APP_URL);
            }
        });
    }

    /**
     * Bridge methods run on a WebView background thread, so the page check runs on the UI thread
     * through a FutureTask and the caller waits at most 2 s. A timeout or error returns the same
     * refusal JSON as a failed check; null means the call may go ahead.
     */
    private String cc4BridgeError(boolean promptForPermission) {
        FutureTask<String> check = new FutureTask<>(() -> {
            String currentUrl = webView == null ? null : webView.getUrl();
            String currentPath = currentUrl == null ? null : Uri.parse(currentUrl).getPath();
            // Only a committed /merchant/ page on the app origin, with the activity in the
            // foreground, may print.
            boolean trusted = activityResumed && trustedOriginCommitted && !restoreMode
                && !isFinishing() && !isDestroyed()
                && APP_ORIGIN.equals(NavigationPolicy.normalizedOrigin(currentUrl))
                && NavigationPolicy.isAllowedMainFrameUrl(APP_URL, currentUrl)
                && currentPath != null && currentPath.startsWith("/merchant/");
            if (!trusted) {
                return "{\"ok\":false,\"message\":\"当前页面不能调用蓝牙打印\"}";
            }
            // From Android 12 on, BLUETOOTH_CONNECT must be granted. cc4Disconnect passes false,
            // so it never raises a prompt.
            if (promptForPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && checkSelfPermission(BLUETOOTH_CONNECT_PERMISSION)
                    != PackageManager.PERMISSION_GRANTED) {
                // A prompt that is already showing is not raised again; the page gets the retry
                // message either way.
                if (!cc4PermissionPromptActive) {
                    cc4PermissionPromptActive = true;
                    try {
                        requestPermissions(new String[]{BLUETOOTH_CONNECT_PERMISSION}, CC4_PERMISSION_REQUEST);
                    } catch (RuntimeException unavailablePermissionPrompt) {
                        cc4PermissionPromptActive = false;
                    }
                }
                return "{\"ok\":false,\"message\":\"请允许蓝牙连接权限后重试\"}";
            }
            return null;
        });
        runOnUiThread(check);
        try {
            return check.get(2L, TimeUnit.SECONDS);
        } catch (Exception unavailable) {
            // A task that has not yet run is cancelled, so it will not touch permissions after the
            // caller has given up.
            check.cancel(false);
            if (unavailable instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return "{\"ok\":false,\"message\":\"当前页面不能调用蓝牙打印\"}";
        }
    }

    /**
     * Called from onPageStarted and from every hold bridge call, so any page change voids a
     * running hold.
     */
    private void clearPlatformAdminHold() {
        platformAdminHoldStartedAtMs = -1L;
        platformAdminHoldSourceUrl = null;
    }

    /**
     * Listens for download completion and ignores any id other than the current one. The download
     * service sends it from its own uid, so on Android 13 and later the receiver is exported to
     * senders that hold the download service's send permission.
     */
    private void registerAndroidUpdateReceiver() {
        androidUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                    return;
                }
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                if (id != androidUpdateDownloadId) {
                    return;
                }
                finishAndroidUpdateDownload(id);
            }
        };
        IntentFilter filter = new IntentFilter(
            DownloadManager.ACTION_DOWNLOAD_COMPLETE
        );
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(androidUpdateReceiver, filter,
                "android.permission.SEND_DOWNLOAD_COMPLETED_INTENTS", null, RECEIVER_EXPORTED);
        } else {
            registerReceiver(androidUpdateReceiver, filter);
        }
    }

    /**
     * Receives an upper-case 64-character hex digest from openAndroidUpdate, and allows one
     * download at a time. The first 12 digest characters and the current milliseconds make the
     * file name unique for each attempt.
     */
    private void startAndroidUpdateDownload(String expectedSha256) {
        if (androidUpdateDownloadId >= 0) {
            showAndroidUpdateMessage("新版本正在下载，请稍候");
            return;
        }
        // Starting a new download discards any verified file that is still waiting for install
        // permission.
        pendingAndroidUpdateUri = null;
        pendingAndroidUpdatePermissionRequest = false;
        Object service = getSystemService(DOWNLOAD_SERVICE);
        if (!(service instanceof DownloadManager)) {
            showAndroidUpdateMessage("系统下载服务不可用");
            return;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(ANDROID_UPDATE_URL));
        request.setMimeType(ANDROID_APK_MIME_TYPE);
        request.setTitle("程急送商城更新");
        request.setDescription("正在下载已确认的新版本");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalFilesDir(
            this,
            Environment.DIRECTORY_DOWNLOADS,
            "melvaria-" + expectedSha256.substring(0, 12) + "-" + System.currentTimeMillis() + ".apk"
        );
        // The digest is kept until completion, where it is checked and then cleared.
        androidUpdateExpectedSha256 = expectedSha256;
        try {
            // Progress polling starts over for the new id, and any older tick is removed first.
            androidUpdateDownloadId = ((DownloadManager) service).enqueue(request);
            notifyAndroidUpdateState("downloading", 0);
            mainHandler.removeCallbacks(androidUpdateProgressTick);
            mainHandler.post(androidUpdateProgressTick);
            showAndroidUpdateMessage("已开始下载新版本");
        } catch (Exception unavailableDownload) {
            androidUpdateDownloadId = -1L;
            androidUpdateExpectedSha256 = "";
            showAndroidUpdateMessage("新版本下载失败，请稍后重试");
        }
    }

    /**
     * Runs once per download, from the poller or the receiver. Only a file whose SHA-256 matches
     * the expected digest goes on to the installer.
     */
    private void finishAndroidUpdateDownload(long downloadId) {
        mainHandler.removeCallbacks(androidUpdateProgressTick);
        Object service = getSystemService(DOWNLOAD_SERVICE);
        // Clearing the id first makes both the receiver and the poller ignore any further events
        // for this download.
        androidUpdateDownloadId = -1L;
        if (!(service instanceof DownloadManager)) {
            androidUpdateExpectedSha256 = "";
            showAndroidUpdateMessage("无法读取已下载的更新包");
            return;
        }
        DownloadManager downloads = (DownloadManager) service;
        Uri uri = downloads.getUriForDownloadedFile(downloadId);
        if (uri == null) {
            androidUpdateExpectedSha256 = "";
            showAndroidUpdateMessage("新版本下载未完成，请重试");
            return;
        }
        // On a mismatch the download entry and its file are removed, so the file cannot be passed
        // to the installer from here.
        if (!verifyDownloadedUpdateSha256(uri, androidUpdateExpectedSha256)) {
            downloads.remove(downloadId);
            androidUpdateExpectedSha256 = "";
            showAndroidUpdateMessage("更新包完整性校验失败，已拒绝安装");
            notifyAndroidUpdateState("failed", 100);
            return;
        }
        androidUpdateExpectedSha256 = "";
        pendingAndroidUpdateUri = uri;
        notifyAndroidUpdateState("verified", 100);
        openVerifiedAndroidUpdateInstaller();
    }

    /**
     * Reads the file through SHA-256 in 8 KB chunks and compares the upper-case hex result with
     * the expected value, ignoring case. Each byte is masked to 0..255 before formatting, so a
     * byte of -1 prints as FF. A malformed expected value, an unreadable file or any error returns
     * false.
     */
    private boolean verifyDownloadedUpdateSha256(Uri uri, String expectedSha256) {
        if (expectedSha256 == null || !expectedSha256.matches("[0-9A-Fa-f]{64}")) {
            return false;
        }
        try (InputStream stream = getContentResolver().openInputStream(uri)) {
            if (stream == null) {
                return false;
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = stream.read(buffer)) >= 0) {
                if (read > 0) {
                    digest.update(buffer, 0, read);
                }
            }
            StringBuilder actual = new StringBuilder(64);
            for (byte value : digest.digest()) {
                actual.append(String.format("%02X", value & 0xff));
            }
            return expectedSha256.equalsIgnoreCase(actual.toString());
        } catch (Exception failed) {
            return false;
        }
    }

    /**
     * Without install permission it sends the user to the unknown-sources settings once and waits
     * for onResume. With permission it hands the verified URI to the installer, clearing it only
     * after startActivity succeeds.
     */
    private void openVerifiedAndroidUpdateInstaller() {
        if (pendingAndroidUpdateUri == null) {
            return;
        }
        if (!getPackageManager().canRequestPackageInstalls()) {
            if (pendingAndroidUpdatePermissionRequest) {
                return;
            }
            Intent settings = new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getPackageName())
            );
            pendingAndroidUpdatePermissionRequest = true;
            launchExternal(settings);
            notifyAndroidUpdateState("permission", 100);
            showAndroidUpdateMessage("请允许本应用安装已校验的更新包");
            return;
        }
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(pendingAndroidUpdateUri, ANDROID_APK_MIME_TYPE);
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(install);
            pendingAndroidUpdateUri = null;
            notifyAndroidUpdateState("installer", 100);
        } catch (Exception unavailableInstaller) {
            notifyAndroidUpdateState("installer_failed", 100);
            showAndroidUpdateMessage("无法打开系统安装器，请在下载通知中重试");
        }
    }

    private void showAndroidUpdateMessage(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Events go only to a committed page. Progress is clamped to 0..100, so 150 becomes 100 and
     * only digits reach the script.
     */
    private void notifyAndroidUpdateState(String state, int progress) {
        // Only plain lowercase state names are passed into the script.
        if (!state.matches("[a-z_]+")) {
            return;
        }
        int safeProgress = Math.max(0, Math.min(100, progress));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView == null || !trustedOriginCommitted) {
                    return;
                }
                String script = "window.dispatchEvent(new CustomEvent('shopkeeper:android-update-state',"
                    + "{detail:{state:'" + state + "',progress:" + safeProgress + "}}));";
                webView.evaluateJavascript(script, null);
            }
        });
    }

    /**
     * Builds a root FrameLayout with the WebView underneath and the splash on top, then starts the
     * progress ticks. Padding and margins are raw pixels; only the logo height is scaled, to 180
     * dp, so at density 2.75 it becomes 495 px.
     */
    private void installSplashRoot() {
        rootView = new FrameLayout(this);
        rootView.setBackgroundColor(Color.WHITE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Draw edge to edge and pad the root by the system bar, cutout and keyboard insets.
            getWindow().setDecorFitsSystemWindows(false);
            rootView.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets safe = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout()
                    | WindowInsets.Type.ime());
                view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
                // The insets are consumed here, so child views do not apply them a second time.
                return WindowInsets.CONSUMED;
            });
        }
        rootView.addView(webView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));

        splashView = new LinearLayout(this);
        splashView.setOrientation(LinearLayout.VERTICAL);
        splashView.setGravity(Gravity.CENTER);
        splashView.setPadding(48, 48, 48, 48);
        splashView.setBackgroundColor(Color.WHITE);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.melvaria_splash_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription("程急送");
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            Math.round(180 * getResources().getDisplayMetrics().density)
        );
        logoParams.setMargins(0, 0, 0, 24);
        logo.setLayoutParams(logoParams);
        splashView.addView(logo);

        TextView text = new TextView(this);
        text.setText("程急送商城\n正在加载商品资料…");
        text.setTextColor(Color.BLACK);
        text.setTextSize(18);
        text.setGravity(Gravity.CENTER);
        text.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        splashView.addView(text);

        splashProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        splashProgress.setMax(100);
        splashProgress.setProgress(0);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        progressParams.setMargins(0, 32, 0, 0);
        splashProgress.setLayoutParams(progressParams);
        splashView.addView(splashProgress);

        rootView.addView(splashView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        setContentView(rootView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            rootView.requestApplyInsets();
        }

        // The ticks measure from this point, so the minimum splash time counts from when the root
        // is shown.
        splashStartedAtMs = SystemClock.uptimeMillis();
        initialPageReady = false;
        mainHandler.postDelayed(splashProgressTick, SPLASH_PROGRESS_INTERVAL_MS);
    }

    private void markInitialPageReady() {
        initialPageReady = true;
    }

    /**
     * Can run more than once; later calls find the views null and only remove the tick.
     */
    private void finishSplash() {
        if (splashProgress != null) {
            splashProgress.setProgress(100);
        }
        if (rootView != null && splashView != null) {
            rootView.removeView(splashView);
        }
        splashView = null;
        splashProgress = null;
        mainHandler.removeCallbacks(splashProgressTick);
    }
    /**
     * Methods run on a WebView background thread. Those that touch views or activity state post to
     * the UI thread, while printer calls run on the caller's thread after cc4BridgeError.
     */
    private final class AppNavigationBridge {
        @JavascriptInterface
        public String getPresentationSurface() {
            // A fixed string the page can read; it involves no checks and no state.
            return "android-app-v1";
        }

        @JavascriptInterface
        public String cc4ListPairedPrinters() {
            // Printer calls raise the Bluetooth permission prompt when needed.
            String error = cc4BridgeError(true);
            return error != null ? error : cc4SppPrinter.listPairedPrinters();
        }

        @JavascriptInterface
        public String cc4Connect(String name) {
            String error = cc4BridgeError(true);
            return error != null ? error : cc4SppPrinter.connect(name);
        }

        @JavascriptInterface
        public String cc4Print(String requestedDevice, String taskId, String base64Payload,
                               String expectedSha256) {
            String error = cc4BridgeError(true);
            return error != null ? error
                : cc4SppPrinter.print(requestedDevice, taskId, base64Payload, expectedSha256);
        }

        @JavascriptInterface
        public String cc4Disconnect() {
            String error = cc4BridgeError(false);
            return error != null ? error : cc4SppPrinter.disconnect();
        }

        /**
         * Returns -1 only if the app's own package cannot be found.
         */
        @JavascriptInterface
        public int getInstalledVersionCode() {
            try {
                return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException impossible) {
                return -1;
            }
        }

        @JavascriptInterface
        public void notifyInitialContentReady() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Ignored until an allowed page has committed, so a page cannot end the splash
                    // before that.
                    if (trustedOriginCommitted) {
                        markInitialPageReady();
                    }
                }
            });
        }

        @JavascriptInterface
        public void openQrScanner() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Opens the system camera; no scan result comes back to the page.
                        startActivity(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA));
                    } catch (Exception unavailable) {
                        Toast.makeText(
                            MainActivity.this,
                            "请使用系统相机扫描商家二维码",
                            Toast.LENGTH_LONG
                        ).show();
                    }
                }
            });
        }

        /**
         * Records the start time and the page. Only a source URL that
         * isAllowedNativeAdminEntrySource accepts starts a hold, and any page start clears it.
         */
        @JavascriptInterface
        public void beginPlatformAdminHold() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    clearPlatformAdminHold();
                    if (webView == null || !trustedOriginCommitted) {
                        return;
                    }
                    String sourceUrl = webView.getUrl();
                    if (!NavigationPolicy.isAllowedNativeAdminEntrySource(APP_URL, sourceUrl)) {
                        return;
                    }
                    platformAdminHoldSourceUrl = sourceUrl;
                    platformAdminHoldStartedAtMs = SystemClock.elapsedRealtime();
                }
            });
        }

        @JavascriptInterface
        public void cancelPlatformAdminHold() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    clearPlatformAdminHold();
                }
            });
        }

        /**
         * Loads the admin login only if a hold began at least 15 s earlier on the same URL that is
         * still showing. For example, a hold begun at 100,000 ms and completed at 112,000 ms gives
         * 12,000 < 15,000, so nothing happens. The hold is cleared either way.
         */
        @JavascriptInterface
        public void completePlatformAdminHold() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    long startedAt = platformAdminHoldStartedAtMs;
                    String sourceUrl = platformAdminHoldSourceUrl;
                    clearPlatformAdminHold();
                    if (startedAt < 0 || SystemClock.elapsedRealtime() - startedAt < PLATFORM_ADMIN_HOLD_MS) {
                        return;
                    }
                    if (webView != null && trustedOriginCommitted
                        && sourceUrl != null && sourceUrl.equals(webView.getUrl())
                        && NavigationPolicy.isAllowedNativeAdminEntrySource(APP_URL, sourceUrl)) {
                        webView.loadUrl(ADMIN_LOGIN_URL);
                    }
                }
            });
        }

        /**
         * The digest is checked on the bridge thread and upper-cased before the download starts on
         * the UI thread. An invalid digest only shows a toast.
         */
        @JavascriptInterface
        public void openAndroidUpdate(String expectedSha256) {
            String digest = expectedSha256 == null ? "" : expectedSha256.trim();
            if (!digest.matches("[0-9A-Fa-f]{64}")) {
                showAndroidUpdateMessage("更新包校验信息无效，已取消下载");
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startAndroidUpdateDownload(digest.toUpperCase());
                }
            });
        }

        /**
         * Opens the fixed customer service link in an external handler, with no page check.
         */
        @JavascriptInterface
        public void openWechatCustomerService() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    launchExternal(new Intent(Intent.ACTION_VIEW, Uri.parse(WECHAT_CUSTOMER_SERVICE_URL)));
                }
            });
        }
    }
}
