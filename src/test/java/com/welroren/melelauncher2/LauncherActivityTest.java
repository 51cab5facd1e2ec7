/*
 * Drives the launcher home screen at a 1280 by 720 landscape size and checks what it shows and how
 * it reacts: the date line with its lunar part, the clock and blinking colon, the network icon,
 * the running-download counter and speed, the first-start popup, the shortcut grid and its bottom
 * menu, the tiles that start other screens or outside apps, package-removal and update broadcasts,
 * and the bundled databases. Each test starts from TestHost.reset(), and helpers idle queued work
 * before assertions.
 */
package com.welroren.melelauncher2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import host.DownloadProvider;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class LauncherActivityTest {
    private Application app;

    @Before
    public void setUp() {
        TestHost.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * setup() runs create, start, resume and visible; TestHost.idle() afterwards lets work posted
     * during start-up finish before a test looks at the views.
     */
    private LauncherActivity start() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        TestHost.idle();
        return activity;
    }

    private String text(LauncherActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Drawables are compared by the resource id Robolectric records when they were loaded, not as
     * objects.
     */
    private static int imageOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Writes package names into the shortcut_apps table of the shortcut_apps database, which the
     * home grid lists, as the shortcut test shows.
     */
    private void storeShortcuts(String... packageNames) {
        TestHost.store("shortcut_apps", "shortcut_apps", packageNames);
    }

    /**
     * The tests read the result as 0 for absent and 1 for stored once.
     */
    private int storedShortcuts(String packageName) {
        return TestHost.stored("shortcut_apps", "shortcut_apps", packageName);
    }

    @Test
    public void homeScreenShowsTodaysDateWithLunarDate() {
        LauncherActivity activity = start();

        // The expected text is built from the same clock and the same CalendarUtil, so the test
        // checks the format rather than a fixed date.
        Calendar now = Calendar.getInstance();
        int y = now.get(Calendar.YEAR), m = now.get(Calendar.MONTH) + 1, d = now.get(Calendar.DAY_OF_MONTH);
        CalendarUtil lunar = new CalendarUtil(activity);
        String[] weekdays = activity.getResources().getStringArray(R.array.weekDay);
        // The format is two-digit month and day with 月 and 日, a space, the weekday name, a space,
        // then lunar month and day; DAY_OF_WEEK runs from 1 for Sunday to 7, hence the minus one
        // into the weekDay array.
        String expected = new SimpleDateFormat("MM月dd日 ").format(new Date())
                + weekdays[now.get(Calendar.DAY_OF_WEEK) - 1] + " "
                + lunar.getChineseMonth(y, m, d) + lunar.getChineseDay(y, m, d);
        assertEquals(expected, text(activity, R.id.date));
    }

    @Test
    public void clockShowsTimeRefreshesOnTimeSetAndBlinksTheColon() {
        // The controller is kept so the activity can be taken through pause, stop and destroy at
        // the end.
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity activity = controller.get();
        TestHost.idle();
        assertEquals(new SimpleDateFormat("HH mm").format(new Date()), text(activity, R.id.time));
        String date = text(activity, R.id.date);

        ((TextView) activity.findViewById(R.id.time)).setText("");
        ((TextView) activity.findViewById(R.id.date)).setText("");
        activity.datenow = "02";
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        TestHost.idle();
        assertEquals(new SimpleDateFormat("HH mm").format(new Date()), text(activity, R.id.time));
        assertEquals(date, text(activity, R.id.date));

        // One second of looper time must flip the colon exactly once, from ":" to empty or from
        // empty to ":", depending on where the blink stood.
        String colon = text(activity, R.id.time_colon);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String next = text(activity, R.id.time_colon);
        assertTrue(colon.equals(":") && next.isEmpty() || colon.isEmpty() && next.equals(":"));

        controller.pause().stop().destroy();
        // After destroy no message 12 may be queued on mHandler, so the blink does not outlive the
        // screen.
        assertFalse("the blink stops with the screen", activity.mHandler.hasMessages(12));
    }

    /**
     * Builds a NetworkInfo of the given type with both its detailed and plain state set to
     * CONNECTED or DISCONNECTED, sends it as the connectivity broadcast's network extra, then
     * idles so the receiver has run.
     */
    private void sendNetwork(int type, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        TestHost.idle();
    }

    @Test
    public void networkBroadcastsSetTheNetworkIcon() {
        LauncherActivity activity = start();
        ImageButton wifi = activity.findViewById(R.id.wifi);

        // Each broadcast replaces the icon: Ethernet up shows eth, Wi-Fi up shows wifi4, Wi-Fi
        // down shows wifi0.
        sendNetwork(ConnectivityManager.TYPE_ETHERNET, true);
        assertEquals(R.drawable.eth, imageOf(wifi));
        sendNetwork(ConnectivityManager.TYPE_WIFI, true);
        assertEquals(R.drawable.wifi4, imageOf(wifi));
        sendNetwork(ConnectivityManager.TYPE_WIFI, false);
        assertEquals(R.drawable.wifi0, imageOf(wifi));
        // A signal change at 0 percent gives wifi1, not wifi0, so a weak signal and a lost
        // connection show different icons.
        ShadowWifiManager.setSignalLevelInPercent(0f);
        app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -100));
        TestHost.idle();
        assertEquals(R.drawable.wifi1, imageOf(wifi));
    }

    @Test
    public void runningDownloadsShowCountAndSpeed() {
        LauncherActivity activity = start();
        TextView number = activity.findViewById(R.id.download_number);
        assertEquals(View.GONE, number.getVisibility());

        // Two rows with status 192 and no bytes yet; the screen counts both, as the visible "2"
        // below shows.
        for (int i = 0; i < 2; i++) {
            ContentValues row = new ContentValues();
            row.put("status", 192);
            row.put("current_bytes", 0);
            app.getContentResolver().insert(DownloadProvider.ALL_DOWNLOADS, row);
        }
        TestHost.idle();
        assertEquals(View.VISIBLE, number.getVisibility());
        assertEquals("2", number.getText().toString());

        // The looper clock moves one second before progress is reported, so the speed is taken
        // over 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        ContentValues progress = new ContentValues();
        progress.put("current_bytes", 512000);
        // A null selection updates every row: two rows of 512000 bytes make 1024000 bytes in one
        // second, which divided by 1024 gives the expected 1000KB/S.
        app.getContentResolver().update(DownloadProvider.ALL_DOWNLOADS, progress, null, null);
        TestHost.idle();
        // 512000 bytes in 1000 ms for each of the two rows.
        assertEquals("1000KB/S", text(activity, R.id.download_speed));

        // Status 200 on every row leaves no row counted, and the counter is hidden again.
        ContentValues done = new ContentValues();
        done.put("status", 200);
        app.getContentResolver().update(DownloadProvider.ALL_DOWNLOADS, done, null, null);
        TestHost.idle();
        assertEquals(View.GONE, number.getVisibility());
    }

    @Test
    public void firstStartPopupSwallowsKeysRotatesTipsAndCloses() {
        LauncherActivity activity = start();
        View popup = activity.findViewById(R.id.first_popup_window);
        assertEquals(View.VISIBLE, popup.getVisibility());
        // While the popup shows, Menu is consumed and no bottom-menu popup is created.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertNull(activity.mPopupWindow);

        // Each message 100 steps the tip text: the first gives init_tip_1, the next init_tip_2.
        activity.mHandler.sendEmptyMessage(100);
        TestHost.idle();
        assertEquals(activity.getString(R.string.init_tip_1), text(activity, R.id.init_info));
        activity.mHandler.sendEmptyMessage(100);
        TestHost.idle();
        assertEquals(activity.getString(R.string.init_tip_2), text(activity, R.id.init_info));

        // Message 99 hides the popup, after which Menu opens the bottom menu.
        activity.mHandler.sendEmptyMessage(99);
        TestHost.idle();
        assertEquals(View.GONE, popup.getVisibility());
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(activity.mPopupWindow.isShowing());

        // A second instance starts with the popup hidden, so the first start is remembered beyond
        // the first activity.
        LauncherActivity second = start();
        assertEquals(View.GONE, second.findViewById(R.id.first_popup_window).getVisibility());
    }

    @Test
    public void shortcutGridShowsStoredAppsThenAddButtonAndLaunchesThem() {
        ComponentName music = TestHost.installApp("com.example.music", "Music");
        TestHost.installApp("com.example.video", "Video");
        // Three stored packages, the last one never installed.
        storeShortcuts("com.example.music", "com.example.video", "com.example.gone");
        LauncherActivity activity = start();
        // The first-start popup is closed first, since while it shows it takes the keys.
        activity.mHandler.sendEmptyMessage(99);

        GridView grid = activity.apps_grid;
        // Two installed shortcuts plus the add button make 3 cells; the missing package is skipped
        // and its row deleted.
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("Music", ((MainmenuManager.MenuInfo) grid.getAdapter().getItem(0)).name);
        assertEquals("Video", ((MainmenuManager.MenuInfo) grid.getAdapter().getItem(1)).name);
        assertTrue(((MainmenuManager.MenuInfo) grid.getAdapter().getItem(2)).isaddbutton);
        assertEquals("a gone app is dropped from the table", 0, storedShortcuts("com.example.gone"));
        // Handing cell 0 in as the reused view for position 1 checks that getView rewrites a
        // recycled cell rather than keeping its old title.
        View recycled = grid.getAdapter().getView(1, grid.getChildAt(0), grid);
        assertEquals("a recycled cell shows its new position's app", "Video",
                ((TextView) recycled.findViewById(R.id.app_title)).getText().toString());

        TestHost.click(grid, 0);
        assertEquals(music, shadowOf(app).getNextStartedActivity().getComponent());

        // With activity checking on, starting an activity the package manager no longer knows
        // fails, so after Music's activity is removed the click shows the package_no_found toast.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).removeActivity(music);
        TestHost.click(grid, 0);
        assertEquals(activity.getString(R.string.package_no_found), ShadowToast.getTextOfLatestToast());

        // Clicking the add button at position 2 must open the bottom menu popup; Back is then
        // consumed and the home screen keeps running.
        TestHost.assertMenuOpens(activity, grid, 2, () -> activity.mPopupWindow);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void bottomMenuListsAppsAddsAndRemovesShortcutsUntilFull() {
        // The flash player package is one the menu hides; ten more apps are enough to fill the
        // shortcut grid.
        TestHost.installApp("com.adobe.flashplayer", "Flash");
        for (int i = 0; i < 10; i++) {
            TestHost.installApp("com.example.app" + i, "App" + i);
        }
        storeShortcuts("com.example.app0");
        LauncherActivity activity = start();
        activity.mHandler.sendEmptyMessage(99);
        GridView shortcuts = activity.apps_grid;
        // showBottomMenu() opens the popup directly and menuGrid fetches its grid.
        activity.showBottomMenu();
        GridView menu = TestHost.menuGrid(activity.mPopupWindow);

        // every launcher activity (this launcher and the ten apps) but the hidden flash player
        assertEquals(11, menu.getAdapter().getCount());
        // Only app0, the stored shortcut, has its app_has mark visible; its position is kept for
        // the clicks below.
        int app0 = -1;
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            android.content.pm.ResolveInfo info = (android.content.pm.ResolveInfo) menu.getAdapter().getItem(i);
            assertFalse(info.activityInfo.packageName.equals("com.adobe.flashplayer"));
            View mark = menu.getChildAt(i).findViewById(R.id.app_has);
            boolean added = info.activityInfo.packageName.equals("com.example.app0");
            assertEquals(added ? View.VISIBLE : View.GONE, mark.getVisibility());
            if (added) {
                app0 = i;
            }
        }

        // Clicking an app that already is a shortcut removes it: its row goes and the home grid
        // shrinks to the add button alone.
        TestHost.click(menu, app0);
        assertEquals(0, storedShortcuts("com.example.app0"));
        assertEquals(1, shortcuts.getAdapter().getCount());

        // Adds the first nine com.example apps in menu order, app0 again among them; each click
        // must store exactly one row.
        int added = 0;
        for (int i = 0; i < menu.getAdapter().getCount() && added < 9; i++) {
            String name = ((android.content.pm.ResolveInfo) menu.getAdapter().getItem(i)).activityInfo.packageName;
            if (name.startsWith("com.example.app")) {
                TestHost.click(menu, i);
                assertEquals(1, storedShortcuts(name));
                added++;
            }
        }
        // Nine shortcuts give nine cells, so with the grid full the add button is no longer among
        // them.
        assertEquals(9, shortcuts.getAdapter().getCount());
        // Toasts are reset so the check reads only the toast from this click.
        ShadowToast.reset();
        // The test clicks position 0, or the last one when app0 sits at 0, expecting an item the
        // loop did not add, and adding it is refused with noroom.
        TestHost.click(menu, app0 == 0 ? menu.getAdapter().getCount() - 1 : 0);
        assertEquals(activity.getString(R.string.noroom), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns the next started activity's intent, or null when the click started nothing.
     */
    private Intent clickTile(LauncherActivity activity, int id) {
        activity.findViewById(id).performClick();
        TestHost.idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void tilesStartTheirScreensAndApps() {
        LauncherActivity activity = start();
        // The system management and all-apps tiles open those screens of this app.
        assertEquals(SystemManage.class.getName(), clickTile(activity, R.id.system_manage).getComponent().getClassName());
        assertEquals(AllAppList.class.getName(), clickTile(activity, R.id.all_apps).getComponent().getClassName());
        // The five category tiles all open Myapps and differ only in the appclass extra.
        int[] tiles = {R.id.music_apps, R.id.tv_apps, R.id.film_apps, R.id.game_apps, R.id.education_apps};
        String[] classes = {"music_apps", "tv_apps", "film_apps", "game_apps", "education_apps"};
        for (int i = 0; i < tiles.length; i++) {
            Intent intent = clickTile(activity, tiles[i]);
            assertEquals(Myapps.class.getName(), intent.getComponent().getClassName());
            assertEquals(classes[i], intent.getStringExtra("appclass"));
        }
        // The clock tile starts nothing.
        assertNull(clickTile(activity, R.id.clock));

        // With activity checking on and none of the outside packages installed, each of these four
        // tiles starts nothing and shows the package_no_found toast.
        shadowOf(app).checkActivities(true);
        int[] outside = {R.id.wifi, R.id.download, R.id.system_sdk_new, R.id.mele_website};
        for (int id : outside) {
            ShadowToast.reset();
            assertNull(clickTile(activity, id));
            assertEquals(activity.getString(R.string.package_no_found), ShadowToast.getTextOfLatestToast());
        }
        // The components those four tiles open, in the same order as outside.
        ComponentName[] installed = {new ComponentName("com.welroren.settings", "com.welroren.settings.MeleSettings"),
                new ComponentName("com.android.providers.downloads.ui", "com.android.providers.downloads.ui.MyDownloadMananger"),
                new ComponentName("com.android.onlineupgrade", "com.android.onlineupgrade.SystemUpgrade"),
                new ComponentName("com.android.browser", "com.android.browser.BrowserActivity")};
        // Each target gets its activity and a VIEW filter for http, so it resolves whether a tile
        // names the component or sends a web intent; the started component must be that target.
        for (int i = 0; i < outside.length; i++) {
            TestHost.installApp(installed[i].getPackageName(), "App");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(installed[i]);
            IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
            web.addDataScheme("http");
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(installed[i], web);
            assertEquals(installed[i], clickTile(activity, outside[i]).getComponent());
        }
    }

    @Test
    public void uninstallAndSdkNewBroadcastsReachTheHomeScreen() throws Exception {
        TestHost.installApp("com.example.music", "Music");
        TestHost.installApp("com.example.video", "Video");
        storeShortcuts("com.example.music", "com.example.video");
        LauncherActivity activity = start();
        GridView grid = activity.apps_grid;

        // Removing Music drops it from the grid and from the table, leaving Video and the add
        // button.
        TestHost.sendPackageRemoved("com.example.music");
        TestHost.idle();
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Video", ((MainmenuManager.MenuInfo) grid.getAdapter().getItem(0)).name);
        assertEquals(0, storedShortcuts("com.example.music"));

        // This broadcast switches the system_sdk_new tile to its system_sdk_new drawable.
        app.sendBroadcast(new Intent("com.welroren.melelauncher2.action.SdkNew"));
        TestHost.idle();
        assertEquals(R.drawable.system_sdk_new, imageOf(activity.findViewById(R.id.system_sdk_new)));
    }

    @Test
    public void bundledDatabasesAreCopiedAndNameIcons() {
        TestHost.installApp("com.welroren.settings", "Settings");
        LauncherActivity activity = start();
        // A non-empty my_apps file in the database directory after start shows the bundled
        // database was copied there.
        assertTrue(new File(TestHost.DB_DIR, "my_apps").length() > 0);
        GridView grid = activity.apps_grid;
        View cell = grid.getAdapter().getView(0, null, grid);
        // Cell 0, for the installed Settings package, takes icon_settings from the icon data.
        assertEquals(R.drawable.icon_settings, imageOf(cell.findViewById(R.id.app_icon)));
    }

    @Test
    public void brokenIconDatabaseIsRebuiltFromTheBundledOne() {
        // an icon database without its table: the query fails and the file is rebuilt from R.raw.my_icons
        TestHost.installApp("com.welroren.settings", "Settings");
        TestHost.DB_DIR.mkdirs();
        SQLiteDatabase broken = SQLiteDatabase.openOrCreateDatabase(new File(TestHost.DB_DIR, "my_icon"), null);
        broken.execSQL("CREATE TABLE other (x)");
        broken.close();
        LauncherActivity activity = start();
        GridView grid = activity.apps_grid;
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals(R.drawable.icon_settings, imageOf(cell.findViewById(R.id.app_icon)));
        // The rebuilt icon data answers for another package too, so the whole bundled table came
        // back, not only the Settings row.
        assertNotNull(IconDb.getInstance().getIconName("com.softwinner.MeleFileManager"));
    }
}
