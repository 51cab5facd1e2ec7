// The host's part that a device does before the app runs: the app's data folder that installing
// creates, the download provider, the package service and the binding to the app's service. Used
// by the start and by the tests.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.IPackageManager;

import com.welroren.melelauncher2.WeatherService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;

public final class Host {
    public static final File DATA_DIR = new File("/data/data/com.welroren.melelauncher2");

    private Host() {
    }

    public static void install() {
        DATA_DIR.mkdirs();
        Robolectric.setupContentProvider(DownloadProvider.class, DownloadProvider.AUTHORITY);
        // bindService reaches the app's service as the system would create it for the caller.
        Application app = RuntimeEnvironment.getApplication();
        WeatherService weather = Robolectric.setupService(WeatherService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WeatherService.class), weather.onBind(null));
        ShadowServiceManager.addBinderService("package", IPackageManager.class, new PackageService());
    }
}
