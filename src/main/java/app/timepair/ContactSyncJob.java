/*
 * Runs contact syncs as scheduled jobs, either a persisted periodic job or a one-off job started
 * by the ZoneChanged receiver. onStartJob hands the sync to the shared single-thread network
 * executor and returns at once. The result is posted back to the main thread, where jobFinished is
 * called unless onStopJob has already dropped the job from the active set.
 */
package app.timepair;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.HashSet;
import java.util.Set;

public class ContactSyncJob extends JobService {
    private static final int PERIODIC = 11;
    private static final int ON_CHANGE = 12;
    private final Set<JobParameters> active = new HashSet<>();

    /**
     * Each kind of job has its own id, and nothing is scheduled while a job with that id is
     * pending, so repeated calls do not stack. The periodic job runs every 30 minutes (30 × 60,000
     * ms) and survives a reboot. Both kinds need a network.
     */
    static void schedule(Context context, boolean immediate) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        int id = immediate ? ON_CHANGE : PERIODIC;
        if (scheduler.getPendingJob(id) != null) return;
        JobInfo.Builder builder = new JobInfo.Builder(id, new ComponentName(context, ContactSyncJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        if (!immediate) builder.setPeriodic(30L * 60_000).setPersisted(true);
        scheduler.schedule(builder.build());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        active.add(params);
        Contacts.NETWORK.execute(() -> {
            boolean retry = false;
            try {
                // A blank nickname means there is no profile yet, so the job ends without syncing
                // and is not retried.
                if (!getSharedPreferences("profile", MODE_PRIVATE).getString("nickname", "").isBlank())
                    Contacts.sync(this, null, null);
            } catch (Exception error) {
                retry = true;
            }
            final boolean reschedule = retry;
            new Handler(getMainLooper()).post(() -> {
                // A job that onStopJob already removed is not reported finished.
                if (active.remove(params)) jobFinished(params, reschedule);
            });
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        active.remove(params);
        // Returning true asks the scheduler to run the stopped job again.
        return true;
    }

    public static class ZoneChanged extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            schedule(context, true);
        }
    }
}
