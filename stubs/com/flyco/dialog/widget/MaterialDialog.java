// Stand-in for FlycoDialog's MaterialDialog: a dialog built in code with an optional title, the content
// text and one or two buttons (left, right); a button calls its OnBtnClickL, or closes the dialog if it has none.
package com.flyco.dialog.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.animation.BounceEnter.BounceTopEnter;
import com.flyco.animation.SlideExit.SlideBottomExit;
import com.flyco.dialog.listener.OnBtnClickL;

public class MaterialDialog extends Dialog {
	private final LinearLayout mRoot;
	private final TextView mTitle;
	private final TextView mContent;
	private final Button[] mButtons = new Button[2];
	private final OnBtnClickL[] mListeners = new OnBtnClickL[2];
	private BounceTopEnter mShowAnim;
	private SlideBottomExit mDismissAnim;

	public MaterialDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		float dp = context.getResources().getDisplayMetrics().density;
		int pad = (int) (20 * dp);

		mRoot = new LinearLayout(context);
		mRoot.setOrientation(LinearLayout.VERTICAL);
		mRoot.setPadding(pad, pad, pad, (int) (8 * dp));
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.WHITE);
		bg.setCornerRadius(4 * dp);
		mRoot.setBackground(bg);

		mTitle = new TextView(context);
		mTitle.setTextSize(18);
		mTitle.setTypeface(Typeface.DEFAULT_BOLD);
		mTitle.setTextColor(Color.parseColor("#DE000000"));
		mTitle.setPadding(0, 0, 0, (int) (12 * dp));
		mTitle.setVisibility(View.GONE);
		mRoot.addView(mTitle);

		mContent = new TextView(context);
		mContent.setTextSize(16);
		mContent.setTextColor(Color.parseColor("#8A000000"));
		mRoot.addView(mContent);

		LinearLayout bar = new LinearLayout(context);
		bar.setGravity(Gravity.END);
		bar.setPadding(0, (int) (16 * dp), 0, 0);
		String[] texts = { "取消", "确定" };
		for (int i = 0; i < 2; i++) {
			final int index = i;
			Button b = new Button(context);
			b.setText(texts[i]);
			b.setTextColor(Color.parseColor("#3F51B5"));
			b.setBackgroundColor(Color.TRANSPARENT);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					OnBtnClickL l = mListeners[index];
					if (l != null) {
						l.onBtnClick();
					} else {
						dismiss();
					}
				}
			});
			bar.addView(b, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			mButtons[i] = b;
		}
		mRoot.addView(bar);
		setContentView(mRoot);
		Window window = getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setLayout((int) (context.getResources().getDisplayMetrics().widthPixels * 0.85f),
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public MaterialDialog title(String title) {
		mTitle.setText(title);
		mTitle.setVisibility(title != null ? View.VISIBLE : View.GONE);
		return this;
	}

	public MaterialDialog content(String content) {
		mContent.setText(content);
		return this;
	}

	public MaterialDialog contentTextColor(int color) {
		mContent.setTextColor(color);
		return this;
	}

	/** 1: only the first button is shown. */
	public MaterialDialog btnNum(int num) {
		// Here any value but 1 shows both buttons. FlycoDialog's MaterialDialog takes one to three
		// buttons, and three adds a middle button, which this dialog does not have.
		mButtons[1].setVisibility(num == 1 ? View.GONE : View.VISIBLE);
		return this;
	}

	public MaterialDialog btnText(String... texts) {
		for (int i = 0; i < texts.length && i < 2; i++) {
			mButtons[i].setText(texts[i]);
		}
		return this;
	}

	public MaterialDialog showAnim(BounceTopEnter anim) {
		mShowAnim = anim;
		return this;
	}

	public MaterialDialog dismissAnim(SlideBottomExit anim) {
		mDismissAnim = anim;
		return this;
	}

	public void setOnBtnClickL(OnBtnClickL... listeners) {
		for (int i = 0; i < listeners.length && i < 2; i++) {
			mListeners[i] = listeners[i];
		}
	}

	@Override
	public void show() {
		super.show();
		if (mShowAnim != null) {
			mShowAnim.start(mRoot);
		}
	}

	@Override
	public void dismiss() {
		if (mDismissAnim != null) {
			mDismissAnim.start(getWindow());
		}
		super.dismiss();
	}
}
