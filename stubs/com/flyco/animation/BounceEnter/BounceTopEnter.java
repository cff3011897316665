// Stand-in for FlycoAnimation's BounceTopEnter: the dialog drops in from above and bounces into place.
package com.flyco.animation.BounceEnter;

import android.view.View;
import android.view.animation.BounceInterpolator;

public class BounceTopEnter {

	public void start(View view) {
		view.setTranslationY(-view.getResources().getDisplayMetrics().heightPixels / 3f);
		view.animate().translationY(0).setInterpolator(new BounceInterpolator()).setDuration(800).start();
	}
}
