// Stand-in for the AndBase framework's AbTitleBar: the title bar of an AbActivity, built in code: a logo area on the
// left (setLogo inflates the given layout into it), a title with an optional small title, and right views.
package com.ab.view.titlebar;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AbTitleBar extends RelativeLayout {

	private final LinearLayout mLogoLayout, mTitleLayout, mRightLayout;
	private final TextView mTitleText, mTitleSmallText;
	private View mLogoView;

	public AbTitleBar(Context context) {
		super(context);
		setMinimumHeight(dp(48));
		setBackgroundColor(Color.rgb(0x1e, 0x6f, 0xb8));
		mLogoLayout = new LinearLayout(context);
		mLogoLayout.setId(View.generateViewId());
		mLogoLayout.setGravity(Gravity.CENTER_VERTICAL);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_LEFT);
		lp.addRule(CENTER_VERTICAL); // not MATCH_PARENT: in a wrap_content RelativeLayout it takes the whole screen
		addView(mLogoLayout, lp);
		mRightLayout = new LinearLayout(context);
		mRightLayout.setId(View.generateViewId());
		mRightLayout.setGravity(Gravity.CENTER_VERTICAL);
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_RIGHT);
		lp.addRule(CENTER_VERTICAL);
		addView(mRightLayout, lp);
		mTitleLayout = new LinearLayout(context);
		mTitleLayout.setOrientation(LinearLayout.VERTICAL);
		mTitleText = newText(context, 18);
		mTitleSmallText = newText(context, 12);
		mTitleSmallText.setVisibility(GONE);
		mTitleLayout.addView(mTitleText);
		mTitleLayout.addView(mTitleSmallText);
		addView(mTitleLayout);
		setTitleBarGravity(Gravity.LEFT, Gravity.RIGHT);
	}

	private TextView newText(Context context, int sp) {
		TextView tv = new TextView(context);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		tv.setSingleLine(true);
		return tv;
	}

	private int dp(int dp) {
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

	public void setTitleText(String text) {
		mTitleText.setText(text);
	}

	public void setTitleSmallText(String text) {
		mTitleSmallText.setText(text);
		mTitleSmallText.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
	}

	/** A drawable or a color resource. */
	public void setTitleBarBackground(int resId) {
		setBackgroundResource(resId);
	}

	public void setLogo(int layoutResId) {
		mLogoLayout.removeAllViews();
		mLogoView = LayoutInflater.from(getContext()).inflate(layoutResId, mLogoLayout, false);
		mLogoLayout.addView(mLogoView);
	}

	public View getLogoView() {
		return mLogoView;
	}

	public void addRightView(int layoutResId) {
		mRightLayout.addView(LayoutInflater.from(getContext()).inflate(layoutResId, mRightLayout, false));
	}

	public void clearRightView() {
		mRightLayout.removeAllViews();
	}

	/** Gravity.CENTER centres the title in the bar, otherwise it follows the logo; the right gravity aligns the right views. */
	public void setTitleBarGravity(int titleGravity, int rightGravity) {
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if ((titleGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
			lp.addRule(CENTER_IN_PARENT);
			mTitleLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		} else {
			lp.addRule(RIGHT_OF, mLogoLayout.getId());
			lp.addRule(LEFT_OF, mRightLayout.getId());
			lp.addRule(CENTER_VERTICAL);
			mTitleLayout.setGravity(Gravity.LEFT);
		}
		mTitleLayout.setLayoutParams(lp);
		mRightLayout.setGravity(rightGravity | Gravity.CENTER_VERTICAL);
	}
}
