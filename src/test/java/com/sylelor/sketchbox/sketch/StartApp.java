/*
 * Launches ProjectsActivity under Robolectric with native graphics and a fixed 360×640 dp xhdpi
 * screen. It lets the main looper settle, draws the window's decor view into a bitmap of the same
 * size, and writes that bitmap as PNG to the file named by the screenshot property.
 */
package com.sylelor.sketchbox.sketch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Starts the app the way the launcher does and writes a picture of its first screen to the PNG
 * file named by -Dscreenshot. Not a test: `mvn test -Dtest=StartApp -Dscreenshot=projects.png`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        ProjectsActivity activity = Robolectric.setupActivity(ProjectsActivity.class);
        // Queued main-looper work runs first, so the first screen is complete before it is drawn.
        shadowOf(getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // Without -Dscreenshot the file is projects.png in the working directory; for PNG the
        // quality of 100 makes no difference, since the format is lossless.
        try (FileOutputStream out = new FileOutputStream(System.getProperty("screenshot", "projects.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
