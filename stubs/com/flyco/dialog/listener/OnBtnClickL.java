// Stand-in for FlycoDialog's OnBtnClickL: the listener of one MaterialDialog button.
package com.flyco.dialog.listener;

public interface OnBtnClickL {
	void onBtnClick();
}
