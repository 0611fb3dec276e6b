/*
 * Runs server logouts for accounts as background dispatcher jobs that persist across reboots and
 * retry with exponential backoff. One job is scheduled per user id, either directly or for every
 * pending account in the database, and the user id doubles as the job tag. When a job runs it
 * calls the logout endpoint with that account's headers, then deletes the local account on success
 * or on a 401. Any other failure reschedules the job, and a shared map limits crash reports to one
 * per account.
 */
package com.alrenix.mobileapp.net.api;

import net.api.ApiProvider;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.device.AppState;
import app.core.EventLogger;
import app.database.AccountDatabase;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.alrenix.mobileapp.model.Account;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.ResponseBody;

import retrofit2.HttpException;

public class LogoutJobManager {
    public static String getTag() {
        return "LogoutJobManager";
    }

    /**
     * Holds one flag per user id once an error for that id has gone to crash reporting. It is
     * concurrent because the callbacks run on io threads, and it lives only in memory, so it
     * resets when the process restarts.
     */
    public static final Map<String, Boolean> reportedLogoutErrors = new ConcurrentHashMap<>();

    public static void scheduleAllPendingLogouts(Context context) {
        AccountDatabase db = AccountDatabase.getInstance(context);
        List<Account> accounts = db.listAccountsByLogoutPending(true);
        int numPending = accounts.size();
        // With no pending accounts, nothing is cancelled or rescheduled.
        if (numPending == 0) {
            return;
        } else {
            EventLogger.logEvent(Log.DEBUG, getTag(), "Processing " + numPending + " pending logouts");
        }

        // Cancelling first and then scheduling again keeps repeated calls from piling up duplicate
        // jobs for the same accounts.
        LogoutJobService.cancelAllAndReschedule(context, accounts);
    }

    public static void scheduleLogoutForUser(Context context, String userId) {
        // An empty id can't serve as the job tag that names the account, so it is reported and no
        // job is scheduled.
        if (TextUtils.isEmpty(userId)) {
            FirebaseCrashlytics.getInstance().recordException(new Throwable("Logout with empty user_id"));
            return;
        }

        LogoutJobService.scheduleLogoutJob(context, userId);
    }

    public static class LogoutJobService extends JobService {
        /**
         * cancelAll isn't limited to logout jobs, so it also removes any other job this app
         * scheduled through the dispatcher.
         */
        public static void cancelAllAndReschedule(Context context, List<Account> accounts) {
            // Ask Google Play services to cancel every job of this app
            new FirebaseJobDispatcher(new GooglePlayDriver(context)).cancelAll();

            EventLogger.logEvent(Log.DEBUG, getTag(), "Will reschedule all pending logout jobs.");
            for (Account account: accounts) {
                scheduleLogoutJob(context, account.getUserId());
            }
        }

        public static void scheduleLogoutJob(Context context, String userId) {
            EventLogger.logEvent(Log.DEBUG, getTag(), "Will schedule logout for user " + userId);

            FirebaseJobDispatcher jobScheduler = new FirebaseJobDispatcher(new GooglePlayDriver(context));
            // Retries wait from 30 seconds up to a cap of 2592000 seconds, which is 30 days.
            RetryStrategy retryStrategy = jobScheduler.newRetryStrategy(RetryStrategy.RETRY_POLICY_EXPONENTIAL, 30, 2592000);
            Job logoutJob = jobScheduler.newJobBuilder()
                    .setService(LogoutJobService.class)
                    .setTag(userId)
                    .setLifetime(Lifetime.FOREVER)
                    .setRecurring(false)
                    .setConstraints(new int[] { Constraint.ON_ANY_NETWORK })
                    .setRetryStrategy(retryStrategy)
                    .setTrigger(Trigger.NOW)
                    .build();

            jobScheduler.schedule(logoutJob);
            EventLogger.logEvent(Log.DEBUG, getTag(), "Scheduled logout job for account " + logoutJob.getTag());
        }

        @Override
        public boolean onStartJob(final JobParameters job) {
            final Context context = getApplicationContext();
            final String tag = job.getTag();

            // Runs before the API provider and the database are used in this job.
            AppState.init(context);

            EventLogger.logEvent(Log.DEBUG, getTag(), "Logout job started for account " + tag);
            ApiProvider.instance.getService()
                .logout(ApiProvider.instance.buildHeaders(tag))
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<ResponseBody>() {
                    @Override
                    public void accept(ResponseBody response) throws Exception {
                        // The account is deleted only after the server accepts the logout, and
                        // clearing its flag lets a later failure for the same id be reported
                        // again.
                        AccountDatabase.getInstance(context).deleteAccount(tag);
                        reportedLogoutErrors.remove(tag);

                        // false tells the dispatcher the job is done and needs no retry.
                        jobFinished(job, false);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable err) throws Exception {
                        // Only HTTP 401 counts here; other status codes and network errors fall
                        // through to the retry branch.
                        if (err instanceof HttpException && ((HttpException)err).code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            // Already unauthorized, can delete the account
                            AccountDatabase.getInstance(context).deleteAccount(tag);
                            jobFinished(job, false);
                        } else {
                            // Any other error: the job is retried later
                            EventLogger.logEvent(Log.ERROR, getTag(), "User logout error for account " + tag + ": " + err.toString());

                            // Report at most one error to crash reporting system per account
                            if (!reportedLogoutErrors.getOrDefault(tag, false)) {
                                FirebaseCrashlytics.getInstance().recordException(err);
                                reportedLogoutErrors.put(tag, true);
                            }

                            // true asks the dispatcher to run the job again under the backoff set
                            // in scheduleLogoutJob.
                            jobFinished(job, true);
                        }
                    }
                });

            // The work continues asynchronously, so return true
            return true;
        }

        /**
         * Called when the dispatcher stops the job before jobFinished, for example when the
         * network constraint stops being met.
         */
        @Override
        public boolean onStopJob(final JobParameters job) {
            EventLogger.logEvent(Log.DEBUG, getTag(), "Logout job interrupted for account " + job.getTag());

            // Ask for the job to be rescheduled
            return true;
        }
    }
}
