// Stand-in for the AndBase framework's AbTask: an AsyncTask that calls each item's listener get() in the background,
// then update() on the main thread.
package com.ab.task;

import android.os.AsyncTask;

public class AbTask extends AsyncTask<AbTaskItem, Integer, AbTaskItem[]> {

	@Override
	protected AbTaskItem[] doInBackground(AbTaskItem... items) {
		for (AbTaskItem item : items) {
			if (item.getListener() != null) {
				item.getListener().get();
			}
		}
		return items;
	}

	@Override
	protected void onPostExecute(AbTaskItem[] items) {
		for (AbTaskItem item : items) {
			if (item.getListener() != null) {
				item.getListener().update();
			}
		}
	}
}
