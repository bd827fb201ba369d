/*
 * Tracks the committed app page and the resumed state so that WebView input results are honored
 * only for the page that asked, using a generation counter that every navigation and destroy
 * bumps. begin issues a Request stamped with the current generation; isCurrent later checks that
 * the stamp, committed URL and current URL still agree. Static helpers check camera permission
 * requests, turn HTML accept lists into a MIME allowlist, and check content URIs. Once destroy is
 * called no method clears the destroyed flag, so every later begin and isCurrent fails.
 */
package cn.melvaria.app;

import android.webkit.PermissionRequest;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Tracks the committed page and generation tokens for WebView input requests.
 */
public final class WebViewInputPolicy {
  public static final class Request {
    private final long generation;
    private final String url;

    private Request(long generation, String url) {
      this.generation = generation;
      this.url = url;
    }
  }

  public static final class FileTypes {
    private final Set<String> types;
    public final String[] mimeTypes;

    /**
     * The LinkedHashSet keeps accept-list order, and mimeTypes is an array of the same entries in
     * that order.
     */
    private FileTypes(Set<String> types) {
      this.types = types;
      this.mimeTypes = types.toArray(new String[0]);
    }

    public boolean accepts(String mimeType, String displayName) {
      // A missing or generic type falls back to the display name's extension, e.g. null plus
      // "Report.XLSX" yields the spreadsheet MIME type.
      String normalized = mimeType == null ? "" : mimeType.toLowerCase(Locale.ROOT).trim();
      if (normalized.isEmpty() || "application/octet-stream".equals(normalized)) {
        normalized = mimeForExtension(displayName);
      }
      if ("application/csv".equals(normalized)) normalized = "text/csv";
      return types.contains(normalized) ||
          (types.contains("image/*") && normalized.matches("image/[a-z0-9.+-]+"));
    }
  }

  private final String appUrl;
  private boolean resumed;
  private String committedUrl;
  private long generation;
  private boolean destroyed;

  public WebViewInputPolicy(String appUrl) {
    this.appUrl = appUrl;
  }

  public void resume() {
    resumed = true;
  }

  public void pause() {
    resumed = false;
  }

  public void pageStarted() {
    generation++;
    committedUrl = null;
  }

  public void pageCommitted(String url) {
    generation++;
    committedUrl = NavigationPolicy.isAllowedMainFrameUrl(appUrl, url) ? url : null;
  }

  public boolean historyChanged(String url) {
    // Returns false when nothing is committed or the URL is unchanged; otherwise it recommits,
    // which clears committedUrl when the new URL is not allowed.
    if (committedUrl == null || committedUrl.equals(url)) return false;
    pageCommitted(url);
    return true;
  }

  public void destroy() {
    destroyed = true;
    pause();
    // pageStarted bumps the generation, so requests already handed out fail isCurrent.
    pageStarted();
  }

  public Request begin(String requestedUrl) {
    if (destroyed || !resumed || committedUrl == null || !committedUrl.equals(requestedUrl)) {
      return null;
    }
    return new Request(generation, requestedUrl);
  }

  public boolean isCurrent(Request request, String currentUrl, boolean requireResumed) {
    // Callers can pass false for requireResumed to accept a result that arrives while the activity
    // is paused.
    return !destroyed && request != null && request.generation == generation &&
        request.url.equals(committedUrl) && request.url.equals(currentUrl) &&
        (!requireResumed || resumed);
  }

  public static boolean allowsCamera(
      String appUrl, String requestOrigin, String[] resources) {
    String origin = NavigationPolicy.normalizedOrigin(appUrl);
    // Accepts the origin with or without a trailing slash, only for exactly one video-capture
    // resource; an empty normalized origin always rejects.
    return !origin.isEmpty() && (origin.equals(requestOrigin) ||
        (origin + "/").equals(requestOrigin)) && resources != null && resources.length == 1 &&
        PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resources[0]);
  }

  /** Converts HTML accept declarations into a validated MIME allowlist. */
  public static FileTypes fileTypes(String[] acceptTypes) {
    // Null means no allowlist: a null entry or any unsupported token rejects the whole list.
    if (acceptTypes == null || acceptTypes.length == 0) return null;
    Set<String> normalized = new LinkedHashSet<>();
    for (String value : acceptTypes) {
      if (value == null) return null;
      // The -1 limit keeps empty tokens, so "image/png," yields "" and the list is rejected.
      for (String token : value.split(",", -1)) {
        String item = token.trim().toLowerCase(Locale.ROOT);
        // An extension like ".csv" is mapped through "file.csv" to "text/csv"; an unknown
        // extension maps to "" and fails the check below.
        if (item.startsWith(".")) item = mimeForExtension("file" + item);
        if ("application/csv".equals(item)) item = "text/csv";
        if (!item.matches("image/(?:\\*|[a-z0-9.+-]+)") &&
            !"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(item) &&
            !"application/vnd.ms-excel".equals(item) && !"text/csv".equals(item)) {
          return null;
        }
        normalized.add(item);
      }
    }
    return normalized.isEmpty() ? null : new FileTypes(normalized);
  }

  private static String mimeForExtension(String displayName) {
    if (displayName == null) return "";
    String name = displayName.toLowerCase(Locale.ROOT);
    if (name.endsWith(".xlsx")) {
      return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    }
    if (name.endsWith(".xls")) return "application/vnd.ms-excel";
    if (name.endsWith(".csv")) return "text/csv";
    if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
    for (String extension :
        new String[] {"png", "gif", "webp", "bmp", "heic", "heif", "avif"}) {
      // For example "photo.HEIC" lowercases to "photo.heic" and maps to "image/heic"; unknown
      // names return "", which no allowlist contains.
      if (name.endsWith("." + extension)) return "image/" + extension;
    }
    return "";
  }

  /**
   * Accepts only hierarchical content URIs with a path and no query or fragment whose authority
   * does not belong to the own package.
   */
  public static boolean isSafeContentUri(String uriString, String ownPackage) {
    if (uriString == null || ownPackage == null) return false;
    try {
      URI uri = new URI(uriString);
      String authority = uri.getRawAuthority();
      // The authority pattern excludes userinfo and ports, and the package checks are
      // case-insensitive, so with package "cn.melvaria.app" the authority
      // "CN.melvaria.app.files" is rejected.
      return "content".equals(uri.getScheme()) && !uri.isOpaque() && authority != null &&
          authority.matches("[A-Za-z0-9_.-]+") && !authority.equalsIgnoreCase(ownPackage) &&
          !authority.toLowerCase(Locale.ROOT).startsWith(ownPackage.toLowerCase(Locale.ROOT) + ".") &&
          uri.getRawPath() != null && !uri.getRawPath().isEmpty() &&
          uri.getRawFragment() == null && uri.getRawQuery() == null;
    } catch (URISyntaxException error) {
      return false;
    }
  }
}
