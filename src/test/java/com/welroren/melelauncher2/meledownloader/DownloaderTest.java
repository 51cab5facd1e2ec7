/*
 * Checks RealSystemFacade against Robolectric's shadow package and connectivity services, and the
 * download status predicates of Downloads.Impl at the edges of their ranges.
 */
package com.welroren.melelauncher2.meledownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built on the test application, so it reads the same shadow services the test configures.
     */
    private final SystemFacade facade = new RealSystemFacade(app);

    @Test
    public void systemFacadeTellsPackageOwnersAndTheActiveNetwork() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.owner";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.example.owner";
        info.applicationInfo.uid = 10123;
        shadowOf(app.getPackageManager()).installPackage(info);
        // Ownership compares the package's uid: 10123 owns it and 10124 does not.
        assertTrue(facade.userOwnsPackage(10123, "com.example.owner"));
        assertFalse(facade.userOwnsPackage(10124, "com.example.owner"));
        try {
            facade.userOwnsPackage(10123, "com.example.absent");
            // Reached only when no exception came, which fails the test.
            throw new AssertionError("no NameNotFoundException");
        } catch (PackageManager.NameNotFoundException expected) {
            // a package that isn't installed is reported, not answered false
        }

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // The facade hands back the active network as set, and null when none is set; the uid does
        // not change these results.
        assertEquals(wifi, facade.getActiveNetworkInfo(10123));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertNull(facade.getActiveNetworkInfo(10123));
    }

    @Test
    public void statusRulesAtTheirEdges() {
        // Error covers 400 to 599 only, and completed covers 200 to 299 and 400 to 599; 199, 300,
        // 399 and 600 are neither, so both bounds of each range are tried.
        int[] statuses = {199, 200, 299, 300, 399, 400, 599, 600};
        boolean[] errors = {false, false, false, false, false, true, true, false};
        boolean[] completed = {false, true, true, false, false, true, true, false};
        for (int i = 0; i < statuses.length; i++) {
            assertEquals("error " + statuses[i], errors[i], Downloads.Impl.isStatusError(statuses[i]));
            assertEquals("completed " + statuses[i], completed[i], Downloads.Impl.isStatusCompleted(statuses[i]));
        }
    }
}
