package com.midetix.gmp.main.nfc;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

/**
 * 维保计时悬浮窗的管理：通过WindowManager添加和移除大、小悬浮窗
 */
public class TimerWindowManager {

	private static TimerWindowSmallView smallWindow;
	private static LayoutParams smallWindowParams;
	private static FloatWindowBigView bigWindow;

	/**
	 * 创建小悬浮窗，初始贴在屏幕右侧中部
	 */
	public static void createSmallWindow(Context context) {
		if (smallWindow != null) {
			return;
		}
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
		smallWindow = new TimerWindowSmallView(context);
		smallWindowParams = new LayoutParams();
		smallWindowParams.type = Build.VERSION.SDK_INT >= 26 ? LayoutParams.TYPE_APPLICATION_OVERLAY
				: LayoutParams.TYPE_PHONE;
		smallWindowParams.format = PixelFormat.RGBA_8888;
		smallWindowParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE;
		smallWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
		smallWindowParams.width = TimerWindowSmallView.viewWidth;
		smallWindowParams.height = TimerWindowSmallView.viewHeight;
		smallWindowParams.x = screenWidth;
		smallWindowParams.y = screenHeight / 2;
		smallWindow.setParams(smallWindowParams);
		windowManager.addView(smallWindow, smallWindowParams);
	}

	public static void removeSmallWindow(Context context) {
		if (smallWindow != null) {
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			windowManager.removeView(smallWindow);
			smallWindow = null;
		}
	}

	/**
	 * 创建大悬浮窗，位于屏幕中央；可获得焦点，以便返回键关闭它
	 */
	public static void createBigWindow(Context context) {
		if (bigWindow != null) {
			return;
		}
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
		bigWindow = new FloatWindowBigView(context);
		LayoutParams bigWindowParams = new LayoutParams();
		bigWindowParams.type = Build.VERSION.SDK_INT >= 26 ? LayoutParams.TYPE_APPLICATION_OVERLAY
				: LayoutParams.TYPE_PHONE;
		bigWindowParams.format = PixelFormat.RGBA_8888;
		bigWindowParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL;
		bigWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
		bigWindowParams.width = FloatWindowBigView.viewWidth;
		bigWindowParams.height = FloatWindowBigView.viewHeight;
		bigWindowParams.x = (screenWidth - FloatWindowBigView.viewWidth) / 2;
		bigWindowParams.y = (screenHeight - FloatWindowBigView.viewHeight) / 2;
		windowManager.addView(bigWindow, bigWindowParams);
	}

	public static void removeBigWindow(Context context) {
		if (bigWindow != null) {
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			windowManager.removeView(bigWindow);
			bigWindow = null;
		}
	}

}
