// Stand-in for the AndBase framework's AbTaskItem: one unit of work for AbTask, carrying its listener.
package com.ab.task;

public class AbTaskItem {

	private AbTaskListener listener;

	public AbTaskListener getListener() {
		return listener;
	}

	public void setListener(AbTaskListener listener) {
		this.listener = listener;
	}
}
