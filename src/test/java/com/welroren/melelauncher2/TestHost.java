/*
 * Static helpers shared by the launcher's Robolectric tests. reset should run first in each test
 * and puts the host and the app's static singletons back to a start state. The other helpers fake
 * installed apps in the shadow PackageManager, seed and count SQLite rows, hand PACKAGE_REMOVED to
 * manifest receivers, and drive grids and the bottom menu. They drain the main looper with idle so
 * that work the app posts runs before the test reads results.
 */
package com.welroren.melelauncher2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.function.Supplier;

import host.Host;

/** Puts the host and the app's static state back to a fresh device before each test. */
final class TestHost {
    static final File DB_DIR = new File(Host.DATA_DIR, "databases");

    private TestHost() {
    }

    /**
     * Static fields keep their values from one test to the next, so the manager singletons, the
     * IconDb handles and UninstallReceiver's flag and private callback list are set back here,
     * after Host.install resets the host; the list is reached by reflection and emptied in place.
     */
    static void reset() {
        Host.install();
        ReflectionHelpers.setStaticField(MainmenuManager.class, "m_instance", null);
        ReflectionHelpers.setStaticField(appsManager.class, "m_instance", null);
        IconDb.mIconDb = null;
        IconDb.m_db = null;
        UninstallReceiver.firstAppsManager = true;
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
        // installPackage alone adds no activities, so the activity and a MAIN/LAUNCHER filter are
        // registered here for launcher queries to find the app; flags stays 0, so the app is
        // non-system.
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
        // Each resolving receiver is built afresh through its no-argument constructor and called
        // synchronously on the test thread; when none resolves, nothing is delivered.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            Class.forName(receiver.activityInfo.name).asSubclass(BroadcastReceiver.class)
                    .getDeclaredConstructor().newInstance().onReceive(app, intent);
        }
        idle();
    }

    /** Stores shortcut rows (appname is packageName + ".Main") the way a previous run left them. */
    static void store(String database, String table, String... packageNames) {
        // Creating the table if it is absent lets rows be seeded before the app first opens the
        // database; store(db, t, "com.a") adds appname com.a.Main with packagename com.a.
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase(database, 0, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT, appname VARCHAR, packagename VARCHAR)");
        for (String name : packageNames) {
            ContentValues cv = new ContentValues();
            cv.put("appname", name + ".Main");
            cv.put("packagename", name);
            db.insert(table, null, cv);
        }
        db.close();
    }

    /**
     * Counts the rows whose packagename matches; store adds no uniqueness, so storing com.a twice
     * gives 2, and a missing table makes the query throw.
     */
    static int stored(String database, String table, String packageName) {
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase(database, 0, null);
        Cursor c = db.query(table, null, "packagename = ?", new String[] {packageName}, null, null, null);
        int count = c.getCount();
        c.close();
        db.close();
        return count;
    }

    /** Clicks the grid cell at position, as laid out on screen. */
    static void click(GridView grid, int position) {
        idle();
        // getChildAt indexes only laid-out cells, so the position is shifted by the first visible
        // one: position 12 with first visible 8 takes child 4, and the position must be on screen.
        View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
        grid.performItemClick(cell, position, position);
        idle();
    }

    /** The app grid of a shown bottom menu. */
    static GridView menuGrid(MyPopupMenu menu) {
        idle();
        return (GridView) ((ViewGroup) menu.getContentView().findViewById(R.id.grid_layout)).getChildAt(0);
    }

    /** The add button at addPosition, a long click and MENU each open the bottom menu. */
    static void assertMenuOpens(Activity activity, GridView grid, int addPosition, Supplier<MyPopupMenu> menu) {
        // The menu is fetched through the supplier at each check, and each open is dismissed so
        // the next route starts from a hidden menu; the MENU key must also be reported as
        // consumed, and that last menu is left showing.
        click(grid, addPosition);
        assertTrue(menu.get().isShowing());
        menu.get().dismiss();
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        assertTrue(menu.get().isShowing());
        menu.get().dismiss();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertTrue(menu.get().isShowing());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
