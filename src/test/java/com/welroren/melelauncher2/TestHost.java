package com.welroren.melelauncher2;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import host.Host;

/** Puts the host and the app's static state back to a fresh device before each test. */
final class TestHost {
    static final File DB_DIR = new File(Host.DATA_DIR, "databases");

    private TestHost() {
    }

    static void reset() {
        Host.install();
        File[] files = DB_DIR.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        ReflectionHelpers.setStaticField(MainmenuManager.class, "m_instance", null);
        ReflectionHelpers.setStaticField(appsManager.class, "m_instance", null);
        IconDb.mIconDb = null;
        IconDb.m_db = null;
        UninstallReceiver.firstappsMananger = true;
        ReflectionHelpers.<List<?>>getStaticField(UninstallReceiver.class, "mCallBacks").clear();
    }

    /** Installs a non-system app with one launcher activity, packageName + ".Main". */
    static ComponentName installApp(String packageName, String label) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(pm).installPackage(info);
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(pm).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(component, filter);
        return component;
    }

    /**
     * Delivers PACKAGE_REMOVED to the manifest receivers that resolve it, as the system does;
     * Robolectric registers manifest receivers without their data schemes, so they miss it.
     */
    static void sendPackageRemoved(String packageName) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + packageName));
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            Class.forName(receiver.activityInfo.name).asSubclass(BroadcastReceiver.class)
                    .getDeclaredConstructor().newInstance().onReceive(app, intent);
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
