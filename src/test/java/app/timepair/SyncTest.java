/*
 * Tests Contacts.sync and ContactSyncJob against the stub server. It covers the peer id check,
 * refusal of a different token for a known installation, and the job's outcome for a blank
 * nickname, a success and an unreachable server. It also checks the jobs scheduled after a time
 * zone change.
 */
package app.timepair;

import static app.timepair.StubServer.become;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final String ann = UUID.randomUUID().toString();

    @Before
    public void startServer() throws Exception {
        StubServer.start();
    }

    @Test
    public void syncSendsNothingForABadPeerAndIsRefusedWithAnotherToken() throws Exception {
        become(context, ann, "Ann", null);
        assertThrows(IllegalArgumentException.class, () -> Contacts.sync(context, "connect", "not-an-id"));
        // The first sync registers the installation under the token "first"; syncing again with a
        // different token must fail with an IOException.
        become(context, ann, "Ann", "first");
        Contacts.sync(context, null, null);
        become(context, ann, "Ann", "second");
        assertThrows(IOException.class, () -> Contacts.sync(context, null, null));
    }

    /** Runs the job as the system would, and tells whether it synced and then asked for a retry. */
    private String runJob() throws Exception {
        ContactSyncJob job = Robolectric.setupService(ContactSyncJob.class);
        // True means the job finishes later; waiting on an empty network task and idling the main
        // looper let it report back before it is inspected.
        assertTrue(job.onStartJob(null));
        Contacts.NETWORK.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowJobService finished = shadowOf(job);
        assertTrue(finished.getIsJobFinished());
        // lastSync can only come from this run, because become cleared the contacts preferences.
        return context.getSharedPreferences("contacts", 0).contains("lastSync") + " " + finished.getIsRescheduleNeeded();
    }

    @Test
    public void jobSyncsSkipsABlankNicknameAndRetriesWhenTheServerIsDown() throws Exception {
        // A blank nickname neither syncs nor asks for a retry.
        become(context, ann, " ", null);
        assertEquals("false false", runJob());
        become(context, ann, "Ann", null);
        assertEquals("true false", runJob());
        become(context, ann, "Ann", null);
        // Nothing answers on port 1 here, so the sync fails and the job asks to be rescheduled;
        // the next @Before restores the stub address.
        System.setProperty("timepair.api", "http://127.0.0.1:1");
        assertEquals("false true", runJob());
    }

    @Test
    public void zoneChangeSchedulesTheOneShotJobBesideThePeriodicOne() {
        ContactSyncJob.schedule(context, false);
        context.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // Job 11 is the periodic sync every 30 minutes; job 12 is the one-shot sync from the zone
        // broadcast.
        assertEquals(30 * 60_000L, scheduler.getPendingJob(11).getIntervalMillis());
        assertFalse(scheduler.getPendingJob(12).isPeriodic());
    }
}
