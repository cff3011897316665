/*
 * Screen for setting a gesture password. The GestureContentView runs in set mode, and each
 * finished gesture comes to onGestureCodeInput, which keeps mFirstCode as the only state between
 * the two draws. The first valid draw is remembered. A matching second draw is saved, and the
 * screen finishes with RESULT_OK. The reset link clears the remembered draw.
 */
package com.midetix.gmp.main.gesture;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ab.util.AbSharedUtil;
import com.ab.util.AbToastUtil;
import com.midetix.gmp.R;

/**
 * @Description 手势密码设置界面：绘制两次一致后保存到 STORAGE 并开启手势密码
 */
public class GestureEditActivity extends Activity {

	private TextView mTextTip;
	private GestureContentView mGestureContentView;
	/** 第一次绘制的手势 */
	private String mFirstCode = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gesture_edit);
		mTextTip = (TextView) findViewById(R.id.text_tip);
		findViewById(R.id.text_reset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFirstCode = null;
				setTip("请绘制手势密码", Color.parseColor("#333333"));
			}
		});
		// Set mode with an empty password, so the two verify callbacks below are never called.
		mGestureContentView = new GestureContentView(this, false, "", new GestureDrawline.GestureCallBack() {

			@Override
			public void onGestureCodeInput(String inputCode) {
				// Each point adds one digit, so the length counts the points; for example, "012"
				// from three points is rejected.
				if (inputCode.length() < 4) {
					setTip("最少连接4个点, 请重新绘制", Color.parseColor("#C70C1E"));
				} else if (mFirstCode == null) {
					mFirstCode = inputCode;
					setTip("请再次绘制手势密码", Color.parseColor("#333333"));
				} else if (inputCode.equals(mFirstCode)) {
					// The code is stored as plain digits under STORAGE, and the switch flag is
					// turned on.
					AbSharedUtil.putString(GestureEditActivity.this, "STORAGE", inputCode);
					AbSharedUtil.putBoolean(GestureEditActivity.this, "isGesturePasswordOnSwitch", true);
					AbToastUtil.showToast(GestureEditActivity.this, "手势密码设置成功");
					setResult(RESULT_OK);
					finish();
					// Returns before the clear below because the activity is finishing.
					return;
				} else {
					setTip("与上一次绘制不一致，请重新绘制", Color.parseColor("#C70C1E"));
				}
				// Every other outcome clears the drawing at once, because the grid stays locked
				// after each lift.
				mGestureContentView.clearDrawlineState(0L);
			}

			@Override
			public void checkedSuccess() {
			}

			@Override
			public void checkedFail() {
			}
		});
		mGestureContentView.setParentView((FrameLayout) findViewById(R.id.gesture_container));
	}

	private void setTip(String text, int color) {
		mTextTip.setText(text);
		mTextTip.setTextColor(color);
	}

}
