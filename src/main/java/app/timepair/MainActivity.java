/*
 * Runs the app's single screen. On create it makes sure a random installation id exists, fills the
 * profile fields and settings views, and schedules the contact sync. Save stores the trimmed
 * nickname and only the settings changed since they were shown, schedules another sync when the
 * nickname changed, refreshes the widgets, and recreates the screen if the language flipped.
 * Connect runs a pairing request on the network executor and posts a status string back to the UI
 * thread.
 */
package app.timepair;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;

/**
 * The app's one screen: profile, pairing, and the display settings, each a view tagged with its key.
 */
public class MainActivity extends Activity {
    /**
     * Last value each tagged settings view held, by tag key; save compares against it so untouched
     * settings stay absent from the preferences.
     */
    private final Map<String, Object> shown = new HashMap<>();
    private SharedPreferences profile;
    private SharedPreferences display;

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base before attaching so every resource lookup uses the chosen language;
        // recreate() after a language change runs this again.
        super.attachBaseContext(Language.localized(base));
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);
        profile = getSharedPreferences("profile", MODE_PRIVATE);
        display = getSharedPreferences("display", MODE_PRIVATE);
        // commit is synchronous, so the id is stored before it is read just below and before the
        // sync job is scheduled.
        if (!profile.contains("installationId"))
            profile.edit().putString("installationId", UUID.randomUUID().toString()).commit();
        ((TextView) findViewById(R.id.installation_id)).setText(profile.getString("installationId", ""));
        ((TextView) findViewById(R.id.nickname)).setText(profile.getString("nickname", ""));
        settings(null);
        ContactSyncJob.schedule(this, false);
    }

    /**
     * Shows the settings, or stores those changed since shown: unset, wideProfiles follows count.
     */
    private void settings(SharedPreferences.Editor editor) {
        ViewGroup group = findViewById(R.id.settings);
        for (int index = 0; index < group.getChildCount(); index++) {
            View view = group.getChildAt(index);
            String key = (String) view.getTag();
            if (key == null) continue;
            boolean toggle = view instanceof CompoundButton;
            // With no editor the views are filled from the preferences; a seek bar keeps its
            // layout progress as the default when its key is unset.
            if (editor == null && toggle) ((CompoundButton) view).setChecked(
                    key.equals("english") ? Language.english(this) : display.getBoolean(key, false));
            else if (editor == null) ((SeekBar) view).setProgress(key.equals("background")
                    ? ClockWidget.backgroundChoice(display) : display.getInt(key, ((SeekBar) view).getProgress()));
            Object value = toggle ? ((CompoundButton) view).isChecked() : ((SeekBar) view).getProgress();
            // Only values that differ from the last shown are written; moving count to 4 writes
            // count but leaves wideProfiles absent.
            if (editor != null && !value.equals(shown.get(key))) {
                if (toggle) editor.putBoolean(key, (Boolean) value);
                else editor.putInt(key, (Integer) value);
            }
            shown.put(key, value);
        }
    }

    public void save(View button) {
        String nickname = ((TextView) findViewById(R.id.nickname)).getText().toString().trim();
        boolean renamed = !nickname.equals(profile.getString("nickname", ""));
        // Read before committing so that a changed english toggle can be detected afterwards.
        boolean english = Language.english(this);
        profile.edit().putString("nickname", nickname).commit();
        SharedPreferences.Editor editor = display.edit();
        settings(editor);
        editor.commit();
        if (renamed) ContactSyncJob.schedule(this, true);
        ClockWidget.refresh(this);
        if (english != Language.english(this)) recreate();
    }

    public void connect(View button) {
        String peer = ((TextView) findViewById(R.id.peer)).getText().toString();
        TextView status = findViewById(R.id.status);
        Contacts.NETWORK.execute(() -> {
            int message;
            try {
                Contacts.sync(this, "connect", peer);
                message = R.string.requested;
                JSONArray list = Contacts.cached(this);
                // The status becomes paired only if an entry's id matches the trimmed peer,
                // ignoring case, and that entry has accepted equal to 1.
                for (int index = 0; index < list.length(); index++)
                    if (peer.trim().equalsIgnoreCase(list.getJSONObject(index).optString("id"))
                            && list.getJSONObject(index).optInt("accepted") == 1) message = R.string.paired;
            } catch (IllegalArgumentException error) {
                message = R.string.bad_id;
            } catch (Exception error) {
                message = "Profile required".equals(error.getMessage()) ? R.string.no_nickname : R.string.failed;
            }
            // Copied into a final local so the UI lambda can capture it.
            int text = message;
            runOnUiThread(() -> status.setText(text));
        });
    }
}
