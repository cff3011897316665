/*
 * Holds the expanded floating panel that TimerWindowManager shows in place of the small timer
 * window. The constructor inflates float_window_big and records the panel's layout size in static
 * fields. It then plays an opening animation in which the panel fades and grows first and its
 * inner items follow. Releasing the back key, or a touch released outside the panel's visible
 * area, removes this window and creates the small one again.
 */
package com.midetix.gmp.main.nfc;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midetix.gmp.R;

/**
 * 程序悬浮框显示内容
 * 
 */
public class FloatWindowBigView extends LinearLayout implements View.OnClickListener, View.OnTouchListener {
	/**
	 * 记录大悬浮窗的宽度
	 */
	public static int viewWidth;

	/**
	 * 记录大悬浮窗的高度
	 */
	public static int viewHeight;
	private static final int OFFSET_DISTANCE = 5;

	private ImageView cleanImage;
	private ImageView clean_image_no;
	private ImageView appName;
	private RelativeLayout memory_info;
	private View functionView;
	private View searchView;
	private ImageView more_manager;
	private ImageView junk_clean;
	private ImageView killCache;
	private RelativeLayout memory_clean_info;
	private RelativeLayout memory_clean_finish;

	private View view;
	private ImageView rocket;
	private Context context;

	private TextView updata_count;

	private Animation operatingAnim;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	public FloatWindowBigView(Context context) {
		super(context);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.float_window_big, this);
		view = findViewById(R.id.big_window_layout);
		// Static, so every construction overwrites the size with the layout params of the inflated
		// panel.
		viewWidth = view.getLayoutParams().width;
		viewHeight = view.getLayoutParams().height;
		memory_info = (RelativeLayout) findViewById(R.id.memory_info);
		updata_count = (TextView) findViewById(R.id.updata_count);
		junk_clean = (ImageView) findViewById(R.id.junk_clean);
		more_manager = (ImageView) findViewById(R.id.more_manager);
		functionView = findViewById(R.id.function_view);
		searchView = findViewById(R.id.search_view);
		// Must run after the findViewById calls, because startAnimation uses those views.
		init();
	}

	private void init() {
		startAnimation();
		memory_info.setOnClickListener(this);
	}

	private class locaAnimationListener implements Animation.AnimationListener {
		@Override
		public void onAnimationEnd(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	/**
	 * 开启悬浮框弹出的动画
	 */
	private void startAnimation() {
		// The panel fades from 0 to 1 and grows from 90% to full size around its centre over 500
		// ms. fillAfter keeps the final state.
		AnimationSet animation1 = new AnimationSet(true);
		Animation alpha = new AlphaAnimation(0.0f, 1.0f);
		alpha.setDuration(500);
		alpha.setFillAfter(true);
		Animation scale = new ScaleAnimation(0.9f, 1.0f, 0.9f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		scale.setDuration(500);
		scale.setFillAfter(true);
		animation1.addAnimation(alpha);
		animation1.addAnimation(scale);
		view.startAnimation(animation1);

		// The inner items wait 400 ms and animate for 400 ms, so they appear between 400 and 800
		// ms, after most of the panel is shown. They grow from 80%. One set is shared by three
		// views, while functionView and searchView get only the fade.
		AnimationSet animation2 = new AnimationSet(true);
		Animation alpha1 = new AlphaAnimation(0.0f, 1.0f);
		alpha1.setStartOffset(400);
		alpha1.setDuration(400);
		alpha1.setFillAfter(true);
		Animation scale1 = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		scale1.setStartOffset(400);
		scale1.setDuration(400);
		scale1.setFillAfter(true);
		animation2.addAnimation(alpha1);
		animation2.addAnimation(scale1);
		updata_count.startAnimation(animation2);
		junk_clean.startAnimation(animation2);
		more_manager.startAnimation(animation2);
		functionView.startAnimation(alpha1);
		searchView.startAnimation(alpha1);

	}

	/**
	 * 视图缩小并淡出的动画效果
	 * 
	 * @param cpuOccInfo
	 */
	private void TextViewAnimation(View cpuOccInfo) {
		// Shrinks the view to nothing around its centre over 500 ms and fades it out over the
		// first 300 ms.
		AnimationSet set = new AnimationSet(true);
		ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnim.setDuration(500);
		AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
		alphaAnim.setDuration(300);
		set.addAnimation(scaleAnim);
		set.addAnimation(alphaAnim);
		set.setAnimationListener(new locaAnimationListener());
		cpuOccInfo.startAnimation(set);
	}

	/**
	 * 按返回键时关闭大悬浮窗，重新显示小悬浮窗
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// A back press arrives as DOWN and then UP. Only UP swaps the windows; DOWN goes to the
		// default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				// The big window is removed before the small one is created, so only one of them
				// is shown at a time.
				TimerWindowManager.removeBigWindow(context);
				TimerWindowManager.createSmallWindow(context);
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		Rect rect = new Rect();
		view.getGlobalVisibleRect(rect);
		// Only a release outside the panel closes it. Other touches return false so they are not
		// consumed.
		if (!rect.contains(x, y)) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				TimerWindowManager.removeBigWindow(context);
				TimerWindowManager.createSmallWindow(context);
				return true;
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {

	}

	private void startRomateAnim(View cleanImage) {

	}

	private void rocketOutAnimation() {

	}

}
