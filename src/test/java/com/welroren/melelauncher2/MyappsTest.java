/*
 * Checks the category screen Myapps opened with each appclass extra: its header image and name,
 * its stored shortcuts with the add button last, adding and removing this category's shortcuts
 * from the bottom menu until the grid is full, and how removed or never-installed apps leave both
 * the screen and the my_apps tables. Each category keeps its own table named after the extra.
 */
package com.welroren.melelauncher2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class MyappsTest {
    private static final String[] CLASSES = {"music_apps", "tv_apps", "film_apps", "game_apps", "education_apps"};
    private Application app;

    @Before
    public void setUp() {
        TestHost.reset();
        app = RuntimeEnvironment.getApplication();
        // the home screen, which opens these screens, has copied the bundled my_apps database
        Robolectric.buildActivity(LauncherActivity.class).setup();
    }

    /**
     * Builds the screen with the category in the appclass extra and idles before it is used.
     */
    private Myapps start(String appclass) {
        Intent intent = new Intent(app, Myapps.class).putExtra("appclass", appclass);
        Myapps activity = Robolectric.buildActivity(Myapps.class, intent).setup().get();
        TestHost.idle();
        return activity;
    }

    /**
     * Finds a package's position in a grid of ResolveInfo items, failing the test with the package
     * name if it is absent.
     */
    private int positionOf(GridView grid, String packageName) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((ResolveInfo) grid.getAdapter().getItem(i)).activityInfo.packageName.equals(packageName)) {
                return i;
            }
        }
        throw new AssertionError(packageName);
    }

    @Test
    public void eachClassShowsItsHeaderAndStoredShortcutsThenTheAddButton() {
        int[] images = {R.drawable.ic_music, R.drawable.ic_tv, R.drawable.ic_film, R.drawable.ic_games, R.drawable.ic_education};
        int[] names = {R.string.music_apps, R.string.tv_apps, R.string.film_apps, R.string.game_apps, R.string.education_apps};
        for (int i = 0; i < CLASSES.length; i++) {
            // Each category gets its own app, stored only in that category's table.
            ComponentName own = TestHost.installApp("com.example." + CLASSES[i], CLASSES[i]);
            TestHost.store("my_apps", CLASSES[i], own.getPackageName());
            Myapps activity = start(CLASSES[i]);
            assertEquals(images[i], shadowOf(((ImageView) activity.findViewById(R.id.apps_classimg)).getDrawable()).getCreatedFromResId());
            assertEquals(activity.getString(names[i]), ((TextView) activity.findViewById(R.id.apps_classname)).getText().toString());
            GridView grid = activity.findViewById(R.id.grid_apps);
            // One stored shortcut and the add button make 2 cells.
            assertEquals(2, grid.getAdapter().getCount());
            assertEquals(CLASSES[i], ((appsManager.appsInfo) grid.getAdapter().getItem(0)).name);
            assertTrue(((appsManager.appsInfo) grid.getAdapter().getItem(1)).isaddbutton);
            TestHost.click(grid, 0);
            assertEquals(own, shadowOf(app).getNextStartedActivity().getComponent());
        }
    }

    @Test
    public void bottomMenuAddsAndRemovesShortcutsOfThisClassUpToNineteen() {
        for (int i = 0; i < 20; i++) {
            TestHost.installApp("com.example.app" + i, "App" + i);
        }
        Myapps activity = start("tv_apps");
        GridView grid = activity.findViewById(R.id.grid_apps);

        TestHost.assertMenuOpens(activity, grid, 0, () -> activity.mPopupWindow);
        GridView menu = TestHost.menuGrid(activity.mPopupWindow);

        // Adding app0 here writes a row in tv_apps only, not in another category's table, and puts
        // it first in the grid.
        TestHost.click(menu, positionOf(menu, "com.example.app0"));
        assertEquals(1, TestHost.stored("my_apps", "tv_apps", "com.example.app0"));
        assertEquals(0, TestHost.stored("my_apps", "music_apps", "com.example.app0"));
        assertEquals("App0", ((appsManager.appsInfo) grid.getAdapter().getItem(0)).name);
        // A second click on the same app removes it again, leaving only the add button.
        TestHost.click(menu, positionOf(menu, "com.example.app0"));
        assertEquals(0, TestHost.stored("my_apps", "tv_apps", "com.example.app0"));
        assertEquals(1, grid.getAdapter().getCount());

        // Clicking app0 to app17 stores 18 apps, and the grid then has 18 cells, with no add
        // button once full.
        for (int i = 0; i < 18; i++) {
            TestHost.click(menu, positionOf(menu, "com.example.app" + i));
        }
        assertEquals(18, grid.getAdapter().getCount());
        // Handing cell 0 in as the reused view for position 1 checks that the title follows the
        // new position.
        View recycled = grid.getAdapter().getView(1, grid.getChildAt(0), grid);
        assertEquals("a recycled cell shows its new position's app", ((appsManager.appsInfo) grid.getAdapter().getItem(1)).name,
                ((TextView) recycled.findViewById(R.id.app_title)).getText().toString());
        ShadowToast.reset();
        // A nineteenth app is refused with the noroom toast and not written to the table.
        TestHost.click(menu, positionOf(menu, "com.example.app18"));
        assertEquals(activity.getString(R.string.noroom), ShadowToast.getTextOfLatestToast());
        assertEquals(0, TestHost.stored("my_apps", "tv_apps", "com.example.app18"));
    }

    @Test
    public void removedAndMissingAppsLeaveTheScreenAndTheTables() throws Exception {
        TestHost.installApp("com.example.music", "Music");
        for (String table : CLASSES) {
            // Every category table holds Music and a package never installed.
            TestHost.store("my_apps", table, "com.example.music", "com.example.gone");
        }
        Myapps activity = start("music_apps");
        GridView grid = activity.findViewById(R.id.grid_apps);
        // Music and the add button: 2 cells.
        assertEquals("the gone app is skipped", 2, grid.getAdapter().getCount());
        assertEquals("and kept on the first build", 1, TestHost.stored("my_apps", "tv_apps", "com.example.gone"));

        // Removing Music clears it from the grid, leaving the add button, and from every category
        // table.
        TestHost.sendPackageRemoved("com.example.music");
        assertEquals(1, grid.getAdapter().getCount());
        for (String table : CLASSES) {
            assertEquals(0, TestHost.stored("my_apps", table, "com.example.music"));
        }

        // Building another category's screen removes the never-installed package from all tables.
        start("film_apps");
        for (String table : CLASSES) {
            assertEquals("dropped from the second build on", 0, TestHost.stored("my_apps", table, "com.example.gone"));
        }
    }
}
