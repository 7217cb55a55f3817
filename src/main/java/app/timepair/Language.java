/*
 * Reads the "english" flag from the display preferences, true unless the device's first locale is
 * Russian. localized wraps a context so that its resources load in English or Russian to match.
 */
package app.timepair;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * The app's language: "english" in the display preferences, by default unless the device's is Russian.
 */
final class Language {
    static boolean english(Context context) {
        Locale device = context.getResources().getConfiguration().getLocales().get(0);
        // The default applies only while the key is unset, so a device language change still
        // counts until the toggle is saved changed.
        return context.getSharedPreferences("display", Context.MODE_PRIVATE)
                .getBoolean("english", !"ru".equals(device.getLanguage()));
    }

    static Context localized(Context context) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(english(context) ? Locale.ENGLISH : Locale.forLanguageTag("ru"));
        return context.createConfigurationContext(configuration);
    }
}
