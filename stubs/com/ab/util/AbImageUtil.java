// Stand-in for the AndBase framework's AbImageUtil: a round (circle-cropped) copy of a bitmap, and a bitmap scaled to
// fit a width and height with its aspect ratio kept.
package com.ab.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

public class AbImageUtil {

	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int w = bitmap.getWidth(), h = bitmap.getHeight(), s = Math.min(w, h);
		Bitmap out = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(s / 2f, s / 2f, s / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int left = (w - s) / 2, top = (h - s) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + s, top + s), new Rect(0, 0, s, s), paint);
		return out;
	}

	public static Bitmap getScaleBitmap(Bitmap bitmap, int width, int height) {
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}
}
