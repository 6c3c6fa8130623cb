/*
 * Holds an activity through a WeakReference so a long task does not keep it alive; getActivity
 * returns null once the activity is collected, so callers must check for that.
 */
package com.zalsabex.sdk.helper;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * The activity a pending SDK task was started from, held weakly while the task runs.
 */
public class ActivityObserver {
    private final WeakReference<Activity> activity;

    public ActivityObserver(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public Activity getActivity() {
        return activity.get();
    }
}
