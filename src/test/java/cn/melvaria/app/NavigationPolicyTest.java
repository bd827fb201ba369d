/*
 * Pins down NavigationPolicy's URL rules for the app's WebView. It covers origin matching on one
 * exact spelling, an allowlist of main-frame paths with capped dynamic ids, and the action chosen
 * for external and tel: links. It also covers finding the customer mall home from a mall page.
 * Every call uses the app URL from AppHarness; external passes true for all three flags of
 * actionForNavigation, and one test flips each flag to show that any false gives BLOCK.
 */
package cn.melvaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.melvaria.app.NavigationPolicy.Action;

import org.junit.Test;

public class NavigationPolicyTest {
    private static final String APP = AppHarness.APP_URL;

    private static boolean allowed(String url) {
        return NavigationPolicy.isAllowedMainFrameUrl(APP, url);
    }

    private static Action external(String url) {
        return NavigationPolicy.actionForNavigation(APP, url, true, true, true);
    }

    private static String repeat(char value, int count) {
        return String.valueOf(value).repeat(count);
    }

    @Test
    public void sameOriginHasOneSpellingPerOrigin() {
        // Default port 443 and an uppercase scheme or host count as the same origin. User info, an
        // empty port, another port, plain http, a tab inside the path and leading whitespace each
        // break the match.
        assertTrue(NavigationPolicy.isSameOrigin(APP, "https://shop.example:443/login"));
        assertTrue(NavigationPolicy.isSameOrigin(APP, "HTTPS://SHOP.Example/login"));
        assertFalse(NavigationPolicy.isSameOrigin(APP, "https://user@shop.example/login"));
        assertFalse(NavigationPolicy.isSameOrigin(APP, "https://shop.example:/login"));
        assertFalse(NavigationPolicy.isSameOrigin(APP, "https://shop.example:8443/login"));
        assertFalse(NavigationPolicy.isSameOrigin(APP, "http://shop.example/login"));
        assertFalse(NavigationPolicy.isSameOrigin(APP, "https://shop.example/log\tin"));
        assertFalse(NavigationPolicy.isSameOrigin(APP, " https://shop.example/login"));
        // A URL with no host, such as tel:, yields no origin.
        assertEquals("", NavigationPolicy.normalizedOrigin("tel:123"));
    }

    @Test
    public void pathsMustBeCanonicalAndListed() {
        // Query and fragment are ignored when checking the path against the allowlist.
        assertTrue(allowed("https://shop.example/merchant/orders?tab=1#top"));
        // Non-canonical paths are refused rather than normalized: percent-encoded letters,
        // backslashes, doubled slashes, dot segments, a trailing slash and an empty path all fail.
        assertFalse(allowed("https://shop.example/merchant/%6Frders"));
        assertFalse(allowed("https://shop.example/merchant\\orders"));
        assertFalse(allowed("https://shop.example//merchant/orders"));
        assertFalse(allowed("https://shop.example/merchant/./orders"));
        assertFalse(allowed("https://shop.example/merchant/x/../orders"));
        assertFalse(allowed("https://shop.example/merchant/orders/"));
        assertFalse(allowed("https://shop.example"));
        String paper = "https://shop.example/api/merchant/fulfillment-paper";
        // The fulfillment-paper API path may load in the main frame by GET but is blocked for
        // POST; an outside URL with the last argument false is not blocked by this check.
        assertFalse(NavigationPolicy.shouldBlockMainFrameRequest(APP, paper, "GET", true));
        assertTrue(NavigationPolicy.shouldBlockMainFrameRequest(APP, paper, "POST", true));
        assertFalse(NavigationPolicy.shouldBlockMainFrameRequest(APP, "https://evil.example/", "GET", false));
    }

    @Test
    public void dynamicRoutesTakeSafeIdsWithinTheirCaps() {
        // Ids of letters, digits, underscore and hyphen pass, a dot does not; under /shop/<id>
        // only listed sub-pages such as checkout and product/<id> are allowed.
        assertTrue(allowed("https://shop.example/shop/a_b-1"));
        assertTrue(allowed("https://shop.example/shop/abc/checkout"));
        assertTrue(allowed("https://shop.example/shop/abc/product/p9"));
        assertFalse(allowed("https://shop.example/shop/abc/orders"));
        assertFalse(allowed("https://shop.example/shop/a.b"));
        assertTrue(allowed("https://shop.example/public-mall/product/9"));
        // Fixed routes take no extra segment after their id.
        assertFalse(allowed("https://shop.example/public-mall/product/9/x"));
        assertTrue(allowed("https://shop.example/admin/merchant-qualifications/42"));
        assertFalse(allowed("https://shop.example/admin/riders/42"));
        // Worked caps: rider task ids may be 128 characters, while platform-task and history ids
        // may be 100; one more character fails. History kinds other than platform and ordinary are
        // refused.
        assertTrue(allowed("https://shop.example/rider/tasks/" + repeat('t', 128)));
        assertFalse(allowed("https://shop.example/rider/tasks/" + repeat('t', 129)));
        assertTrue(allowed("https://shop.example/rider/platform-tasks/" + repeat('p', 100)));
        assertFalse(allowed("https://shop.example/rider/platform-tasks/" + repeat('p', 101)));
        assertTrue(allowed("https://shop.example/rider/history/platform/" + repeat('h', 100)));
        assertFalse(allowed("https://shop.example/rider/history/ordinary/" + repeat('h', 101)));
        assertFalse(allowed("https://shop.example/rider/history/other/1"));
    }

    @Test
    public void externalOriginsKeepTheirOwnPathQueryAndFragmentRules() {
        // Each external origin keeps its own exact form: the kfid path must match exactly with no
        // query, and the OAuth authorize URL needs a query and exactly the wechat_redirect
        // fragment.
        assertEquals(Action.OPEN_EXTERNAL, external("https://work.weixin.qq.com/kfid/KFID_PLACEHOLDER"));
        assertEquals(Action.BLOCK, external("https://work.weixin.qq.com/kfid/KFID_PLACEHOLDER?x=1"));
        assertEquals(Action.BLOCK, external("https://work.weixin.qq.com/kfid/other"));
        assertEquals(Action.OPEN_EXTERNAL,
            external("https://open.weixin.qq.com/connect/oauth2/authorize?appid=1#wechat_redirect"));
        assertEquals(Action.BLOCK, external("https://open.weixin.qq.com/connect/oauth2/authorize"));
        assertEquals(Action.BLOCK, external("https://open.weixin.qq.com/connect/oauth2/authorize?appid=1#x"));
        // The beian.miit.gov.cn root opens with an explicit 443 but not with another port, a
        // fragment or plain http.
        assertEquals(Action.OPEN_EXTERNAL, external("https://beian.miit.gov.cn:443/"));
        assertEquals(Action.BLOCK, external("https://beian.miit.gov.cn:8443/"));
        assertEquals(Action.BLOCK, external("https://beian.miit.gov.cn/#x"));
        assertEquals(Action.BLOCK, external("http://beian.miit.gov.cn/"));
        String icp = "https://beian.miit.gov.cn/";
        // Any one of the three flags false blocks even an allowed external link, and with the
        // first flag false an in-app page is blocked too.
        assertEquals(Action.BLOCK, NavigationPolicy.actionForNavigation(APP, icp, false, true, true));
        assertEquals(Action.BLOCK, NavigationPolicy.actionForNavigation(APP, icp, true, false, true));
        assertEquals(Action.BLOCK, NavigationPolicy.actionForNavigation(APP, icp, true, true, false));
        assertEquals(Action.BLOCK, NavigationPolicy.actionForNavigation(APP,
            "https://shop.example/merchant/orders", false, true, true));
    }

    @Test
    public void dialNumbersAreDigitsWithAnOptionalPlus() {
        // A tel: link with a leading plus becomes DIAL; validatedDialNumber matches the scheme
        // case-insensitively and returns only the digits.
        assertEquals(Action.DIAL, external("tel:+8613800000000"));
        assertEquals("123", NavigationPolicy.validatedDialNumber("TEL:123"));
        // Separators, a query, a fragment, the // authority form and 33 digits are each refused,
        // so the digit cap is below 33.
        assertNull(NavigationPolicy.validatedDialNumber("tel:123-456"));
        assertNull(NavigationPolicy.validatedDialNumber("tel:123?x"));
        assertNull(NavigationPolicy.validatedDialNumber("tel:123#x"));
        assertNull(NavigationPolicy.validatedDialNumber("tel:" + repeat('1', 33)));
        assertNull(NavigationPolicy.validatedDialNumber("tel://123"));
    }

    @Test
    public void mallHomeIsFoundFromEachMallPage() {
        // The mall home is /shop/<id> for shop pages and /public-mall for public-mall pages; pages
        // outside a mall give null.
        assertEquals("https://shop.example/shop/abc",
            NavigationPolicy.customerMallHomeUrl(APP, "https://shop.example/shop/abc/product/9"));
        assertEquals("https://shop.example/public-mall",
            NavigationPolicy.customerMallHomeUrl(APP, "https://shop.example/public-mall/cart"));
        assertNull(NavigationPolicy.customerMallHomeUrl(APP, "https://shop.example/merchant/orders"));
        // The home check accepts a query but not a fragment or a trailing slash.
        assertTrue(NavigationPolicy.isCustomerMallHomeUrl(APP, "https://shop.example/public-mall?x=1"));
        assertFalse(NavigationPolicy.isCustomerMallHomeUrl(APP, "https://shop.example/public-mall#top"));
        assertTrue(NavigationPolicy.isCustomerMallHomeUrl(APP, "https://shop.example/shop/abc"));
        assertFalse(NavigationPolicy.isCustomerMallHomeUrl(APP, "https://shop.example/shop/abc/"));
        // The app URL itself is not an allowed source for the native admin entry.
        assertFalse(NavigationPolicy.isAllowedNativeAdminEntrySource(APP, APP));
    }
}
