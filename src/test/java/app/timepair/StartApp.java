/*
 * Renders the screen and two freshly placed widgets to 480 by 640 PNG files under target, and
 * prints the text each shows with clocks included, so they can be checked by eye.
 */
package app.timepair;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, left out of the tests: with stubs/server.js, opens MainActivity in Robolectric,
 * places both widgets, and saves and prints what each shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        StubServer.start();
        // visible() attaches the window, so the decor view has laid-out content to draw.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        AppWidgetManager manager = AppWidgetManager.getInstance(activity);
        show(activity.getWindow().getDecorView(), "screen");
        show(shadowOf(manager).getViewFor(shadowOf(manager).createWidget(ClockWidget.class, R.layout.clock_widget)), "stacked");
        show(shadowOf(manager).getViewFor(shadowOf(manager).createWidget(ClockWidget.Square.class, R.layout.clock_widget)), "square");
    }

    private static void show(View view, String name) throws Exception {
        // Measuring and laying out at a fixed size must come before draw, since these views are
        // not attached to a sized window.
        view.measure(View.MeasureSpec.EXACTLY | 480, View.MeasureSpec.EXACTLY | 640);
        view.layout(0, 0, 480, 640);
        Bitmap bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/" + name + ".png"));
        // Passing true includes the TextClock texts, which the tests leave out.
        System.out.println("target/" + name + ".png: " + WidgetTest.shown(view, true));
    }
}
