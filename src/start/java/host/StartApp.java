// Starts one activity of the app under Robolectric, as the host would, then writes a screenshot
// of it to target/<activity>.png and prints the texts it shows. Not part of the default test run:
//   mvn -q test -Dtest=StartApp [-Dactivity=Myapps -Dappclass=music_apps]
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The qualifiers give a landscape 1280 by 720 dp screen at mdpi, where one dp is one pixel, and
 * native graphics mode makes drawing into a Bitmap produce real pixels for the screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host.install();
        // The activity is picked by simple class name inside the app package; without the property
        // the home screen is started.
        String name = System.getProperty("activity", "LauncherActivity");
        Class<? extends Activity> type =
                Class.forName("com.welroren.melelauncher2." + name).asSubclass(Activity.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        // The appclass extra is passed only when given, as Myapps screens read their category from
        // it.
        if (System.getProperty("appclass") != null) {
            intent.putExtra("appclass", System.getProperty("appclass"));
        }
        // setup() takes the activity through create, start, resume and visible; idling the main
        // looper then runs work it posted, so the drawing shows the settled screen.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap throws
        // IllegalArgumentException if either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream fails with FileNotFoundException if the target directory is absent.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(name + " shows:");
        printTexts(root);
    }

    /**
     * Walks the view tree depth first and prints only shown TextViews with non-empty text; buttons
     * count too, since they are TextViews.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
