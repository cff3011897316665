/*
 * Holds the small draggable floating window whose chronometer counts up from the current user's
 * sign time. The constructor queries records with SIGNSTATE '1' for the stored "userAccount",
 * takes the first and sets the chronometer base back by the time already elapsed. onTouchEvent
 * moves the window by writing into mParams, so setParams must be given the window's layout params
 * before any drag. A release after a move places the window at the left or right edge; a release
 * with no movement swaps to the big window through TimerWindowManager.
 */
package com.midetix.gmp.main.nfc;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.LinearLayout;

import com.ab.util.AbAppUtil;
import com.ab.util.AbSharedUtil;
import com.midetix.gmp.R;
import com.midetix.gmp.db.DBHelper;
import com.midetix.gmp.entity.YSJLTask;
import com.midetix.gmp.entity.dao.CommonDao;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * 桌面最小的悬浮框显示
 * 
 */
public class TimerWindowSmallView extends LinearLayout {
	/**
	 * 记录小悬浮窗的宽度
	 */
	public static int viewWidth;
	/**
	 * Offset of the finger inside the view at ACTION_DOWN. Subtracting it keeps the grab point
	 * under the finger while dragging.
	 */
	private float xInView;
	public static int viewHeight;
	private static int statusBarHeight;
	private float xInScreen;
	private float yInScreen;
	/**
	 * Raw screen position at ACTION_DOWN, used for the drag threshold and for telling a tap from a
	 * drag.
	 */
	private float xDownInScreen;
	private float yDownInScreen;
	private Context context;
	private int screenWith;
	private float yInView;
	private View smallWindowLayout;
	/**
	 * 小悬浮窗的参数
	 */
	private WindowManager.LayoutParams mParams;
	private WindowManager windowManager;
	private boolean isPressed;
	private Chronometer mChronometer;

	public TimerWindowSmallView(Context context) {
		super(context);
		this.context = context;
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater.from(context).inflate(R.layout.timer_window, this);
		smallWindowLayout = findViewById(R.id.small_window_layout);
		viewWidth = smallWindowLayout.getLayoutParams().width;
		viewHeight = smallWindowLayout.getLayoutParams().height;
		DisplayMetrics displayMetrics = AbAppUtil.getDisplayMetrics(context);
		screenWith = displayMetrics.widthPixels;
		mChronometer = (Chronometer) findViewById(R.id.chronometer);
		// %s is replaced by the elapsed time, for example "维保计时:05:30".
		mChronometer.setFormat("维保计时:%s");
		CommonDao<YSJLTask> dao = new CommonDao<YSJLTask>(DBHelper.getDBHelper(context), YSJLTask.class);
		dao.startReadableDatabase();
		List<YSJLTask> list = dao.queryList("PERSONUNICODE=? and SIGNSTATE='1'", new String[] { AbSharedUtil.getString(
				context, "userAccount") });
		dao.closeDatabase();
		// With no matching record, the chronometer is never started.
		if (list != null && list.size() > 0) {
			String signTime = list.get(0).getLSIGNTIME();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
			long start = 0;
			try {
				// Elapsed milliseconds since sign-in. Signed 10:00:00 and now 10:05:30 gives
				// 330000, and the base below is set 330000 ms in the past, so the display starts
				// at 05:30. If parsing fails, start stays 0 and counting begins at 00:00.
				start = System.currentTimeMillis() - sdf.parse(signTime).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			mChronometer.setBase(SystemClock.elapsedRealtime() - start);
			mChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {

				@Override
				public void onChronometerTick(Chronometer chronometer) {
					long time = (SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000;
				}
			});
			mChronometer.start();
		}

	}

	/**
	 * 将小悬浮窗的参数传入，用于更新小悬浮窗的位置。
	 * 
	 * @param params
	 *            小悬浮窗的参数
	 */
	public void setParams(WindowManager.LayoutParams params) {
		mParams = params;
	}

	/**
	 * 更新小悬浮窗的在屏幕中的位置。
	 */
	private void updateViewPosition() {
		// The window's top-left is the finger's raw position minus the grab offset.
		mParams.x = (int) (xInScreen - xInView);
		mParams.y = (int) (yInScreen - yInView);
		windowManager.updateViewLayout(this, mParams);
	}

	/**
	 * 打开大悬浮窗，同时关闭小悬浮窗。
	 */
	private void openBigWindow() {
		TimerWindowManager.createBigWindow(getContext());
		TimerWindowManager.removeSmallWindow(getContext());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			isPressed = true;
			xInView = event.getX();
			yInView = event.getY();
			xDownInScreen = event.getRawX();
			yDownInScreen = event.getRawY();
			xInScreen = event.getRawX();
			yInScreen = event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			xInScreen = event.getRawX();
			yInScreen = event.getRawY();
			// Only horizontal distance from the press point counts. At density 2, dip2px(10) is 20
			// px, so the window first follows after 20 px of sideways travel. From then on every
			// move updates it, because the press point does not change.
			float marg = Math.abs(xDownInScreen - xInScreen);
			if (marg > dip2px(10)) {
				updateViewPosition();
			}
			break;
		case MotionEvent.ACTION_UP:
			isPressed = false;
			// 松手时贴靠到屏幕左侧或右侧
			if (xDownInScreen != xInScreen || yDownInScreen != yInScreen) {
				// If the window's left edge is in the left half, x becomes 0; otherwise x becomes
				// the screen width. On a 1080 px screen, a left edge at 400 gives 0 and one at 700
				// gives 1080.
				if (xInScreen - xInView <= screenWith / 2) {
					xInScreen = xInView;
				} else {
					xInScreen = screenWith + xInView;
				}
				updateViewPosition();

			} else {
				// 未移动即为点击，打开大悬浮窗
				openBigWindow();
			}
			break;
		}

		// Consuming every event keeps the MOVE and UP events coming to this view.
		return true;
	}

	/**
	 * dip转换px
	 * 
	 * @param dip
	 *            传入dip
	 * @return 返回对应的px值
	 */
	public int dip2px(float dip) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel before truncation: 10 dip at density 1.5 gives
		// 15.5, truncated to 15.
		return (int) (dip * scale + 0.5f);
	}

	/**
	 * 数据库的时间更新
	 * 
	 * @param context
	 * @param time
	 */
	private void updateTime(Context context, String time) {
		SQLiteDatabase database = DBHelper.getDBHelper(context).getWritableDatabase();
		// Updates every record for the current account with SIGNSTATE '1', then closes the
		// writable database.
		String sql = "update gmp_YSJLTask set TOTALTIME = ? where PERSONUNICODE=? and SIGNSTATE = '1'";
		database.execSQL(sql, new Object[] { time, AbSharedUtil.getString(context, "userAccount") });
		database.close();
	}

}
