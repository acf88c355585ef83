/*
 * Robolectric tests of RemoteConfigBiz that feed it values through the static
 * FirebaseRemoteConfig.PUBLISHED map. Each test publishes key/value pairs, calls
 * RemoteConfigBiz.init and then reads the getters. @Before clears the map before every test, but
 * within one test the values add up from call to call.
 */
package melronia.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.cisana.melronia.AppController;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import melronia.config.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigBizTest {

    @Before
    public void publishNothing() {
        FirebaseRemoteConfig.PUBLISHED.clear();
    }

    private static void publishAndInit(String... keysAndValues) {
        // The arguments alternate key, value, key, value; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            FirebaseRemoteConfig.PUBLISHED.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        RemoteConfigBiz.init(AppController.getInstance());
    }

    @Test
    public void initActivatesTheFetchedValuesOverTheDefaults() {
        publishAndInit("fs_server", "http://localhost:9000/fs/", "allBannersDays", "30");

        assertEquals("http://localhost:9000/fs/", RemoteConfigBiz.getServerUrl());
        assertEquals(30, RemoteConfigBiz.getBannerDays());
        // The CDN address keeps its default; it is not derived from the published fs_server.
        assertEquals("http://localhost/fs/cdn/", RemoteConfigBiz.getServerCdnUrl());
    }

    @Test
    public void gettersReadTheDefaultsAndFalseOrZeroForKeysWithoutOne() {
        publishAndInit();

        assertEquals("http://localhost/fs/", RemoteConfigBiz.getServerUrl());
        assertEquals(3, RemoteConfigBiz.getInterstitialRandom());
        assertTrue(RemoteConfigBiz.isInterstitialEnabled());
        assertEquals("2026-01-01", RemoteConfigBiz.getAppOfTheDayDate());
        // The tests expect false or 0 from keys that have no default.
        assertFalse(RemoteConfigBiz.isAdsSectionEnabled("home"));
        assertEquals(0, RemoteConfigBiz.getAdRandomness("home"));
    }

    @Test
    public void loggingFollowsTheListedStoreTypesAndTheNoLogDays() {
        String store = Integer.toString(AppSettings.STORE_TYPE);
        // Marks the app as first installed 10 days ago, the value the no-log days are compared
        // with.
        shadowOf(AppController.getInstance().getPackageManager()).getInternalMutablePackageInfo("com.cisana.melronia.fs")
                .firstInstallTime = System.currentTimeMillis() - 10L * 24 * 60 * 60 * 1000;

        // fs_nolog_st is a |-separated list of store types. This store is not listed, so logging
        // is on.
        publishAndInit("fs_nolog_st", "0|" + (AppSettings.STORE_TYPE + 1), "fs_nolog_d", "-1");
        assertTrue(RemoteConfigBiz.isLoggingEnabled());

        // fs_nolog_d is still -1 from the previous call, and with this store listed, logging is
        // off.
        publishAndInit("fs_nolog_st", "0|" + store);
        assertFalse(RemoteConfigBiz.isLoggingEnabled());

        // The store stays listed. With 20 days set and the install 10 days old, logging stays off.
        publishAndInit("fs_nolog_d", "20");
        assertFalse(RemoteConfigBiz.isLoggingEnabled());

        // With 5 days, the 10-day-old install is past the limit, so logging is back on even though
        // the store is still listed.
        publishAndInit("fs_nolog_d", "5");
        assertTrue(RemoteConfigBiz.isLoggingEnabled());
    }

}
