/*
 * Robolectric test of the all-apps screen: it installs three apps, one a package the screen hides,
 * builds AllAppList, and checks the grid size and app counter, the counter after a selection, the
 * intent a clicked app starts and that Back finishes the screen. TestHost sets up the apps and
 * drives the looper.
 */
package com.welroren.melelauncher2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class AllAppListTest {
    private Application app;

    @Before
    public void setUp() {
        // Runs before each test so every test starts from TestHost.reset() with the current
        // application.
        TestHost.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void listsLaunchableAppsCountsSelectionLaunchesAndCloses() {
        ComponentName music = TestHost.installApp("com.example.music", "Music");
        TestHost.installApp("com.example.video", "Video");
        TestHost.installApp("com.yunos.dlnaserver", "Dlna");
        // Only create() is run first, so the count below is already set before the screen is
        // started.
        ActivityController<AllAppList> controller = Robolectric.buildActivity(AllAppList.class).create();
        AllAppList activity = controller.get();
        GridView grid = (GridView) ((ViewGroup) activity.findViewById(R.id.ScrollLayoutTest)).getChildAt(0);
        TextView counter = activity.findViewById(R.id.allapp_num);

        // this launcher, Music and Video; the hidden package is left out
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("3", counter.getText().toString());
        controller.start().resume().visible();
        TestHost.idle();
        // Selecting position 1 turns the counter into "2/3": the position plus one, over the three
        // listed apps.
        grid.getOnItemSelectedListener().onItemSelected(grid, grid.getChildAt(1), 1, 1);
        assertEquals("2/3", counter.getText().toString());

        // The adapter order is not fixed by the test, so Music's position is looked up by package
        // name.
        int position = 0;
        while (!((ResolveInfo) grid.getAdapter().getItem(position)).activityInfo.packageName.equals("com.example.music")) {
            position++;
        }
        grid.performItemClick(grid.getChildAt(position), position, position);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(music, started.getComponent());
        // The app is started as a new task, so the launch intent must carry
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);


        // Back must be consumed (true) and close the screen.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
    }
}
