/*
 * Decides how the app's WebView shell treats each navigation or request, using only URL strings
 * and flags. Every check first parses both URLs into an https-only Origin of scheme, lowercased
 * host and port; any parse failure yields null, and every caller treats null as a refusal. For
 * same-origin targets, validatedSameOriginRawPath reduces the URL to a raw path with a single
 * accepted spelling, then tests it against the exact-path set and the per-area segment matchers.
 * Cross-origin targets are only dialled or opened externally when strict per-origin path, query
 * and fragment rules hold. The class keeps no mutable state, so its methods can be called in any
 * order from any thread.
 */
package cn.melvaria.app;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Pure navigation decisions for the app's WebView shell.
 */
public final class NavigationPolicy {
    /**
     * Outcomes of actionForNavigation: stay in the WebView, hand off to an external app, start a
     * phone call with the number from validatedDialNumber, or refuse.
     */
    public enum Action {
        ALLOW_WEBVIEW,
        OPEN_EXTERNAL,
        DIAL,
        BLOCK
    }

    /**
     * Listed in ALLOWED_PAGE_PATHS, and also singled out by shouldBlockMainFrameRequest, which
     * lets only GET reach it as a top-level request.
     */
    private static final String FULFILLMENT_PAPER_PATH = "/api/merchant/fulfillment-paper";
    /**
     * The three external origins below are compared with Origin.toBrowserOrigin output, so an
     * explicit default port 443 on the target still matches, while any other port adds a suffix
     * and fails.
     */
    private static final String WECHAT_CUSTOMER_SERVICE_ORIGIN = "https://work.weixin.qq.com";
    private static final String WECHAT_CUSTOMER_SERVICE_PATH = "/kfid/KFID_PLACEHOLDER";
    private static final String WECHAT_OAUTH_ORIGIN = "https://open.weixin.qq.com";
    private static final String WECHAT_OAUTH_PATH = "/connect/oauth2/authorize";
    private static final String ICP_FILING_ORIGIN = "https://beian.miit.gov.cn";
    private static final String ICP_FILING_PATH = "/";

    /**
     * Exact, case-sensitive raw paths allowed in the main frame; a trailing slash or extra segment
     * misses here and can only pass through the segment matchers in isAllowedPagePath.
     */
    private static final Set<String> ALLOWED_PAGE_PATHS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "/",
            "/app-entry",
            "/public-mall",
            "/public-mall/search",
            "/public-mall/cart",
            "/public-mall/checkout",
            "/order/success",
            "/order/pay",
            "/login",
            "/register",
            "/merchant/dashboard",
            "/merchant/customers",
            "/merchant/out-sale",
            "/merchant/suppliers",
            "/merchant/subscription",
            "/merchant/stock-in",
            "/merchant/settings",
            "/merchant/settings/qualification",
            "/merchant/settings/customer-affiliation-stores",
            "/merchant/platform-supply",
            FULFILLMENT_PAPER_PATH,
            "/merchant/orders",
            "/merchant/orders/public",
            "/merchant/orders/private",
            "/merchant/reports",
            "/merchant/mall-products",
            "/merchant/products",
            "/merchant/products/new",
            "/merchant/products/import",
            "/merchant/low-stock",
            "/merchant/help",
            "/merchant/downloads",
            "/merchant/pending-orders",
            "/merchant/printers",
            "/merchant/messages",
            "/merchant/staff",
            "/merchant/printers/templates",
            "/admin",
            "/admin/login",
            "/admin/forbidden",
            "/admin/identities",
            "/admin/staff",
            "/admin/audit",
            "/admin/support",
            "/admin/dashboard",
            "/admin/info-platform",
            "/admin/page-config",
            "/admin/page-config/drafts",
            "/admin/page-config/scene-fields",
            "/admin/page-config/service-content",
            "/admin/account-info",
            "/admin/alliance-orders",
            "/admin/alliance-stores",
            "/admin/applications",
            "/admin/configuration/download",
            "/admin/configuration/other",
            "/admin/configuration/payment",
            "/admin/customer-data",
            "/admin/customer-notifications",
            "/admin/data-transfer",
            "/admin/dispatch-map",
            "/admin/dispatch-monitor",
            "/admin/dispatch-rules",
            "/admin/finance-commission",
            "/admin/finance-details",
            "/admin/finance-merchants",
            "/admin/finance-overview",
            "/admin/finance-protection",
            "/admin/finance-reconciliation",
            "/admin/finance-users",
            "/admin/intelligent-scheduling",
            "/admin/marketing-errand",
            "/admin/marketing-invitation",
            "/admin/marketing-takeout",
            "/admin/merchant-announcement",
            "/admin/merchant-data",
            "/admin/merchant-delivery-time",
            "/admin/merchant-fees",
            "/admin/merchant-level",
            "/admin/merchant-reports",
            "/admin/merchant-services",
            "/admin/order-evaluations",
            "/admin/order-history",
            "/admin/order-hotspot",
            "/admin/order-shipping",
            "/admin/page-config/errand-scenes",
            "/admin/platform-finance",
            "/admin/return-orders",
            "/admin/revoked-orders",
            "/admin/rider-announcement",
            "/admin/rider-attendance",
            "/admin/rider-complaints",
            "/admin/rider-data",
            "/admin/rider-funds",
            "/admin/rider-level",
            "/admin/rider-order-settings",
            "/admin/rider-rewards",
            "/admin/rider-scheduling",
            "/auth/admin/recovery-phone",
            "/admin/merchants/accounts",
            "/merchant/funds",
            "/merchant/notifications",
            "/merchant/pending-orders/saved-sales",
            "/privacy",
            "/user-agreement",
            "/admin/platform-settings",
            "/admin/takeout-config",
            "/admin/errand-config",
            "/admin/group-config",
            "/admin/preset-address",
            "/admin/distribution-config",
            "/admin/hashrate-config",
            "/admin/marketing-activities",
            "/admin/marketing-activities/marketingForm",
            "/admin/marketing-activities/signInPolitely",
            "/admin/marketing-merchants",
            "/admin/marketing-popup",
            "/admin/configuration/client",
            "/admin/configuration/collection",
            "/admin/configuration/management",
            "/admin/rider-insurance",
            "/admin/merchant-statistics",
            "/admin/preset-address-data",
            "/admin/stats",
            "/admin/shops",
            "/admin/platform-categories",
            "/admin/merchants",
            "/admin/merchants/batch-settings",
            "/admin/merchant-qualifications",
            "/admin/pending-orders",
            "/admin/mall-products",
            "/admin/products",
            "/admin/payments",
            "/admin/order-center",
            "/admin/customers",
            "/admin/delivery-tasks",
            "/admin/riders",
            "/admin/crowd",
            "/admin/crowd-finance",
            "/rider",
            "/rider/login",
            "/rider/crowd",
            "/rider/scan",
            "/rider/wallet",
            "/rider/acceptance-data",
            "/rider/batch",
            "/rider/code-search",
            "/rider/history",
            "/rider/messages",
            "/rider/order-statistics",
            "/rider/search",
            "/rider/sound-settings",
            "/rider/work-time",
            "/admin/orders/public",
            "/admin/product-change-requests",
            "/admin/orders/private",
            "/admin/printers",
            "/admin/platform-products"
    )));

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private NavigationPolicy() {
    }

    /**
     * Same-origin targets are judged purely by the page allowlist and are never opened externally.
     * A tel: URL cannot be same-origin, because parseOrigin rejects opaque URIs, so it falls
     * through to the cross-origin branch.
     */
    public static Action actionForNavigation(
            String currentUrl,
            String targetUrl,
            boolean isMainFrame,
            boolean hasUserGesture,
            boolean isTrustedExternalLink
    ) {
        // A same-origin navigation in a subframe is always blocked, even when its path would be
        // allowed in the main frame.
        if (isSameOrigin(currentUrl, targetUrl)) {
            return isMainFrame
                    && isAllowedMainFrameUrl(currentUrl, targetUrl)
                    ? Action.ALLOW_WEBVIEW
                    : Action.BLOCK;
        }
        // Leaving the origin needs all three: the main frame, a user gesture, and the caller's
        // trusted-link flag. Missing any one blocks the navigation before the URL is even
        // inspected.
        if (!isMainFrame || !hasUserGesture || !isTrustedExternalLink) {
            return Action.BLOCK;
        }
        // The dial check runs before the https allowlist because a tel: URL has no origin and
        // would otherwise always be blocked.
        if (validatedDialNumber(targetUrl) != null) {
            return Action.DIAL;
        }
        return isAllowedExternalHttpsUrl(targetUrl) ? Action.OPEN_EXTERNAL : Action.BLOCK;
    }

    /**
     * Returns true when a top-level document request must be refused. Subframe requests always get
     * false here, so only main-frame loads are judged.
     */
    public static boolean shouldBlockMainFrameRequest(
            String currentUrl,
            String requestUrl,
            String method,
            boolean isMainFrame
    ) {
        if (!isMainFrame) return false;
        // A null path means cross-origin, unparsable or non-canonical, and all of these are
        // blocked.
        String path = validatedSameOriginRawPath(currentUrl, requestUrl);
        // The method comparison is case-sensitive and a null method fails it, so for the
        // fulfillment-paper path anything but exactly "GET" is blocked.
        return path == null
                || !isAllowedPagePath(path)
                || (FULFILLMENT_PAPER_PATH.equals(path) && !"GET".equals(method));
    }

    public static boolean isAllowedMainFrameUrl(String currentUrl, String targetUrl) {
        String path = validatedSameOriginRawPath(currentUrl, targetUrl);
        return path != null && isAllowedPagePath(path);
    }

    /**
     * Only three exact same-origin paths qualify; a null path from a failed validation simply
     * matches none of them.
     */
    public static boolean isAllowedCameraPageUrl(String currentUrl, String targetUrl) {
        String path = validatedSameOriginRawPath(currentUrl, targetUrl);
        return "/merchant/printers".equals(path)
                || "/rider/scan".equals(path)
                || "/merchant/out-sale".equals(path);
    }

    /**
     * Limited to customer-mall pages. Unlike isCustomerMallHomePath, "/app-entry" is not included,
     * nor are any merchant, admin or rider pages.
     */
    public static boolean isAllowedNativeAdminEntrySource(String currentUrl, String targetUrl) {
        String path = validatedSameOriginRawPath(currentUrl, targetUrl);
        return path != null && isCustomerMallPagePath(path);
    }

    /**
     * True only for a mall home path with no fragment or an empty one. A query string is still
     * accepted; for example, "/public-mall?x=1" passes, but "/public-mall#top" fails.
     */
    public static boolean isCustomerMallHomeUrl(String currentUrl, String targetUrl) {
        String path = validatedSameOriginRawPath(currentUrl, targetUrl);
        if (path == null || !isCustomerMallHomePath(path)) {
            return false;
        }
        try {
            // The target is parsed a second time because validatedSameOriginRawPath returns only
            // the path, and the fragment is needed here.
            URI target = new URI(targetUrl).parseServerAuthority();
            String fragment = target.getRawFragment();
            return fragment == null || fragment.length() == 0;
        } catch (IllegalArgumentException | URISyntaxException ignored) {
            return false;
        }
    }

    /**
     * Maps a same-origin mall page to its home page on the current origin. For example,
     * "/shop/abc/product/9" becomes origin + "/shop/abc". normalizedOrigin cannot return "" here,
     * since a non-null path already proves currentUrl parsed.
     */
    public static String customerMallHomeUrl(String currentUrl, String targetUrl) {
        String path = validatedSameOriginRawPath(currentUrl, targetUrl);
        if (path == null) return null;
        String homePath = customerMallHomePath(path);
        return homePath == null ? null : normalizedOrigin(currentUrl) + homePath;
    }

    /**
     * Returns the raw path only when it has a single canonical spelling, so the literal allowlist
     * comparisons cannot be bypassed by variants. Percent escapes, backslashes, empty segments
     * ("//") and "." or ".." segments all give null. Parse failures also give null.
     */
    private static String validatedSameOriginRawPath(String currentUrl, String targetUrl) {
        if (!isSameOrigin(currentUrl, targetUrl)) return null;
        try {
            URI target = new URI(targetUrl).parseServerAuthority();
            String path = target.getRawPath();
            if (path == null
                    || path.length() == 0
                    || path.indexOf('%') >= 0
                    || path.indexOf('\\') >= 0
                    || path.contains("//")
                    || hasDotSegment(path)) {
                return null;
            }
            return path;
        } catch (IllegalArgumentException | URISyntaxException ignored) {
            return null;
        }
    }

    /**
     * Exact list first, then the structural matchers for dynamic routes that carry an identifier
     * segment.
     */
    private static boolean isAllowedPagePath(String path) {
        return ALLOWED_PAGE_PATHS.contains(path)
                || isPublicProductPagePath(path)
                || isAdminDetailPagePath(path)
                || isRiderTaskDetailPagePath(path)
                || isShopPagePath(path);
    }

    private static boolean isCustomerMallPagePath(String path) {
        return "/".equals(path)
                || "/public-mall".equals(path)
                || "/public-mall/search".equals(path)
                || "/public-mall/cart".equals(path)
                || "/public-mall/checkout".equals(path)
                || isPublicProductPagePath(path)
                || isShopPagePath(path);
    }

    private static boolean isCustomerMallHomePath(String path) {
        return "/".equals(path)
                || "/app-entry".equals(path)
                || "/public-mall".equals(path)
                || isShopHomePath(path);
    }

    /**
     * Routes are checked in order. "/" and "/app-entry" map to themselves, and any path starting
     * with "/public-mall" maps to "/public-mall". Otherwise any path of two or more segments under
     * "shop" with a safe shop id maps to "/shop/<id>", whatever follows it; everything else gives
     * null.
     */
    private static String customerMallHomePath(String path) {
        if ("/".equals(path) || "/app-entry".equals(path)) return path;
        if (path.startsWith("/public-mall")) return "/public-mall";
        String[] segments = routeSegments(path);
        if (segments.length >= 2
                && "shop".equals(segments[0])
                && isSafeRouteSegment(segments[1])) return "/shop/" + segments[1];
        return null;
    }

    /**
     * Exactly two segments, so "/shop/abc" is a home path, while "/shop/abc/cart" and the
     * trailing-slash form "/shop/abc/" (three segments, the last one empty) are not.
     */
    private static boolean isShopHomePath(String path) {
        String[] segments = routeSegments(path);
        return segments.length == 2
                && "shop".equals(segments[0])
                && isSafeRouteSegment(segments[1]);
    }

    private static boolean isPublicProductPagePath(String path) {
        String[] segments = routeSegments(path);
        return segments.length == 3
                && "public-mall".equals(segments[0])
                && "product".equals(segments[1])
                && isSafeRouteSegment(segments[2]);
    }

    /**
     * Admits "/admin/<section>/<id>" only for the five listed sections, with an id of 1 to 128
     * safe characters.
     */
    private static boolean isAdminDetailPagePath(String path) {
        String[] segments = routeSegments(path);
        return segments.length == 3
                && "admin".equals(segments[0])
                && (("order-center".equals(segments[1])
                        || "customers".equals(segments[1])
                        || "delivery-tasks".equals(segments[1])
                        || "staff".equals(segments[1])
                        || "merchant-qualifications".equals(segments[1])))
                && isSafeRouteSegment(segments[2]);
    }

    /**
     * "/rider/tasks/<id>" uses the 128-character id limit. "/rider/platform-tasks/<id>" and
     * "/rider/history/{ordinary|platform}/<id>" cap the final segment at 100 characters with the
     * same character set.
     */
    private static boolean isRiderTaskDetailPagePath(String path) {
        String[] segments = routeSegments(path);
        if (segments.length >= 3 && "rider".equals(segments[0])) {
            if ("tasks".equals(segments[1])) {
                return segments.length == 3 && isSafeRouteSegment(segments[2]);
            }
            boolean platformTask = segments.length == 3 && "platform-tasks".equals(segments[1]);
            boolean history = segments.length == 4
                    && "history".equals(segments[1])
                    && ("ordinary".equals(segments[2]) || "platform".equals(segments[2]));
            return (platformTask || history)
                    && segments[segments.length - 1].matches("[A-Za-z0-9_-]{1,100}");
        }
        return false;
    }

    /**
     * Accepts "/shop/<id>", "/shop/<id>/cart", "/shop/<id>/checkout" and
     * "/shop/<id>/product/<pid>", where both ids are safe segments.
     */
    private static boolean isShopPagePath(String path) {
        String[] segments = routeSegments(path);
        if (segments.length < 2 || !"shop".equals(segments[0]) || !isSafeRouteSegment(segments[1])) return false;
        if (segments.length == 2) return true;
        if (segments.length == 3) {
            return "cart".equals(segments[2]) || "checkout".equals(segments[2]);
        }
        return segments.length == 4
                && "product".equals(segments[2])
                && isSafeRouteSegment(segments[3]);
    }

    /**
     * Splits after the leading slash and keeps trailing empty strings through the -1 limit. For
     * example, "/a/b/" gives ["a","b",""], so a trailing slash changes the segment count and fails
     * the exact-length checks. "/" and "" give an empty array.
     */
    private static String[] routeSegments(String path) {
        if (path == null || path.length() < 2 || path.charAt(0) != '/') return new String[0];
        return path.substring(1).split("/", -1);
    }

    private static boolean isSafeRouteSegment(String value) {
        // One to 128 ASCII letters, digits, underscores or hyphens; this excludes dots, so "." and
        // ".." can never be an identifier.
        return value != null && value.matches("[A-Za-z0-9_-]{1,128}");
    }

    /**
     * parseOrigin already limits the target to https with a valid host and no user info. Each
     * known origin then has its own exact path and query/fragment rule, and any other origin is
     * refused.
     */
    private static boolean isAllowedExternalHttpsUrl(String targetUrl) {
        Origin origin = parseOrigin(targetUrl);
        if (origin == null) return false;

        try {
            URI target = new URI(targetUrl).parseServerAuthority();
            String targetOrigin = origin.toBrowserOrigin();
            String path = target.getRawPath();
            if (WECHAT_CUSTOMER_SERVICE_ORIGIN.equals(targetOrigin)) {
                return WECHAT_CUSTOMER_SERVICE_PATH.equals(path)
                        && target.getRawQuery() == null
                        && target.getRawFragment() == null;
            }
            // The OAuth entry needs a non-empty query, and its fragment must be absent or exactly
            // "wechat_redirect".
            if (WECHAT_OAUTH_ORIGIN.equals(targetOrigin)) {
                String fragment = target.getRawFragment();
                return WECHAT_OAUTH_PATH.equals(path)
                        && target.getRawQuery() != null
                        && target.getRawQuery().length() > 0
                        && (fragment == null || "wechat_redirect".equals(fragment));
            }
            if (ICP_FILING_ORIGIN.equals(targetOrigin)) {
                return ICP_FILING_PATH.equals(path)
                        && target.getRawQuery() == null
                        && target.getRawFragment() == null;
            }
            return false;
        } catch (IllegalArgumentException | URISyntaxException ignored) {
            return false;
        }
    }

    /**
     * Splits with limit -1 so that a trailing "." or ".." segment is still seen.
     */
    private static boolean hasDotSegment(String path) {
        for (String segment : path.split("/", -1)) {
            if (".".equals(segment) || "..".equals(segment)) return true;
        }
        return false;
    }

    public static boolean isSameOrigin(String left, String right) {
        Origin origin = parseOrigin(left);
        Origin target = parseOrigin(right);
        return origin != null && origin.equals(target);
    }

    /**
     * Returns "" instead of null on failure, so callers that concatenate get no "null" text but
     * must check for emptiness themselves.
     */
    public static String normalizedOrigin(String url) {
        Origin origin = parseOrigin(url);
        return origin == null ? "" : origin.toBrowserOrigin();
    }

    /**
     * Returns the digits of an opaque tel: URI, optionally with a leading "+", or null. For
     * example, "tel:+8613800000000" yields "+8613800000000". "tel:123-456", "tel:123?x" (the query
     * stays in the scheme-specific part for opaque URIs) and any fragment are all rejected.
     */
    public static String validatedDialNumber(String value) {
        if (!isTrimmedWithoutControlCharacters(value)) return null;
        try {
            URI uri = new URI(value);
            if (!uri.isAbsolute()
                    || !uri.isOpaque()
                    || !"tel".equalsIgnoreCase(uri.getScheme())
                    || uri.getRawFragment() != null) return null;
            String number = uri.getRawSchemeSpecificPart();
            return number != null && number.matches("\\+?[0-9]{1,32}")
                    ? number
                    : null;
        } catch (URISyntaxException ignored) {
            return null;
        }
    }

    /**
     * Produces the comparison key used by every same-origin and external check.
     * parseServerAuthority forces a server-based authority, so a registry-style authority throws
     * and gives null.
     */
    private static Origin parseOrigin(String value) {
        if (!isTrimmedWithoutControlCharacters(value)) return null;
        try {
            URI uri = new URI(value).parseServerAuthority();
            if (!uri.isAbsolute() || uri.isOpaque()) return null;
            String rawScheme = uri.getScheme();
            if (rawScheme == null) return null;
            String scheme = rawScheme.toLowerCase(Locale.ROOT);
            if (!"https".equals(scheme)) {
                return null;
            }
            // User info is refused, so a URL whose host is preceded by credentials never yields an
            // origin.
            if (uri.getRawUserInfo() != null) return null;
            String authority = uri.getRawAuthority();
            String host = uri.getHost();
            // An authority ending in ":" has an empty port, which would default to 443 and give a
            // second spelling of the same origin, so it is refused. Hosts must pass the ASCII
            // label check, which rules out bracketed IPv6 literals.
            if (authority == null || authority.endsWith(":") || host == null || !isValidAsciiHost(host)) {
                return null;
            }
            int port = uri.getPort();
            if (port < -1 || port > 65535) return null;
            // Defaulting the port here makes an explicit default port and an absent one compare
            // equal in Origin.equals.
            if (port == -1) {
                port = "http".equals(scheme) ? 80 : 443;
            }
            return new Origin(scheme, host.toLowerCase(Locale.ROOT), port);
        } catch (IllegalArgumentException | URISyntaxException ignored) {
            return null;
        }
    }

    /**
     * Rejects null, empty, and any value containing spaces, ASCII control characters or DEL
     * anywhere, not only at the ends.
     */
    private static boolean isTrimmedWithoutControlCharacters(String value) {
        if (value == null || value.length() == 0 || !value.equals(value.trim())) return false;
        for (int i = 0; i < value.length(); i++) {
            char current = value.charAt(i);
            if (current <= 0x20 || current == 0x7f) return false;
        }
        return true;
    }

    /**
     * Dotted labels of 1 to 63 letters, digits or inner hyphens, at most 253 characters in total,
     * with no trailing dot. All-numeric labels pass, so dotted IPv4 hosts are accepted.
     */
    private static boolean isValidAsciiHost(String host) {
        if (host.length() == 0 || host.length() > 253 || host.endsWith(".")) return false;
        for (String label : host.split("\\.", -1)) {
            if (label.length() == 0
                    || label.length() > 63
                    || !label.matches("[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?")) return false;
        }
        return true;
    }

    /**
     * Immutable value type; equals and hashCode use all three fields, so parsed origins can be
     * compared directly.
     */
    private static final class Origin {
        private final String scheme;
        private final String host;
        private final int port;

        private Origin(String scheme, String host, int port) {
            this.scheme = scheme;
            this.host = host;
            this.port = port;
        }

        /**
         * Leaves the default port out, so the text matches the origin constants, which are written
         * without a port.
         */
        private String toBrowserOrigin() {
            return scheme + "://" + host + (port == ("http".equals(scheme) ? 80 : 443) ? "" : ":" + port);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Origin)) return false;
            Origin that = (Origin) other;
            return port == that.port && scheme.equals(that.scheme) && host.equals(that.host);
        }

        @Override
        public int hashCode() {
            return (scheme.hashCode() * 31 + host.hashCode()) * 31 + port;
        }
    }
}
