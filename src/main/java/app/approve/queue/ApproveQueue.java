/*
 * Keeps pending approval prompts and shows them one at a time. sessionsByUser holds the newest
 * session for each user, and pendingQueue holds them in arrival order. The deque may still hold
 * older sessions that were later replaced for the same user, and tryShowNext throws those away
 * when it reaches them. activeSession is the prompt on screen. No other prompt is started until
 * clearActive releases it. enqueueSessions loads accounts, enqueues each session and then makes
 * one tryShowNext call.
 */
package app.approve.queue;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import app.core.AppUtils;
import app.database.AccountDatabase;
import app.lifecycle.ForegroundTracker;
import app.ui.base.BaseActivity;

import com.alrenix.mobileapp.model.Account;
import com.alrenix.mobileapp.model.ResponseSession;
import com.alrenix.mobileapp.ui.approve.ApproveActivity;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the pending sessions that wait for the user to approve or reject them, at most one per
 * user, and shows them one at a time.
 */
public class ApproveQueue {

    /**
     * Created lazily by getInstance, so every caller of getInstance shares one queue.
     */
    public static ApproveQueue instance = null;

    /**
     * Keyed by account user id and holds one session per user. A deque entry counts as live only
     * while its session id equals the entry stored here for that user.
     */
    public Map<String, PendingSession> sessionsByUser;
    // All pending sessions that are currently in queue
    public Deque<PendingSession> pendingQueue;

    /**
     * Set only when tryShowNext starts the approval screen, and reset by clearActive. While it is
     * non-null, tryShowNext starts nothing else.
     */
    public PendingSession activeSession;
    /**
     * Created on the first tryShowNext that passes the main-thread check, so it is bound to the
     * main looper.
     */
    public Handler handler;
    /**
     * The activity that started the approval screen for activeSession. clearActive drops this
     * reference.
     */
    public Activity approvalActivity;

    public static ApproveQueue getInstance() {
        if (instance == null) instance = new ApproveQueue();
        return instance;
    }

    public ApproveQueue() {
        sessionsByUser = new HashMap<>();
        pendingQueue = new ArrayDeque<>();
        activeSession = null;
        handler = null;
        approvalActivity = null;
    }

    /**
     * Returns true only when the session was registered for its user. It returns false for a null
     * account, an expired session, or a session id already stored for that user. If the user
     * already has a different session that is not active, the new one replaces it in the map and
     * goes to the back of the deque. For example, A then B for one user gives map U→B and deque
     * [A, B], and A is skipped later.
     */
    public synchronized boolean enqueue(PendingSession session) {
        if (session.account == null || session.isExpired()) {
            return false;
        }

        String userId = session.account.getUserId();

        PendingSession enqueuedSession = sessionsByUser.get(userId);
        if (enqueuedSession != null) {
            if (enqueuedSession.sessionId.equals(session.sessionId)) {
                return false;
            } else if (activeSession != null
                    && userId.equals(activeSession.account.getUserId())) {
                // New session for the account with the currently active session. Remove currently active session and enqueue new one
                clearActive();
                // clearActive has already removed this user's entry, so the new session is the
                // only one stored for the user.
                sessionsByUser.put(userId, session);
                // Goes to the front so that it is the next prompt shown, ahead of other users'
                // sessions.
                pendingQueue.addFirst(session);
                return true;
            }
        }

        sessionsByUser.put(userId, session);
        pendingQueue.add(session);
        return true;
    }

    /**
     * The deque is left alone, because the active session was already polled out of it. Only the
     * map entry and the activity reference are dropped.
     */
    public synchronized void clearActive() {
        String userId = null;
        if (activeSession != null) {
            userId = activeSession.account.getUserId();
            activeSession = null;
        }
        if (userId != null)
            sessionsByUser.remove(userId);
        if (this.approvalActivity != null)
            this.approvalActivity = null;
    }

    public synchronized PendingSession getActiveSession() {
        return activeSession;
    }

    /**
     * Only starts a prompt on the main thread, while the app is resumed, when nothing is active
     * and the device check passes. The check order matters: the Handler must be created after the
     * main-thread check.
     */
    public synchronized boolean tryShowNext(BaseActivity activity) {
        // Only proceed on the main thread
        if (!AppUtils.isMainThread())
            return false;

        if (!ForegroundTracker.getInstance().isResumed()) {
            return false;
        }

        if (handler == null) {
            handler = new Handler();
        }

        if (activeSession != null) {
            return false;
        }

        // Device status needs checking
        if (!activity.checkDeviceSecurity()) return false;

        // Skip queued sessions that were replaced or removed for their user
        PendingSession session = pendingQueue.poll();
        // Entries polled here are discarded for good. For example, with deque [A, B] and map U→B,
        // A is dropped and the loop stops at B.
        while (session != null) {
            PendingSession sessionInList = sessionsByUser.get(session.account.getUserId());
            if (sessionInList != null && session.sessionId.equals(sessionInList.sessionId)) {
                break;
            } else {
                session = pendingQueue.poll();
            }
        }
        if (session == null) return false;

        // An expired session, or one whose state is not UNKNOWN or REJECT_INITIAL, is already out
        // of the deque here. The method then returns false and does not try the next entry. That
        // session still stays in sessionsByUser.
        if (!session.isExpired()) {
            switch (session.state) {
                case UNKNOWN:
                case REJECT_INITIAL:
                    Intent intent = ApproveActivity.createIntent(activity.getApplicationContext(), session, false);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // The outcome comes back to this activity's onActivityResult with request code
                    // 9056.
                    activity.startActivityForResult(intent, 9056);

                    approvalActivity = activity;
                    activeSession = session;
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * An account that loads as null is rejected by enqueue and simply skipped.
     */
    public synchronized void enqueueSessions(List<ResponseSession> sessions, BaseActivity context) {
        for (int i = 0; i < sessions.size(); i++) {
            ResponseSession responseSession = sessions.get(i);
            Account account = AccountDatabase.getInstance(context).loadAccount(responseSession.getUserId());
            enqueue(new PendingSession(responseSession, account));
        }
        // Called once after the whole batch, so the order of the queue decides which session shows
        // first.
        tryShowNext(context);
    }

    /**
     * Returns the newest session registered for the user, whether it is queued or active, or null
     * if there is none.
     */
    public synchronized PendingSession getSessionByUser(String userId) {
        return sessionsByUser.get(userId);
    }

}
