/*
 * Exercises RiderGeolocationPolicy, which binds each geolocation request token to lifecycle and
 * page state. A token from begin is grantable only while it is the newest, the activity is
 * resumed, and no history change, page start, cancel, stop or destroy has come since. onCrowdPage
 * builds the state that begin needs: resumed first, then the crowd page committed.
 */
package cn.melvaria.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RiderGeolocationPolicyTest {
    private static final String APP = AppHarness.APP_URL;
    private static final String CROWD = "https://shop.example/rider/crowd";
    private static final String ORIGIN = "https://shop.example/";

    private static RiderGeolocationPolicy onCrowdPage() {
        RiderGeolocationPolicy policy = new RiderGeolocationPolicy(APP);
        policy.resume();
        policy.pageCommitted(CROWD);
        return policy;
    }

    @Test
    public void aRequestIsGrantableOnlyWhileNothingHasMovedOn() {
        RiderGeolocationPolicy policy = onCrowdPage();
        RiderGeolocationPolicy.Request request = policy.begin(ORIGIN, CROWD);
        // Both boolean arguments of canGrant must be true for a grant.
        assertTrue(policy.canGrant(request, CROWD, true, true));
        assertFalse(policy.canGrant(request, CROWD, false, true));
        assertFalse(policy.canGrant(request, CROWD, true, false));

        // Each new begin supersedes every older token.
        RiderGeolocationPolicy.Request newer = policy.begin(ORIGIN, CROWD);
        assertFalse(policy.canGrant(request, CROWD, true, true));
        assertTrue(policy.canGrant(newer, CROWD, true, true));

        // Pause only suspends granting until resume, but stop invalidates the token for good, even
        // after a later resume.
        policy.pause();
        assertFalse(policy.canGrant(newer, CROWD, true, true));
        policy.resume();
        assertTrue(policy.canGrant(newer, CROWD, true, true));
        policy.stop();
        policy.resume();
        assertFalse(policy.canGrant(newer, CROWD, true, true));

        RiderGeolocationPolicy moved = onCrowdPage();
        RiderGeolocationPolicy.Request beforeHistory = moved.begin(ORIGIN, CROWD);
        // A history change, even to the same URL, stales outstanding tokens yet still lets begin
        // succeed; after pageStarted, begin returns null, and a history change does not lift that.
        moved.historyChanged(CROWD);
        assertFalse(moved.canGrant(beforeHistory, CROWD, true, true));
        assertNotNull(moved.begin(ORIGIN, CROWD));
        moved.pageStarted();
        assertNull(moved.begin(ORIGIN, CROWD));
        moved.historyChanged(CROWD);
        assertNull(moved.begin(ORIGIN, CROWD));

        RiderGeolocationPolicy cancelled = onCrowdPage();
        RiderGeolocationPolicy.Request pending = cancelled.begin(ORIGIN, CROWD);
        // cancel makes the pending token stale for isCurrent.
        cancelled.cancel();
        assertFalse(cancelled.isCurrent(pending, CROWD));
    }

    @Test
    public void onlyTheExactOriginOnTheExactCrowdPathMayAsk() {
        RiderGeolocationPolicy policy = onCrowdPage();
        // The asking origin must be exactly the app origin, with or without a trailing slash; a
        // path, query, other port or other host fails, and so does any page other than the crowd
        // page.
        assertNotNull(policy.begin("https://shop.example", CROWD));
        assertNull(policy.begin("https://shop.example/rider", CROWD));
        assertNull(policy.begin("https://shop.example/?x=1", CROWD));
        assertNull(policy.begin("https://shop.example:8443/", CROWD));
        assertNull(policy.begin("https://evil.example/", CROWD));
        assertNull(policy.begin(ORIGIN, "https://shop.example/rider/scan"));

        // A query on the crowd page is allowed, a trailing slash is not.
        assertTrue(RiderGeolocationPolicy.isCrowdPage(APP, CROWD + "?zone=2"));
        assertFalse(RiderGeolocationPolicy.isCrowdPage(APP, CROWD + "/"));
        assertFalse(RiderGeolocationPolicy.isCrowdPage(APP, "https://shop.example/rider/scan"));
        // Committing another rider page and then reaching the crowd page through history is enough
        // for canUseGeolocation; after destroy, resume does not bring it back.
        RiderGeolocationPolicy other = new RiderGeolocationPolicy(APP);
        other.resume();
        other.pageCommitted("https://shop.example/rider/scan");
        other.historyChanged(CROWD);
        assertTrue(other.canUseGeolocation(CROWD));
        other.destroy();
        other.resume();
        assertFalse(other.canUseGeolocation(CROWD));
    }
}
