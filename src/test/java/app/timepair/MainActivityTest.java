/*
 * Drives MainActivity in Robolectric against the node stub server. Each test types into a field,
 * clicks a button, waits for the network work and the main looper, then checks the status text,
 * the stored preferences, the pending jobs or what a widget shows. become swaps the stored
 * installation, so one process can play two devices in turn.
 */
package app.timepair;

import static app.timepair.StubServer.become;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences profile = context.getSharedPreferences("profile", 0);
    private MainActivity activity;
    private AppWidgetManager manager;

    @Before
    public void open() throws Exception {
        StubServer.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        manager = AppWidgetManager.getInstance(activity); // Robolectric keeps widgets and jobs per context
    }

    private String click(int button, int field, String text) throws Exception {
        ((TextView) activity.findViewById(field)).setText(text);
        activity.findViewById(button).performClick();
        // Queues an empty task after the click's work and waits for it, then idles the main looper
        // so the posted setText has run before the status is read.
        Contacts.NETWORK.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    private String shown(int widget) {
        return WidgetTest.shown(shadowOf(manager).getViewFor(widget), false);
    }

    @Test
    public void savingANicknameKeepsItAndSchedulesBothSyncs() throws Exception {
        assertEquals(profile.getString("installationId", null), ((TextView) activity.findViewById(R.id.installation_id)).getText().toString());
        click(R.id.save, R.id.nickname, " Ann ");
        assertEquals("Ann", profile.getString("nickname", null));
        // Expects two pending jobs: the one scheduled in onCreate and the one from the renamed
        // save.
        assertEquals(2, activity.getSystemService(JobScheduler.class).getAllPendingJobs().size());
    }

    @Test
    public void connectingTwoInstallationsShowsThePeer() throws Exception {
        int widget = shadowOf(manager).createWidget(ClockWidget.class, R.layout.clock_widget);
        String ann = profile.getString("installationId", null);
        String bob = UUID.randomUUID().toString();
        // Bob syncs once under his own token so the server knows him. Ann then requests, Bob
        // answers with a connect of his own, and Ann's second connect finds Bob accepted.
        become(context, bob, "Bob", "b0b");
        Contacts.sync(context, null, null);
        become(context, ann, "Ann", null);
        assertEquals("Request sent: waiting for the peer", click(R.id.connect, R.id.peer, bob));
        // Ann's token, stored by her first request, is put back when she becomes Ann again,
        // because become overwrites it.
        String token = profile.getString("token", null);
        become(context, bob, "Bob", "b0b");
        Contacts.sync(context, "connect", ann);
        become(context, ann, "Ann", token);
        assertEquals("Paired", click(R.id.connect, R.id.peer, bob));
        assertEquals("Bob ", shown(widget));
    }

    @Test
    public void savedSettingsChangeTheWidgets() throws Exception {
        int widget = shadowOf(manager).createWidget(ClockWidget.Square.class, R.layout.clock_widget);
        View settings = activity.findViewById(R.id.settings);
        ((CompoundButton) settings.findViewWithTag("demoMode")).setChecked(true);
        ((SeekBar) settings.findViewWithTag("count")).setProgress(4);
        click(R.id.save, R.id.nickname, "");
        // Saving with an empty nickname still stores the settings; wideProfiles stays unset
        // because its seek bar was not moved.
        assertEquals("Maria Jake Emma Haruto ", shown(widget));
        assertFalse(context.getSharedPreferences("display", 0).contains("wideProfiles"));
    }

    @Test
    public void connectReportsAMissingNicknameABadIdAndAFailedRequest() throws Exception {
        // No saved nickname gives the missing-nickname message; once one is saved, a non-UUID id
        // gives the bad-id message and an unknown random id gives the failure message.
        assertEquals("Save a nickname first", click(R.id.connect, R.id.peer, UUID.randomUUID().toString()));
        click(R.id.save, R.id.nickname, "Ann");
        assertEquals("That id isn't valid", click(R.id.connect, R.id.peer, "42"));
        assertEquals("The request failed", click(R.id.connect, R.id.peer, UUID.randomUUID().toString()));
    }
}
