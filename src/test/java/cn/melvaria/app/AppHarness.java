package cn.melvaria.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

/** Plays the WebView engine's part for tests: finds the live WebView, commits pages, calls the bridge. */
final class AppHarness {
    static final String APP_URL = "https://shop.example/app-entry";

    private AppHarness() {
    }

    static ViewGroup root(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView webView(Activity activity) {
        ViewGroup root = root(activity);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof WebView) return (WebView) root.getChildAt(i);
        }
        return null;
    }

    static boolean splashShowing(Activity activity) {
        ViewGroup root = root(activity);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof LinearLayout) return true;
        }
        return false;
    }

    /** The engine starts and commits url in the live WebView, which then reports it as its URL. */
    static WebView commit(Activity activity, String url) {
        WebView view = webView(activity);
        shadowOf(view).pushEntryToHistory(url);
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebViewClient().onPageCommitVisible(view, url);
        return view;
    }

    static boolean visible(WebView view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /** Calls a MelvariaAndroid method as page script would, by name. */
    static Object bridge(Activity activity, String name, Object... arguments) throws Exception {
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("MelvariaAndroid");
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == arguments.length) {
                method.setAccessible(true);
                return method.invoke(bridge, arguments);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A request as the engine hands it over: main frame and user gesture unless told otherwise. */
    static WebResourceRequest request(String url, String method, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static WebResourceRequest request(String url) {
        return request(url, "GET", true, true);
    }
}
