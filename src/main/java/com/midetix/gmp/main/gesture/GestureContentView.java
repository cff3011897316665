/*
 * ViewGroup wrapping a single GestureDrawline. The constructor passes the mode, password and
 * callback straight through. onMeasure and onLayout give the child exactly this view's size, and
 * setParentView adds this view to a parent as a square with the screen's width as its side.
 */
package com.midetix.gmp.main.gesture;

import android.content.Context;
import android.view.ViewGroup;

/**
 * 手势密码容器：放在父布局中的正方形区域，内含九宫格GestureDrawline
 */
public class GestureContentView extends ViewGroup {

	private GestureDrawline mGestureDrawline;

	/**
	 * @param isVerify 是否为验证（否则为设置）
	 * @param password 验证时比对的手势密码
	 */
	public GestureContentView(Context context, boolean isVerify, String password,
			GestureDrawline.GestureCallBack callBack) {
		super(context);
		mGestureDrawline = new GestureDrawline(context, isVerify, password, callBack);
		addView(mGestureDrawline);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// EXACTLY specs force the child to the container's size, so the child's onSizeChanged
		// spreads its nine points over the whole area.
		mGestureDrawline.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The child is placed at the origin in this view's own coordinates, spanning r - l by b -
		// t.
		mGestureDrawline.layout(0, 0, r - l, b - t);
	}

	/**
	 * 以屏幕宽度为边长加入父布局
	 */
	public void setParentView(ViewGroup parent) {
		int width = getResources().getDisplayMetrics().widthPixels;
		parent.addView(this, new ViewGroup.LayoutParams(width, width));
	}

	/**
	 * Only forwards the call; the delay is in milliseconds, as postDelayed takes it.
	 */
	public void clearDrawlineState(long delayTime) {
		mGestureDrawline.clearDrawlineState(delayTime);
	}

}
