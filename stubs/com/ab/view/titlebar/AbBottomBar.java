// Stand-in for the AndBase framework's AbBottomBar: the bottom bar of an AbActivity; setBottomView replaces its
// content with the given layout.
package com.ab.view.titlebar;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

public class AbBottomBar extends LinearLayout {

	public AbBottomBar(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	public void setBottomView(int layoutResId) {
		removeAllViews();
		addView(LayoutInflater.from(getContext()).inflate(layoutResId, this, false));
	}
}
