/*
 * Tests what ClockWidget and its Square variant show for different contact lists and display
 * preferences, reading the views Robolectric builds for placed widgets. place fixes the clock,
 * creates a widget and, for a nonzero height, passes it as the maximum height through the options
 * callback. shown flattens a view tree into its texts and is reused by the other test classes.
 */
package app.timepair;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences display = context.getSharedPreferences("display", 0);

    private View place(Class<? extends ClockWidget> provider, int height) {
        // Fixed so that the clock and date texts are the same on every run.
        SystemClock.setCurrentTimeMillis(1767609000000L); // 2026-01-05 10:30 UTC
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int id = shadowOf(manager).createWidget(provider, R.layout.clock_widget);
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height);
        // A zero height skips the options call, leaving the widget's default layout.
        if (height > 0) new ClockWidget.Square().onAppWidgetOptionsChanged(context, manager, id, options);
        return shadowOf(manager).getViewFor(id);
    }

    static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /** The texts on all stacked cards, or on the visible rows: names, and clocks if asked. */
    static String shown(View view, boolean clocks) {
        // A TextView adds its text plus a space, and a TextClock only when clocks is true; that
        // space is why expected strings end in one.
        String shown = view instanceof TextView && (clocks || !(view instanceof TextClock)) ? ((TextView) view).getText() + " " : "";
        for (int index = 0; view instanceof ViewGroup && index < ((ViewGroup) view).getChildCount(); index++) {
            View child = ((ViewGroup) view).getChildAt(index);
            // Children of a ViewFlipper count even when hidden, so every stacked card is read, not
            // only the one on screen.
            if (child.getVisibility() == View.VISIBLE || view instanceof ViewFlipper) shown += shown(child, clocks);
        }
        return shown;
    }

    @Test
    public void stackedWidgetShowsAcceptedContactsOrDemoProfilesOrTheEmptyMessage() {
        assertEquals("No paired contacts yet ", shown(place(ClockWidget.class, 0), false));
        context.getSharedPreferences("contacts", 0).edit().putString("list",
                "[{nickname: Ann, accepted: 1, zone: UTC}, {accepted: 0, zone: UTC}, {accepted: 1}]").commit();
        View widget = place(ClockWidget.class, 0);
        assertEquals("Ann ", shown(widget, false));
        // Clicking the widget must start MainActivity.
        widget.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        display.edit().putBoolean("demoMode", true).commit();
        widget = place(ClockWidget.class, 0);
        assertEquals("Maria Jake Emma Haruto ", shown(widget, false));
        String[] clock = text(widget, R.id.clock0).split("\n");
        // The clock text is split on line breaks; its first and third lines are the time and the
        // zone.
        assertEquals("20:30 UTC+1000", clock[0] + " " + clock[2]);
        display.edit().putInt("compactMode", 3).commit();
        assertEquals("Emma ", shown(place(ClockWidget.class, 0), false));
    }

    @Test
    public void squareRowsFollowCountMaskAndHeight() {
        display.edit().putBoolean("demoMode", true).putInt("count", 3).commit();
        assertEquals("Maria Jake Emma ", shown(place(ClockWidget.Square.class, 0), false));
        // The rows now follow the wideProfiles mask rather than the first count profiles.
        display.edit().putInt("wideProfiles", 0b10110).commit();
        View widget = place(ClockWidget.Square.class, 0);
        assertEquals("Jake Emma Kai 01:30", shown(widget, false) + text(widget, R.id.clock0));
        // A 60 height leaves room for fewer rows, and the rows are then centred.
        widget = place(ClockWidget.Square.class, 60);
        assertEquals("Jake Emma ", shown(widget, false));
        assertEquals(Gravity.CENTER, ((FrameLayout.LayoutParams) ((View) widget.findViewById(R.id.row0).getParent()).getLayoutParams()).gravity);
    }

    @Test
    public void lookFollowsBackgroundClockAndLanguage() {
        display.edit().putBoolean("demoMode", true).putBoolean("dayTheme", true).putBoolean("twelve", true).putBoolean("hideZone", true).commit();
        View widget = place(ClockWidget.Square.class, 0);
        assertEquals(Color.rgb(58, 43, 29), ((TextView) widget.findViewById(R.id.name0)).getCurrentTextColor());
        // A trailing run of three capitals is stripped from the date before comparing.
        assertEquals("8:30 PM 5.", text(widget, R.id.clock0) + " " + text(widget, R.id.date0).replaceAll("[A-Z]{3}$", ""));
        // english false switches the widget to Russian names and day.month dates.
        display.edit().putInt("background", 2).putBoolean("english", false).putBoolean("hideZone", false).putBoolean("twelve", false).commit();
        widget = place(ClockWidget.Square.class, 0);
        assertEquals(Color.rgb(212, 228, 247), ((TextView) widget.findViewById(R.id.name0)).getCurrentTextColor());
        assertEquals("Мария 05.01   UTC+1000", text(widget, R.id.name0) + " " + text(widget, R.id.date0));
    }
}
