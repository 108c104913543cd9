package co.mellevel.lib.ad.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.FacebookNativeAd;
import co.mellevel.lib.ad.util.AdUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Host;

/** The ad registry's rules: fallback along a placement, expiry, and Facebook's error locks. */
@RunWith(RobolectricTestRunner.class)
public class AdLoaderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static String placement(String... ads) {
        return "{\"splash\": [" + String.join(",", ads) + "]}";
    }

    private AdManager waitForAd() {
        Host.waitFor(() -> AdLoader.getAd(app, "splash", false) != null, 5000);
        return AdLoader.getAd(app, "splash", false);
    }

    private void installFacebook() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.facebook.katana";
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void errorAt(String key, long millisAgo) {
        AdUtils.getPrefs(app).edit().putLong(key, System.currentTimeMillis() - millisAgo).commit();
    }

    @Test
    public void failedAdsFallBackToTheNextOfThePlacement() {
        // Facebook without its app, then an AdMob unit that fails: the third ad is handed out.
        AdLoader.init(app, placement("{\"type\": \"native_fb\", \"id\": \"fb\"}",
                "{\"type\": \"native_advanced_admob\", \"id\": \"\"}",
                "{\"type\": \"native_advanced_admob\", \"id\": \"good\"}"));
        AdLoader.loadAd(app, "splash");
        AdManager ad = waitForAd();
        assertEquals("good", ad.getPlacementId());
        assertFalse(AdLoader.getAd("splash", "native_fb").isReady());

        // Released, the placement starts over; with the Facebook app the first ad fills.
        AdLoader.release("splash");
        installFacebook();
        AdLoader.loadAd(app, "splash");
        ad = waitForAd();
        assertTrue(ad instanceof FacebookNativeAd);
        assertEquals("Test Ad", ((FacebookNativeAd) ad).title);
    }

    @Test
    public void anExpiredAdIsNotHandedOutAndReloads() {
        AdLoader.init(app, placement("{\"type\": \"native_advanced_admob\", \"id\": \"expiring\"}"));
        AdLoader.loadAd(app, "splash");
        AdmobNativeAd ad = (AdmobNativeAd) waitForAd();

        // Loaded 59 minutes ago it is still handed out; at 61 minutes it has expired.
        ad.loadEndMillis -= 59 * 60_000L;
        assertSame(ad, AdLoader.getAd(app, "splash", false));
        ad.loadEndMillis -= 2 * 60_000L;
        assertTrue(ad.isExpired());
        assertNull(AdLoader.getAd(app, "splash", false));

        AdLoader.loadAd(app, "splash");
        assertSame(ad, waitForAd());
        assertFalse(ad.isExpired());
    }

    @Test
    public void facebookErrorsLockThePlacementForTheirConfiguredWindow() {
        installFacebook();
        FacebookNativeAd ad = new FacebookNativeAd(app, "", false);
        // A stored error without limits in the remote config never locks.
        FirebaseRemoteConfig.getInstance().setDefaults(Collections.<String, Object>emptyMap());
        ad.load();
        Host.waitFor(() -> !ad.isLoading(), 5000);
        assertFalse(ad.isLocked());

        FirebaseRemoteConfig.getInstance().setDefaults(Collections.<String, Object>singletonMap("ad_load_error_limits",
                "{\"facebook\": {\"lock_secs_no_fill\": 60, \"lock_secs_server_error\": 300}}"));
        // The no-fill error of the empty placement (1001) locks for 60 s.
        assertTrue(ad.isLocked());
        errorAt("/1001", 61_000);
        assertFalse(ad.isLocked());

        // A server error (2000) has its own window; a frequent-load error (1002) has none configured.
        errorAt("/1002", 0);
        assertFalse(ad.isLocked());
        errorAt("/2000", 299_000);
        assertTrue(ad.isLocked());
        errorAt("/2000", 301_000);
        assertFalse(ad.isLocked());
    }
}
