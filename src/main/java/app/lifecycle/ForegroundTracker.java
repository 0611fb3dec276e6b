/*
 * Derives a three-level app visibility state from activity lifecycle callbacks and tells
 * registered listeners about each change. It does not keep track of individual activities but
 * keeps four counters that only grow; activities are resumed or started while a count exceeds its
 * opposite. Each callback bumps one counter, moves the state only along the transitions allowed
 * from the current state, and calls notifyStateChanged. That method copies the listener list under
 * the lock and calls the listeners outside it.
 */
package app.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Tracks whether the app is in the BACKGROUND, VISIBLE or FOREGROUND state by counting activity
 * lifecycle callbacks, and notifies registered listeners when the state changes.
 * <p>
 * FOREGROUND: an activity is resumed. VISIBLE: an activity is started but none is resumed.
 * BACKGROUND: no activity is started.
 */
public class ForegroundTracker
        implements Application.ActivityLifecycleCallbacks {

    public enum State {
        BACKGROUND,
        VISIBLE,
        FOREGROUND
    }

    /**
     * Created lazily by getInstance; the counters and state all live on this one object.
     */
    public static ForegroundTracker instance;

    /**
     * Comparing these counters gives whether any activity is resumed or started without holding
     * references to activities.
     */
    public long resumedCount;
    public long pausedCount;
    public long startedCount;
    public long stoppedCount;
    public State state = State.BACKGROUND;
    public final ArrayList<StateListener> listeners = new ArrayList<>();

    /**
     * Get ForegroundTracker singleton instance
     */
    public static ForegroundTracker getInstance() {
        if (instance == null) {
            instance = new ForegroundTracker();
        }
        return instance;
    }

    /**
     * Receives the state changes of the app.
     */
    public interface StateListener {
        /**
         * Notifies that the app entered background
         */
        void onEnterBackground();

        /**
         * Notifies that the app has become visible
         */
        void onBecameVisible();

        /**
         * Notifies that the app entered foreground
         */
        void onEnterForeground();
    }

    public boolean isResumed() {
        return resumedCount > pausedCount;
    }

    public boolean isStarted() {
        return startedCount > stoppedCount;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ++pausedCount;

        // Switching from activity A to B shows the order: A paused leaves resumed 1 and paused 1,
        // so the state drops to VISIBLE; B started changes nothing; B resumed brings resumed to 2
        // and returns to FOREGROUND; A stopped leaves started 2 over stopped 1, so there is no
        // BACKGROUND.
        if (!isResumed() && isStarted() && state != State.VISIBLE) {
            state = State.VISIBLE;
            notifyStateChanged(State.VISIBLE);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ++resumedCount;

        // FOREGROUND is reached only from VISIBLE, which an earlier start sets.
        if (isResumed() && state == State.VISIBLE) {
            state = State.FOREGROUND;
            notifyStateChanged(State.FOREGROUND);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ++startedCount;

        if (isStarted() && state == State.BACKGROUND) {
            state = State.VISIBLE;
            notifyStateChanged(State.VISIBLE);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ++stoppedCount;

        if (!isStarted() && state != State.BACKGROUND) {
            state = State.BACKGROUND;
            notifyStateChanged(State.BACKGROUND);
        }
    }

    public synchronized void addListener(StateListener listener) {
        if (listener == null) {
            throw new NullPointerException();
        }
        // Adding the same listener twice has no effect; a null listener throws.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(StateListener listener) {
        listeners.remove(listener);
    }

    public void notifyStateChanged(State newState) {
        StateListener[] listenersArray;
        synchronized (this) {
            // The snapshot lets listeners add or remove themselves during a callback without
            // changing the array being iterated.
            listenersArray = listeners.toArray(new StateListener[listeners.size()]);
        }

        switch (newState) {
            case BACKGROUND:
                // Listeners are called from the most recently added back to the first.
                for (int i = listenersArray.length - 1; i >= 0; --i) {
                    listenersArray[i].onEnterBackground();
                }
                break;
            case VISIBLE:
                for (int i = listenersArray.length - 1; i >= 0; --i) {
                    listenersArray[i].onBecameVisible();
                }
                break;
            case FOREGROUND:
                for (int i = listenersArray.length - 1; i >= 0; --i) {
                    listenersArray[i].onEnterForeground();
                }
                break;
        }
    }
}
