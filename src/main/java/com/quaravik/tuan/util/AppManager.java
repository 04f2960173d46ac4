package com.quaravik.tuan.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The open activities: the base activities add themselves in onCreate and leave in onDestroy.
 */
public class AppManager {

    private static AppManager instance;
    private final List<Activity> activities = new ArrayList<>();

    private AppManager() {
    }

    public static AppManager getAppManager() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public void finishAllActivity() {
        finishAllActivityWithout(null);
    }

    /**
     * Finishes every open activity except the one given, which stays tracked.
     */
    public void finishAllActivityWithout(Activity keep) {
        List<Activity> copy = new ArrayList<>(activities);
        for (Activity activity : copy) {
            if (activity != keep) {
                activities.remove(activity);
                if (!activity.isFinishing()) {
                    activity.finish();
                }
            }
        }
    }
}
