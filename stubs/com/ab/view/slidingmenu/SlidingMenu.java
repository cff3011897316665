// Stand-in for the SlidingMenu view bundled in the AndBase framework: a menu layout behind the activity's content.
// attachToActivity moves the content view into this view; showMenu slides the content right (leaving the behind
// offset of it visible) to reveal the menu, showContent slides it back. A horizontal swipe (touch mode fullscreen)
// or a tap on the visible strip of content also toggles it.
package com.ab.view.slidingmenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int SLIDING_WINDOW = 0;
	public static final int SLIDING_CONTENT = 1;

	private final FrameLayout mBehind, mAbove;
	private final int mTouchSlop;
	private int mMode = LEFT, mTouchModeAbove = TOUCHMODE_MARGIN, mShadowWidth, mBehindOffset;
	private float mFadeDegree, mDownX, mDownY;
	private Drawable mShadowDrawable;
	private boolean mMenuShowing;

	public SlidingMenu(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mBehind = new FrameLayout(context);
		mBehind.setVisibility(INVISIBLE);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mAbove = new FrameLayout(context);
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * The mode is only stored and never read, so the menu always sits on the left; the SlidingMenu
	 * library also offers a right and a two-sided menu.
	 */
	public void setMode(int mode) {
		mMode = mode;
	}

	public void setTouchModeAbove(int touchMode) {
		mTouchModeAbove = touchMode;
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawable = getResources().getDrawable(resId);
		invalidate();
	}

	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		LayoutParams lp = (LayoutParams) mBehind.getLayoutParams();
		lp.rightMargin = mBehindOffset;
		mBehind.setLayoutParams(lp);
	}

	/**
	 * The degree is stored but never used, so the menu does not fade in as it does in the library.
	 */
	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	/** SLIDING_CONTENT: the activity's content view becomes the sliding part, this view takes its place. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		View view = content.getChildAt(0);
		content.removeView(view);
		mAbove.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutResId) {
		mBehind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, mBehind, true);
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void showMenu() {
		mMenuShowing = true;
		applyState();
	}

	public void showContent() {
		mMenuShowing = false;
		applyState();
	}

	public void toggle() {
		mMenuShowing = !mMenuShowing;
		applyState();
	}

	private int menuWidth() {
		return Math.max(0, getWidth() - mBehindOffset);
	}

	/**
	 * The content jumps to its new place at once, where the library animates the slide.
	 */
	private void applyState() {
		mBehind.setVisibility(mMenuShowing ? VISIBLE : INVISIBLE);
		mAbove.setTranslationX(mMenuShowing ? menuWidth() : 0);
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		mAbove.setTranslationX(mMenuShowing ? menuWidth() : 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
			return mMenuShowing && mDownX >= menuWidth();
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			float dx = ev.getX() - mDownX, dy = ev.getY() - mDownY;
			if (Math.abs(dx) > mTouchSlop * 2 && Math.abs(dx) > Math.abs(dy) * 2) {
				if (!mMenuShowing && dx > 0 && mTouchModeAbove == TOUCHMODE_FULLSCREEN) {
					showMenu();
					return true;
				}
				if (mMenuShowing && dx < 0) {
					showContent();
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_UP && mMenuShowing && ev.getX() >= menuWidth()
				&& Math.abs(ev.getX() - mDownX) <= mTouchSlop) {
			showContent();
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mShadowDrawable != null && mShadowWidth > 0 && mMenuShowing) {
			int left = (int) mAbove.getTranslationX();
			mShadowDrawable.setBounds(left - mShadowWidth, 0, left, getHeight());
			mShadowDrawable.draw(canvas);
		}
	}
}
