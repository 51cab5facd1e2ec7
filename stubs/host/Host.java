// The host's part that a device does before the app runs: the app's data folder that installing
// creates, the download provider, the package service, the binding to the app's service, the
// weather services' stand-in and the AUTO_TIME setting that a device has. Used by the start and
// by the tests.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.IPackageManager;
import android.provider.Settings;

import com.welroren.melelauncher2.WeatherService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

public final class Host {
    public static final File DATA_DIR = new File("/data/data/com.welroren.melelauncher2");

    private Host() {
    }

    /** A fresh install: an empty data folder that the app's context uses, and the host's services. */
    public static void install() {
        delete(DATA_DIR);
        DATA_DIR.mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric gives the app a temporary data folder; on a device it is DATA_DIR, where the
        // code's fixed database path and openOrCreateDatabase name the same files.
        app.getApplicationInfo().dataDir = DATA_DIR.getPath();
        Object loadedApk = ReflectionHelpers.getField(app.getBaseContext(), "mPackageInfo");
        ReflectionHelpers.setField(loadedApk, "mDataDir", DATA_DIR.getPath());
        ReflectionHelpers.setField(loadedApk, "mDataDirFile", DATA_DIR);
        ReflectionHelpers.setField(loadedApk, "mCredentialProtectedDataDirFile", DATA_DIR);
        ReflectionHelpers.setField(app.getBaseContext(), "mDatabasesDir", null);
        ReflectionHelpers.setField(app.getBaseContext(), "mPreferencesDir", null);
        Robolectric.setupContentProvider(DownloadProvider.class, DownloadProvider.AUTHORITY);
        // bindService reaches the app's service as the system would create it for the caller.
        WeatherService weather = Robolectric.setupService(WeatherService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WeatherService.class), weather.onBind(null));
        ShadowServiceManager.addBinderService("package", IPackageManager.class, new PackageService());
        // A device keeps AUTO_TIME in Settings.Global (1 unless the user turns automatic time off)
        // and Settings.System answers it from there; Robolectric does not, so it is set where the
        // code reads it.
        Settings.System.putInt(app.getContentResolver(), Settings.System.AUTO_TIME, 1);
        WeatherServer.start();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
