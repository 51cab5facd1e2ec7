package com.welroren.melelauncher2;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
