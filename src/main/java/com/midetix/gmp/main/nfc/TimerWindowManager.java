/*
 * Keeps at most one small and one big overlay window in static fields, adding and removing them
 * through the system WindowManager. Each create method does nothing while its window already
 * exists. Each remove method clears its field, so a later create builds a new view. Both windows
 * use windowParams, which places them above other apps at a pixel offset from the screen's top
 * left.
 */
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

	/**
	 * Non-null exactly while the small window is added through this class.
	 */
	private static TimerWindowSmallView smallWindow;
	/**
	 * The same params object is given to the small view through setParams, so both refer to one
	 * instance.
	 */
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
		// Not touch modal and not focusable, so touches outside the window and key events go to
		// whatever is below it.
		smallWindowParams = windowParams(LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE,
				TimerWindowSmallView.viewWidth, TimerWindowSmallView.viewHeight, screenWidth, screenHeight / 2);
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
		// Centred on screen: for example, a 1080x1920 screen and a 600x400 view give x 240 and y
		// 760.
		windowManager.addView(bigWindow, windowParams(LayoutParams.FLAG_NOT_TOUCH_MODAL, FloatWindowBigView.viewWidth,
				FloatWindowBigView.viewHeight, (screenWidth - FloatWindowBigView.viewWidth) / 2,
				(screenHeight - FloatWindowBigView.viewHeight) / 2));
	}

	public static void removeBigWindow(Context context) {
		if (bigWindow != null) {
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			windowManager.removeView(bigWindow);
			bigWindow = null;
		}
	}

	/**
	 * 悬浮窗参数：覆盖在其他应用之上，以屏幕左上角为原点
	 */
	private static LayoutParams windowParams(int flags, int width, int height, int x, int y) {
		LayoutParams params = new LayoutParams();
		// TYPE_PHONE is not accepted for overlays from Android O on, so the type is chosen by SDK
		// level. Either type needs the overlay permission to be granted.
		params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? LayoutParams.TYPE_APPLICATION_OVERLAY
				: LayoutParams.TYPE_PHONE;
		params.format = PixelFormat.RGBA_8888;
		params.flags = flags;
		// LEFT|TOP makes x and y offsets from the top-left corner rather than from the centre.
		params.gravity = Gravity.LEFT | Gravity.TOP;
		params.width = width;
		params.height = height;
		params.x = x;
		params.y = y;
		return params;
	}

}
