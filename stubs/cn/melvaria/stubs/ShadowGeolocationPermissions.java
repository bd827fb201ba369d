/*
 * Stand-in for the WebView engine's geolocation permission store, which Robolectric lacks (its
 * GeolocationPermissions.getInstance reaches WebViewFactory and throws). It hands out one plain
 * GeolocationPermissions whose methods keep nothing, as the app only ever clears stored grants.
 * Registered in src/test/resources/robolectric.properties.
 */
package cn.melvaria.stubs;

import android.webkit.GeolocationPermissions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GeolocationPermissions.class)
public class ShadowGeolocationPermissions {
    private static final GeolocationPermissions INSTANCE = new GeolocationPermissions();

    @Implementation
    protected static GeolocationPermissions getInstance() {
        return INSTANCE;
    }
}
