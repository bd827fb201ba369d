/*
 * Grants page geolocation only while the activity is resumed and the main frame has committed an
 * allowed app URL whose raw path is exactly /rider/crowd. Lifecycle and navigation callbacks bump
 * two counters; begin stamps both into a Request, and isCurrent and canGrant reject it if any
 * navigation, history change, stop, cancel or newer begin happened since. pageCommitted is the
 * only step that can set documentCommitted, and historyChanged can only keep it.
 */
package cn.melvaria.app;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Allows positioning only for a committed /rider/crowd document on the exact app origin.
 */
public final class RiderGeolocationPolicy {
  private final String appUrl;
  private boolean resumed;
  private boolean documentCommitted;
  private String committedUrl;
  private long navigationGeneration;
  private long requestGeneration;

  public RiderGeolocationPolicy(String appUrl) {
    this.appUrl = appUrl;
  }

  public void resume() {
    resumed = true;
  }

  public void pause() {
    resumed = false;
  }

  public void stop() {
    resumed = false;
    // Bumping the navigation counter here means a request begun before stop stays stale even after
    // a later resume.
    navigationGeneration++;
    cancel();
  }

  public void destroy() {
    stop();
    documentCommitted = false;
    committedUrl = null;
  }

  public void cancel() {
    requestGeneration++;
  }

  public void pageStarted() {
    navigationGeneration++;
    cancel();
    documentCommitted = false;
    committedUrl = null;
  }

  public void pageCommitted(String url) {
    navigationGeneration++;
    cancel();
    documentCommitted = NavigationPolicy.isAllowedMainFrameUrl(appUrl, url);
    committedUrl = documentCommitted ? url : null;
  }

  public void historyChanged(String url) {
    navigationGeneration++;
    cancel();
    // A history change never promotes an uncommitted page; it only moves the committed URL within
    // allowed URLs, or clears it.
    if (!documentCommitted || !NavigationPolicy.isAllowedMainFrameUrl(appUrl, url)) {
      documentCommitted = false;
      committedUrl = null;
      return;
    }
    committedUrl = url;
  }

  public boolean canUseGeolocation(String url) {
    return resumed && documentCommitted && url != null && url.equals(committedUrl) &&
        isCrowdPage(appUrl, url);
  }

  public Request begin(String requestingOrigin, String pageUrl) {
    if (!canUseGeolocation(pageUrl) || !isExactAppOrigin(appUrl, requestingOrigin)) return null;
    // The pre-increment makes this the only grantable request, because any earlier Request now
    // holds an older requestGeneration.
    return new Request(requestingOrigin, pageUrl, navigationGeneration, ++requestGeneration);
  }

  public boolean isCurrent(Request request, String currentUrl) {
    return request != null && request.navigationGeneration == navigationGeneration &&
        request.requestGeneration == requestGeneration && request.pageUrl.equals(currentUrl) &&
        canUseGeolocation(currentUrl) && isExactAppOrigin(appUrl, request.origin);
  }

  public boolean canGrant(
      Request request, String currentUrl, boolean servicePermitted, boolean androidPermitted) {
    return servicePermitted && androidPermitted && isCurrent(request, currentUrl);
  }

  public static boolean isCrowdPage(String appUrl, String url) {
    if (!NavigationPolicy.isAllowedMainFrameUrl(appUrl, url)) return false;
    try {
      // The raw path must match exactly, so "/rider/crowd/" fails, while a query string does not
      // affect the path.
      return "/rider/crowd".equals(new URI(url).getRawPath());
    } catch (URISyntaxException error) {
      return false;
    }
  }

  public static boolean isExactAppOrigin(String appUrl, String origin) {
    if (!NavigationPolicy.isSameOrigin(appUrl, origin)) return false;
    try {
      // parseServerAuthority throws for a registry-based authority, which lands in the catch and
      // rejects the origin.
      URI parsed = new URI(origin).parseServerAuthority();
      String path = parsed.getRawPath();
      return (path == null || path.isEmpty() || "/".equals(path)) &&
          parsed.getRawQuery() == null && parsed.getRawFragment() == null;
    } catch (URISyntaxException error) {
      return false;
    }
  }

  public static final class Request {
    public final String origin;
    public final String pageUrl;
    private final long navigationGeneration;
    private final long requestGeneration;

    private Request(
        String origin, String pageUrl, long navigationGeneration, long requestGeneration) {
      this.origin = origin;
      this.pageUrl = pageUrl;
      this.navigationGeneration = navigationGeneration;
      this.requestGeneration = requestGeneration;
    }
  }
}
