/*
 * Checks the system tools screens under Robolectric: the three-tab SystemManage highlight, the
 * running-apps list and its force-stop of ticked apps, AppsManage in its move-to-SD (sort_type 1)
 * and uninstall (sort_type 2) lists with their Cancel, OK and failure handling, and MemManage's
 * usage text and coloured bars, periodic refresh, clean toast and timer shutdown. ActivityManager
 * and PackageManager shadows supply processes, memory, package flags and install locations.
 */
package com.welroren.melelauncher2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class SystemToolsTest {
    private Application app;
    private ActivityManager am;

    @Before
    public void setUp() {
        TestHost.reset();
        app = RuntimeEnvironment.getApplication();
        am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * Makes a process whose only package shares its name, with the given ActivityManager
     * importance.
     */
    private static ActivityManager.RunningAppProcessInfo process(String name, int importance) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(name, 1, new String[] {name});
        info.importance = importance;
        return info;
    }

    /**
     * A cell counts as ticked when its app_has mark is visible.
     */
    private static boolean ticked(GridView grid, int position) {
        return grid.getChildAt(position).findViewById(R.id.app_has).getVisibility() == View.VISIBLE;
    }

    @Test
    public void systemManageHighlightsTheCurrentOfThreeTabs() {
        SystemManage activity = Robolectric.buildActivity(SystemManage.class).setup().get();
        TabHost tabs = activity.getTabHost();
        TabWidget widget = tabs.getTabWidget();
        int[] labels = {R.string.apps_runing, R.string.soft_move, R.string.soft_remove};
        assertEquals(3, widget.getChildCount());
        // For each current tab only its own indicator has the system_tab background; the other two
        // are transparent colour drawables, and all keep their labels.
        for (int tab = 0; tab < 3; tab++) {
            tabs.setCurrentTab(tab);
            for (int i = 0; i < 3; i++) {
                View indicator = widget.getChildAt(i);
                assertEquals(activity.getString(labels[i]),
                        ((TextView) indicator.findViewById(android.R.id.title)).getText().toString());
                if (i == tab) {
                    assertEquals(R.drawable.system_tab, shadowOf(indicator.getBackground()).getCreatedFromResId());
                } else {
                    assertEquals(Color.TRANSPARENT, ((ColorDrawable) indicator.getBackground()).getColor());
                }
            }
        }
    }

    @Test
    public void runningAppsListsBackgroundAppsAndForceStopsTheTickedOnes() {
        for (String name : new String[] {"com.example.a", "com.example.b", "com.example.c", "com.android.music", "com.example.top"}) {
            TestHost.installApp(name, name);
        }
        // Importance 400 is background, 300 service and 100 foreground in ActivityManager's scale.
        shadowOf(am).setProcesses(Arrays.asList(process("com.example.a", 400), process("com.example.b", 300),
                process("com.example.c", 400), process("com.android.music", 400), process("com.example.top", 100)));
        RuningApps activity = Robolectric.buildActivity(RuningApps.class).setup().get();
        TestHost.idle();
        GridView grid = activity.mGrid;
        // Five processes give 3 cells: com.android.music and the foreground com.example.top are
        // left out, while a, b and c remain in that order.
        assertEquals("whitelisted and important processes are left out", 3, grid.getAdapter().getCount());

        TestHost.click(grid, 0);
        TestHost.click(grid, 1);
        assertTrue(ticked(grid, 0) && ticked(grid, 1) && !ticked(grid, 2));
        // Cancel clears every tick.
        activity.btn_cancell.performClick();
        TestHost.idle();
        assertFalse(ticked(grid, 0) || ticked(grid, 1));

        // Ticking positions 0 and 2 then cleaning must force-stop a and c but not b, and clear
        // their ticks.
        TestHost.click(grid, 0);
        TestHost.click(grid, 2);
        activity.btn_clean.performClick();
        TestHost.idle();
        assertTrue(shadowOf(am).isPackageForceStopped("com.example.a"));
        assertTrue(shadowOf(am).isPackageForceStopped("com.example.c"));
        assertFalse(shadowOf(am).isPackageForceStopped("com.example.b"));
        assertFalse(ticked(grid, 0) || ticked(grid, 2));
    }

    /**
     * Reinstalls an installed test app with the given install location and extra ApplicationInfo
     * flags.
     */
    private void install(String name, int installLocation, int flags) {
        TestHost.installApp(name, name);
        PackageManager pm = app.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(name, 0);
            info.applicationInfo.installLocation = installLocation;
            info.applicationInfo.flags |= flags;
            shadowOf(pm).installPackage(info);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The sort_type extra picks the list: 1 for moving to SD, 2 for uninstalling.
     */
    private AppsManage startAppsManage(int sortType) {
        Intent intent = new Intent(app, AppsManage.class).putExtra("sort_type", sortType);
        AppsManage activity = Robolectric.buildActivity(AppsManage.class, intent).setup().get();
        TestHost.idle();
        return activity;
    }

    private static List<String> listed(AppsManage activity) {
        List<String> names = new ArrayList<>();
        for (AppsManage.Appresinfo info : activity.appinfo) {
            names.add(info.packagename);
        }
        return names;
    }

    /**
     * Six apps covering each install location, plus a system app and one already on external
     * storage.
     */
    private void installMoveCandidates() {
        install("com.example.external", PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL, 0);
        install("com.example.auto", PackageInfo.INSTALL_LOCATION_AUTO, 0);
        install("com.example.unspecified", PackageInfo.INSTALL_LOCATION_UNSPECIFIED, 0);
        install("com.example.internal", PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY, 0);
        install("com.example.system", PackageInfo.INSTALL_LOCATION_AUTO, ApplicationInfo.FLAG_SYSTEM);
        install("com.example.moved", PackageInfo.INSTALL_LOCATION_AUTO, ApplicationInfo.FLAG_EXTERNAL_STORAGE);
    }

    @Test
    public void moveToSdListsMovableAppsAndMovesTheTickedOnes() {
        installMoveCandidates();
        AppsManage activity = startAppsManage(1);
        // Only the auto and prefer-external apps may move; unspecified, internal-only, system and
        // already-moved apps are left out. Sorting makes the check independent of list order.
        assertEquals(Arrays.asList("com.example.auto", "com.example.external"), sorted(listed(activity)));
        Button ok = activity.mb_ok;
        TestHost.click(activity.appPage, 0);
        TestHost.click(activity.appPage, 1);
        // Ticks are cleared by Cancel, so OK with nothing ticked keeps the button's text and
        // leaves it enabled.
        activity.mb_cancel.performClick();
        TestHost.idle();
        ok.performClick();
        assertEquals("nothing ticked after Cancel", activity.getString(R.string.move_tosd), ok.getText().toString());
        assertTrue(ok.isEnabled());

        TestHost.click(activity.appPage, listed(activity).indexOf("com.example.auto"));
        ok.performClick();
        // While the move runs the button shows move_tosding and is disabled; after idling it is
        // back, and the moved app has left the list.
        assertEquals(activity.getString(R.string.move_tosding), ok.getText().toString());
        assertFalse(ok.isEnabled());
        TestHost.idle();
        assertEquals(activity.getString(R.string.move_tosd), ok.getText().toString());
        assertTrue(ok.isEnabled());
        assertEquals(Arrays.asList("com.example.external"), listed(activity));
    }

    @Test
    public void moveToSdTakesUnspecifiedAppsWhenExternalIsTheDefaultAndComesBackAfterAFailure() {
        installMoveCandidates();
        // Value 2 makes external storage the default install location, so unspecified apps may
        // move as well, while internal-only apps still may not.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEFAULT_INSTALL_LOCATION, 2);
        AppsManage activity = startAppsManage(1);
        List<String> names = listed(activity);
        assertTrue(names.contains("com.example.unspecified"));
        assertFalse(names.contains("com.example.internal"));

        TestHost.click(activity.appPage, names.indexOf("com.example.auto"));
        TestHost.click(activity.appPage, names.indexOf("com.example.external"));
        // The auto package disappears before OK, so its move fails.
        shadowOf(app.getPackageManager()).removePackage("com.example.auto");
        activity.mb_ok.performClick();
        TestHost.idle();
        assertTrue(activity.mb_ok.isEnabled());
        assertEquals(activity.getString(R.string.move_tosd), activity.mb_ok.getText().toString());
        // After the failure the button is usable again and the list is rebuilt: auto is gone,
        // external has moved, and unspecified and the launcher's own package remain.
        assertEquals(Arrays.asList("com.example.unspecified", "com.welroren.melelauncher2"), sorted(listed(activity)));
    }

    @Test
    public void uninstallListsNonSystemAppsAndRemovesTheTickedOnes() {
        installMoveCandidates();
        AppsManage activity = startAppsManage(2);
        List<String> names = listed(activity);
        // Only non-system apps are listed, whatever their location.
        assertFalse(names.contains("com.example.system"));
        assertTrue(names.contains("com.example.internal") && names.contains("com.example.moved"));

        TestHost.click(activity.appPage, names.indexOf("com.example.internal"));
        TestHost.click(activity.appPage, names.indexOf("com.example.moved"));
        // The first two ticks are dropped by Cancel, so moved must stay installed.
        activity.mb_cancel.performClick();
        TestHost.idle();
        TestHost.click(activity.appPage, names.indexOf("com.example.internal"));
        TestHost.click(activity.appPage, names.indexOf("com.example.auto"));
        activity.mb_ok.performClick();
        // During the uninstall the button reads uninstalling and is disabled.
        assertEquals(activity.getString(R.string.uninstalling), activity.mb_ok.getText().toString());
        assertFalse(activity.mb_ok.isEnabled());
        // the uninstall of a package that is already gone fails
        shadowOf(app.getPackageManager()).removePackage("com.example.auto");
        shadowOf(app.getPackageManager()).doPendingUninstallCallbacks();
        TestHost.idle();
        // Once the callbacks have run the button is enabled with its uninstall text, internal has
        // left the list and moved, never ticked after Cancel, is still there.
        assertEquals(activity.getString(R.string.uninstall_text), activity.mb_ok.getText().toString());
        assertTrue(activity.mb_ok.isEnabled());
        assertFalse(listed(activity).contains("com.example.internal"));
        assertTrue(listed(activity).contains("com.example.moved"));
    }

    /**
     * Sorts in place by natural string order and returns the same list.
     */
    private static List<String> sorted(List<String> names) {
        names.sort(null);
        return names;
    }

    /**
     * Memory is set in megabytes: 1048576 bytes each.
     */
    private void setAvailableMb(long mb) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = mb * 1048576;
        shadowOf(am).setMemoryInfo(info);
    }

    /**
     * The usage text must be mem_usage formatted with used and total, exactly one of the three
     * bars visible, and its progress the used share in whole percent.
     */
    private void assertBar(MemManage activity, int visibleBar, long used, long total) {
        assertEquals(String.format(activity.getString(R.string.mem_usage), used, total),
                ((TextView) activity.findViewById(R.id.mem_usage)).getText().toString());
        for (int bar : new int[] {R.id.seekbar_green, R.id.seekbar_yellow, R.id.seekbar_red}) {
            ProgressBar view = activity.findViewById(bar);
            assertEquals(bar == visibleBar ? View.VISIBLE : View.GONE, view.getVisibility());
        }
        assertEquals((int) (used * 100f / total), ((ProgressBar) activity.findViewById(visibleBar)).getProgress());
    }

    @Test
    public void memManageShowsUsageRefreshesAndReportsWhatACleanReleased() throws Exception {
        // the nominal total comes from the machine's /proc/meminfo
        MemManage probe = Robolectric.buildActivity(MemManage.class).get();
        // total is read once so every expected value below follows from it.
        long total = probe.getTotalMemory(app);
        // With 90 percent available, used is a tenth: for total 2000 that is 200, progress 10,
        // green bar.
        setAvailableMb(total * 9 / 10);
        // A stored processnum of 4 shows the limit as switched on.
        app.getSharedPreferences("processlimite", Context.MODE_PRIVATE).edit().putInt("processnum", 4).commit();
        ActivityController<MemManage> controller = Robolectric.buildActivity(MemManage.class).setup();
        MemManage activity = controller.get();
        assertBar(activity, R.id.seekbar_green, total - total * 9 / 10, total);
        assertTrue(((RadioButton) activity.findViewById(R.id.limit_open)).isChecked());

        // 30 percent available means 70 percent used, the yellow bar.
        setAvailableMb(total * 3 / 10);
        // This refresh happens without a direct call, so the test waits in real time for the
        // periodic update and then idles the looper to apply it.
        Thread.sleep(1500);
        TestHost.idle();
        assertBar(activity, R.id.seekbar_yellow, total - total * 3 / 10, total);
        // 10 percent available means 90 percent used, the red bar, applied here by calling
        // updateMemUsage directly.
        setAvailableMb(total / 10);
        activity.updateMemUsage();
        assertBar(activity, R.id.seekbar_red, total - total / 10, total);

        // Of the two processes only com.example.a may be stopped by the clean; com.android.music
        // is kept.
        shadowOf(am).setProcesses(Arrays.asList(process("com.example.a", 400), process("com.android.music", 400)));
        activity.findViewById(R.id.mem_clean).performClick();
        // Available memory grows by 100 MB after the clean, and 600 ms of looper time lets the
        // screen report it as the released_mem toast of 100.
        setAvailableMb(total / 10 + 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(shadowOf(am).isPackageForceStopped("com.example.a"));
        assertFalse(shadowOf(am).isPackageForceStopped("com.android.music"));
        assertEquals(String.format(activity.getString(R.string.released_mem), 100L), ShadowToast.getTextOfLatestToast());

        controller.pause().stop().destroy();
        // A java.util.Timer that was cancelled throws IllegalStateException on schedule, which is
        // how the test sees the destroy stopped the refresh.
        Timer timer = ReflectionHelpers.getField(activity, "mRefreshTimer");
        assertThrows("the refresh timer is cancelled", IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            public void run() {
            }
        }, 0));
    }
}
