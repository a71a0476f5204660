/*
 * The process-wide instance counts only once it is registered for activity lifecycle callbacks. A
 * resume of the named main activity opens an interval, a pause folds that interval into
 * runningTimeMs, and getRunningTimeMs adds any open interval live. Only the activity name passed
 * to the first getInstance call is used. All counting state is guarded by the instance's lock.
 */
package com.talrator.common.antiaddiction;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

/**
 * Counts how long the main activity has been resumed in this process.
 */
public class ActivityRunningTimeCounter implements Application.ActivityLifecycleCallbacks {

    private static ActivityRunningTimeCounter instance;

    private final String mainActivityName;
    private long runningTimeMs = 0;
    /**
     * -1 while not counting; otherwise the elapsedRealtime of the resume that opened the interval.
     */
    private long resumedAt = -1;

    private ActivityRunningTimeCounter(String mainActivityName) {
        this.mainActivityName = mainActivityName;
    }

    /**
     * Later calls return the first instance even when they pass a different name.
     */
    public static synchronized ActivityRunningTimeCounter getInstance(String mainActivityName) {
        if (instance == null) {
            instance = new ActivityRunningTimeCounter(mainActivityName);
        }
        return instance;
    }

    public synchronized long getRunningTimeMs() {
        // Example: with 60000 ms counted, a resume at elapsed 100000 and a read at 103000, the
        // result is 63000.
        return resumedAt < 0 ? runningTimeMs : runningTimeMs + SystemClock.elapsedRealtime() - resumedAt;
    }

    /**
     * Stops counting; the time counted so far is kept.
     */
    public synchronized void pause() {
        // Folds the open interval in before marking counting as stopped. A second pause adds
        // nothing, since resumedAt is already -1.
        runningTimeMs = getRunningTimeMs();
        resumedAt = -1;
    }

    private boolean isMainActivity(Activity activity) {
        return activity.getClass().getName().equals(mainActivityName);
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        // A resume while already counting keeps the earlier start, so no time is counted twice.
        if (isMainActivity(activity) && resumedAt < 0) {
            resumedAt = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (isMainActivity(activity)) {
            pause();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
