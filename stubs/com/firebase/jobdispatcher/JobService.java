// Stands in for firebase-jobdispatcher's JobService (the library is not served): a Service that,
// started with ACTION_EXECUTE and a scheduled job's tag, calls onStartJob(job); jobFinished ends the
// job (and retries it when asked). Jobs still running when the service is destroyed, e.g. after
// cancelAll, get onStopJob and are retried if they ask for it and are still scheduled.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class JobService extends Service {
    static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
    static final String EXTRA_TAG = "tag";

    private final Map<String, Job> running = new HashMap<>();

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Job job = intent != null && ACTION_EXECUTE.equals(intent.getAction())
                ? GooglePlayDriver.scheduled(intent.getStringExtra(EXTRA_TAG)) : null;
        if (job == null) {
            stopIfIdle();
            return START_NOT_STICKY;
        }
        synchronized (running) {
            running.put(job.getTag(), job);
        }
        // false means the work is already done
        if (!onStartJob(job)) {
            jobFinished(job, false);
        }
        return START_NOT_STICKY;
    }

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        Job finished;
        synchronized (running) {
            finished = running.remove(job.getTag());
        }
        if (finished == null) {
            return;
        }
        GooglePlayDriver.finished(getApplicationContext(), finished, needsReschedule);
        stopIfIdle();
    }

    private void stopIfIdle() {
        synchronized (running) {
            if (running.isEmpty()) {
                stopSelf();
            }
        }
    }

    @Override
    public void onDestroy() {
        List<Job> stopped;
        synchronized (running) {
            stopped = new ArrayList<>(running.values());
            running.clear();
        }
        for (Job job : stopped) {
            // true asks for the job to be run again later
            if (onStopJob(job)) {
                GooglePlayDriver.finished(getApplicationContext(), job, true);
            }
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
