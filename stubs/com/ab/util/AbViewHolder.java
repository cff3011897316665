// Stand-in for the AndBase framework's AbViewHolder: finds a child view of a list row and remembers it in the row's tag.
package com.ab.util;

import android.util.SparseArray;
import android.view.View;

public class AbViewHolder {

	@SuppressWarnings("unchecked")
	public static <T extends View> T get(View view, int id) {
		Object tag = view.getTag();
		if (tag == null) {
			tag = new SparseArray<View>();
			view.setTag(tag);
		}
		if (!(tag instanceof SparseArray)) {
			return (T) view.findViewById(id);
		}
		SparseArray<View> holder = (SparseArray<View>) tag;
		View child = holder.get(id);
		if (child == null) {
			child = view.findViewById(id);
			holder.put(id, child);
		}
		return (T) child;
	}
}
