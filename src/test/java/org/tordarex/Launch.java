/*
 * Starts the package's launcher activity as the device would, prints every visible text on its
 * screen and saves a screenshot to target/main-screen.png. launch() is also the entry that the
 * other test classes use to open the main screen.
 */
package org.tordarex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the launcher activity as the Android host would, prints the main screen's
 * texts and saves a screenshot to target/main-screen.png. Run with: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    /** The host's part of binding: hands bindService the service's binder, as the system does. */
    static void makeAzanServiceBindable() {
        // Robolectric does not bind services by itself. Registering the binder from AzanService's
        // onBind lets the activity's bindService call connect to a real service instance.
        Application app = RuntimeEnvironment.getApplication();
        AzanService service = Robolectric.setupService(AzanService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AzanService.class), service.onBind(null));
    }

    /** Starts the package's launcher activity from its launcher intent. */
    static ActivityController<? extends Activity> launch() throws Exception {
        makeAzanServiceBindable();
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest's launcher activity. Its class is then loaded
        // by name, so the test follows any change to which activity launches.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent).setup();
        // Runs the work posted during setup, such as the service connection, so the returned
        // screen has finished loading.
        shadowOf(app.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void start() throws Exception {
        // The decor view is the whole window, title and content included.
        View screen = launch().get().getWindow().getDecorView();
        print(screen);
        // NATIVE graphics mode on the class is what makes draw produce real pixels in the bitmap.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The path is relative to the working directory, which must already hold a target folder.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
    }

    /**
     * A depth-first walk. Every TextView subclass, buttons and edit fields included, prints its
     * text if it is itself visible. A ViewGroup is walked even when hidden, so a visible child
     * inside a hidden group still prints.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
