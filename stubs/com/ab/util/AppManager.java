// Stand-in for the app maker's AppManager (an AndBase addition): the open AbActivity screens, so that
// finishAllActivity can close them all.
package com.ab.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class AppManager {

	private static AppManager sInstance;
	private final List<Activity> mActivities = new ArrayList<Activity>();

	public static synchronized AppManager getAppManager() {
		if (sInstance == null) {
			sInstance = new AppManager();
		}
		return sInstance;
	}

	public void addActivity(Activity activity) {
		mActivities.add(activity);
	}

	public void removeActivity(Activity activity) {
		mActivities.remove(activity);
	}

	public void finishAllActivity() {
		for (Activity activity : new ArrayList<Activity>(mActivities)) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		mActivities.clear();
	}
}
