// Stand-in for FlycoAnimation's SlideBottomExit: the dialog window slides out downwards as it closes
// (the platform's slide-down window exit animation, so the dialog itself closes at once).
package com.flyco.animation.SlideExit;

import android.view.Window;

public class SlideBottomExit {

	public void start(Window window) {
		window.setWindowAnimations(android.R.style.Animation_InputMethod);
	}
}
