// Shadows that make Robolectric host the app as a device does. DownloadManager, TabActivity,
// TabHost and TabSpec run their own framework code in place of Robolectric's simplified shadows,
// so that download queries reach DownloadProvider and tabs get their indicator views. Tabs start
// their activities through LocalActivityManager, which on a device asks ActivityThread; here the
// stand-in builds the activity with Robolectric and hands its window to the tab. Named in
// robolectric.properties. ConnectivityManager answers a uid's active network, which Robolectric
// leaves unanswered, with the default network, as a device does for a uid without network rules.
package host;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowViewGroup;

public final class HostShadows {
    private HostShadows() {
    }

    @Implements(DownloadManager.class)
    public static class RealDownloadManager {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(ConnectivityManager.class)
    public static class HostConnectivityManager extends ShadowConnectivityManager {
        @Implementation
        protected NetworkInfo getActiveNetworkInfoForUid(int uid) {
            return getActiveNetworkInfo();
        }
    }

    @Implements(LocalActivityManager.class)
    public static class HostLocalActivityManager {
        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume().get()
                    .getWindow();
        }
    }
}
