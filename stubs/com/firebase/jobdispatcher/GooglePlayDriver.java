// Stands in for firebase-jobdispatcher's GooglePlayDriver (the library is not served): instead of
// handing jobs to Google Play services it keeps them in this process, starts the job's JobService
// with ACTION_EXECUTE and the job's tag, retries with the job's backoff when asked, and stops the
// services on cancelAll.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GooglePlayDriver implements Driver {
    /** Scheduled jobs of this process by tag. */
    private static final Map<String, Job> jobs = new HashMap<>();

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public int schedule(Job job) {
        synchronized (jobs) {
            jobs.put(job.getTag(), job);
        }
        start(context, job);
        return FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS;
    }

    @Override
    public int cancelAll() {
        List<Job> cancelled;
        synchronized (jobs) {
            cancelled = new ArrayList<>(jobs.values());
            jobs.clear();
        }
        Set<Class<? extends JobService>> services = new LinkedHashSet<>();
        for (Job job : cancelled) {
            services.add(job.service);
        }
        for (Class<? extends JobService> service : services) {
            context.stopService(new Intent(context, service));
        }
        return FirebaseJobDispatcher.CANCEL_RESULT_SUCCESS;
    }

    static Job scheduled(String tag) {
        synchronized (jobs) {
            return jobs.get(tag);
        }
    }

    private static void start(Context context, Job job) {
        context.startService(new Intent(JobService.ACTION_EXECUTE)
                .setClass(context, job.service)
                .putExtra(JobService.EXTRA_TAG, job.getTag()));
    }

    /**
     * A finished job is dropped; one that needs rescheduling runs again after its backoff
     * (initial backoff, then doubled for the exponential policy or grown linearly, up to the maximum),
     * unless it was cancelled or replaced meanwhile.
     */
    static void finished(final Context context, final Job job, boolean needsReschedule) {
        if (!needsReschedule) {
            synchronized (jobs) {
                jobs.remove(job.getTag(), job);
            }
            return;
        }
        RetryStrategy retry = job.retryStrategy;
        int attempt = ++job.failedRuns;
        long backoff = retry.policy == RetryStrategy.RETRY_POLICY_EXPONENTIAL
                ? (long) retry.initialBackoff << Math.min(attempt - 1, 30)
                : (long) retry.initialBackoff * attempt;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (scheduled(job.getTag()) == job) {
                start(context, job);
            }
        }, Math.min(backoff, retry.maximumBackoff) * 1000L);
    }
}
