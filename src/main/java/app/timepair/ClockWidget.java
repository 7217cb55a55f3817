/*
 * Renders home-screen clock widgets that show the time, date and an optional zone label for up to
 * five people. The people come from accepted contacts in the cached contact list or, in demo mode,
 * from built-in names and zones. Both provider callbacks lead into one static render pass: it
 * reads the "display" preferences, picks which entries to show and which layout to use, and hands
 * a RemoteViews to the manager. The base provider stacks one card per entry in a flipper, while
 * the nested Square variant fills up to five fixed rows. Other code calls refresh after contact
 * data changes.
 */
package app.timepair;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClockWidget extends AppWidgetProvider {
    /**
     * Demo zones, kept in parallel with the demo names array and with the profile bits: bit i
     * selects ZONES[i].
     */
    static final String[] ZONES = {
            "Pacific/Guam", "America/Anchorage", "Europe/London", "Asia/Tokyo", "Pacific/Honolulu"
    };
    private static final int[] BACKGROUNDS = {
            R.drawable.panel, R.drawable.panel_day, R.drawable.panel_graphite,
            R.drawable.panel_indigo, R.drawable.panel_teal, R.drawable.panel_mist
    };
    /**
     * ROWS, NAMES, CLOCKS and DATES are parallel arrays. Slot i of the row layout uses element i
     * of each, and a stacked card always uses slot 0.
     */
    private static final int[] ROWS = {
            R.id.row0, R.id.row1, R.id.row2, R.id.row3, R.id.row4
    };
    private static final int[] NAMES = {
            R.id.name0, R.id.name1, R.id.name2, R.id.name3, R.id.name4
    };
    private static final int[] CLOCKS = {
            R.id.clock0, R.id.clock1, R.id.clock2, R.id.clock3, R.id.clock4
    };
    private static final int[] DATES = {
            R.id.date0, R.id.date1, R.id.date2, R.id.date3, R.id.date4
    };

    /**
     * An explicit "background" int wins. Otherwise the older boolean maps true to 1 and false to
     * 0, so a user of the earlier day theme keeps a matching panel. The result indexes
     * BACKGROUNDS.
     */
    static int backgroundChoice(SharedPreferences preferences) {
        boolean legacyDayTheme = preferences.getBoolean("dayTheme", false);
        return preferences.getInt("background", legacyDayTheme ? 1 : 0);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int widgetId : ids) {
            render(context, manager, widgetId, capacity(), manager.getAppWidgetOptions(widgetId));
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int widgetId, Bundle options) {
        render(context, manager, widgetId, capacity(), options);
    }

    /**
     * Picks the render mode: 1 means stacked cards and any other value means the row layout.
     * Square overrides it with 5.
     */
    int capacity() {
        return 1;
    }

    /**
     * Re-renders every placed instance of both providers. New provider objects work here because
     * render is static and reads only capacity from the instance.
     */
    static void refresh(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        new ClockWidget().onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, ClockWidget.class)));
        new Square().onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, Square.class)));
    }

    private static void render(Context context, AppWidgetManager manager, int widgetId, int capacity, Bundle options) {
        SharedPreferences preferences = context.getSharedPreferences("display", Context.MODE_PRIVATE);
        Context localized = Language.localized(context);
        String[] defaultNames = localized.getResources().getStringArray(R.array.demo_names);
        // profiles is a bitmask of which demo entries to show. The stacked default 15 selects
        // entries 0 to 3. The wide default uses "count", so count 2 gives (1<<2)-1 = 3, which
        // selects entries 0 and 1.
        boolean stacked = capacity == 1;
        int profiles = preferences.getInt(stacked ? "rotationProfiles" : "wideProfiles",
                stacked ? 15 : ((1 << preferences.getInt("count", 2)) - 1));
        if (stacked && preferences.getInt("compactMode", 0) > 0) {
            // A positive compactMode narrows the stacked widget to a single entry: compactMode 3
            // gives 1<<2, so only entry 2 shows.
            profiles = 1 << (preferences.getInt("compactMode", 0) - 1);
        }
        int requested = Integer.bitCount(profiles);
        ArrayList<JSONObject> accepted = new ArrayList<>();
        JSONArray cached = Contacts.cached(context);
        boolean demo = preferences.getBoolean("demoMode", false);
        if (!demo) {
            // Collects at most five accepted contacts that have a zone and skips malformed
            // entries. In demo mode the list stays empty, so the demo data is used.
            for (int index = 0; index < cached.length() && accepted.size() < ROWS.length; index++) {
                JSONObject contact = cached.optJSONObject(index);
                if (contact == null || contact.optInt("accepted") != 1 || contact.isNull("zone")) continue;
                accepted.add(contact);
            }
        }
        if (!accepted.isEmpty()) {
            // Real contacts replace the preference mask, in list order: three contacts give 0b111
            // and three rows.
            profiles = (1 << accepted.size()) - 1;
            requested = accepted.size();
        }
        int availableHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        // Show only as many rows as the widget height can hold
        if (!stacked && availableHeight > 0) {
            // A max height of 80 gives (80-5)/25 = 3 rows. A height of 20 gives 0, which is raised
            // to 1 so at least one row shows. A height of 0 leaves requested unchanged.
            requested = Math.min(requested, Math.max(1, (availableHeight - 5) / 25));
        }
        boolean monthName = preferences.getBoolean("longDate", false);
        boolean twelveHour = preferences.getBoolean("twelve", false);
        String clockFormat = twelveHour ? "h:mm a" : "HH:mm";
        boolean english = Language.english(context);
        boolean showZonePrefix = !preferences.getBoolean("hideZone", false);
        int layout = R.layout.clock_widget_wide;
        if (stacked) {
            layout = R.layout.clock_widget;
        } else if (availableHeight > 0 && availableHeight < 110) {
            layout = R.layout.clock_widget_centered;
        }
        RemoteViews views = new RemoteViews(context.getPackageName(), layout);
        int background = backgroundChoice(preferences);
        // Backgrounds 1 and 5 are the light panels and get dark text. All other panels get light
        // text.
        boolean light = background == 1 || background == 5;
        views.setImageViewResource(R.id.panel_background, BACKGROUNDS[background]);
        int labelColor = Color.rgb(light ? 58 : 212, light ? 43 : 228, light ? 29 : 247);
        int clockColor = light ? Color.rgb(28, 23, 17) : Color.WHITE;
        // Stacked cards are rebuilt each time, so the flipper is cleared before new cards are
        // added. The row layout instead hides the rows beyond requested.
        if (stacked) views.removeAllViews(R.id.profile_flipper);
        else for (int index = 0; index < ROWS.length; index++) views.setViewVisibility(ROWS[index], index < requested ? View.VISIBLE : View.GONE);
        int row = 0;
        // When there are no accepted contacts outside demo mode, one placeholder message replaces
        // the clocks. Setting requested to zero skips the entry loop.
        if (!demo && accepted.isEmpty()) {
            String text = localized.getString(R.string.empty);
            RemoteViews emptyView = stacked ? new RemoteViews(context.getPackageName(), R.layout.clock_widget_card) : views;
            emptyView.setTextViewText(NAMES[0], text);
            emptyView.setTextColor(NAMES[0], labelColor);
            emptyView.setViewVisibility(CLOCKS[0], View.GONE);
            if (stacked) views.addView(R.id.profile_flipper, emptyView);
            else {
                for (int index = 0; index < ROWS.length; index++) views.setViewVisibility(ROWS[index], index == 0 ? View.VISIBLE : View.GONE);
                views.setViewVisibility(DATES[0], View.GONE);
            }
            requested = 0;
        }
        // Walks the profile bits in index order and skips unset bits, while row counts the entries
        // placed. A mask of 0b101 puts entry 0 in row 0 and entry 2 in row 1. In row mode, index
        // picks the data and row picks the slot.
        for (int index = 0; index < defaultNames.length && row < requested; index++) {
            if ((profiles & (1 << index)) == 0) continue;
            RemoteViews target = stacked
                    ? new RemoteViews(context.getPackageName(), R.layout.clock_widget_card)
                    : views;
            int layoutIndex = stacked ? 0 : row;
            target.setTextViewText(NAMES[layoutIndex],
                    accepted.isEmpty() ? defaultNames[index] : accepted.get(index).optString("nickname"));
            target.setViewVisibility(CLOCKS[layoutIndex], View.VISIBLE);
            target.setTextColor(NAMES[layoutIndex], labelColor);
            target.setTextColor(CLOCKS[layoutIndex], clockColor);
            String zone = accepted.isEmpty() ? ZONES[index] : accepted.get(index).optString("zone");
            String date = datePattern(zone, english, monthName);
            String gmtPrefix = showZonePrefix ? "   'UTC'z" : "";
            // A stacked card packs time, date and the optional zone label into one clock on up to
            // three lines. A row keeps only the time in its clock and moves the date and label to
            // the matching DATES clock.
            String format = stacked ? (clockFormat + "\n" + date + (showZonePrefix ? "\n'UTC'z" : "")) : clockFormat;
            setClock(target, CLOCKS[layoutIndex], zone, format);
            if (stacked) {
                views.addView(R.id.profile_flipper, target);
            } else {
                views.setViewVisibility(DATES[row], View.VISIBLE);
                views.setTextColor(DATES[row], labelColor);
                setClock(views, DATES[row], zone, date + gmtPrefix);
            }
            row++;
        }
        Intent launch = new Intent(context, MainActivity.class);
        views.setOnClickPendingIntent(R.id.panel, PendingIntent.getActivity(
                context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        manager.updateAppWidget(widgetId, views);
    }

    /**
     * Sets the same pattern for both 12- and 24-hour modes, so the "twelve" preference decides the
     * clock style, not the device setting.
     */
    private static void setClock(RemoteViews views, int id, String zone, String format) {
        views.setString(id, "setTimeZone", zone);
        views.setCharSequence(id, "setFormat12Hour", format);
        views.setCharSequence(id, "setFormat24Hour", format);
    }

    /**
     * A non-English date without month names is day and month in digits. Otherwise the month
     * abbreviation for today in the given zone is looked up in English or Russian, uppercased for
     * English, and baked in as a quoted literal with apostrophes doubled. That month text changes
     * only when the widget renders again, although the day keeps ticking.
     */
    private static String datePattern(String zone, boolean english, boolean monthName) {
        if (!english && !monthName) return "dd.MM";
        Locale locale = english ? Locale.ENGLISH : Locale.forLanguageTag("ru");
        String month = DateTimeFormatter.ofPattern("MMM", locale).format(LocalDate.now(ZoneId.of(zone)));
        if (english) month = month.toUpperCase(locale);
        return "d.'" + month.replace("'", "''") + "'";
    }

    /**
     * Five-row variant that renders through the row layout path.
     */
    public static class Square extends ClockWidget {
        @Override
        int capacity() {
            return 5;
        }
    }
}
