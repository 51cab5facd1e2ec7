// Stand-in for the platform's package service, which ServiceManager.getService("package") returns
// on a device and which is absent under Robolectric. It answers the default install location from
// Settings.Global and moves a package: the app becomes external storage in Robolectric's package
// manager and every registered move callback is told the result.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.IPackageMoveObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;

import com.android.internal.content.InstallLocationUtils;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class PackageService extends IPackageManager.Default {
    private final List<IPackageMoveObserver> mMoveCallbacks = new ArrayList<>();
    private int mLastMoveId;

    @Override
    public int getInstallLocation() {
        return Settings.Global.getInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Global.DEFAULT_INSTALL_LOCATION, InstallLocationUtils.APP_INSTALL_AUTO);
    }

    @Override
    public void registerMoveCallback(IPackageMoveObserver callback) {
        mMoveCallbacks.add(callback);
    }

    @Override
    public void unregisterMoveCallback(IPackageMoveObserver callback) {
        mMoveCallbacks.remove(callback);
    }

    @Override
    public int movePackage(String packageName, String volumeUuid) throws RemoteException {
        // Unlike the platform's package service, this stub makes no MOVE_PACKAGE permission check.
        int moveId = ++mLastMoveId;
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        int status;
        try {
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                status = PackageManager.MOVE_FAILED_SYSTEM_PACKAGE;
            } else {
                info.applicationInfo.flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
                info.applicationInfo.volumeUuid = volumeUuid;
                shadowOf(pm).installPackage(info);
                status = PackageManager.MOVE_SUCCEEDED;
            }
        } catch (PackageManager.NameNotFoundException e) {
            status = PackageManager.MOVE_FAILED_DOESNT_EXIST;
        }
        // Callbacks hear the final status in the caller's thread before the id returns, with an
        // empty bundle; the platform reports asynchronously, after progress steps.
        for (IPackageMoveObserver callback : new ArrayList<>(mMoveCallbacks)) {
            callback.onCreated(moveId, Bundle.EMPTY);
            callback.onStatusChanged(moveId, status, -1);
        }
        return moveId;
    }
}
