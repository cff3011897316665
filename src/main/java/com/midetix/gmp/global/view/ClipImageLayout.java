/*
 * Holds an ImageView driven by a single Matrix, with a BorderView overlay that darkens everything
 * outside a centred square. setImageBitmap stores the bitmap and requests layout, and onLayout
 * then scales the image so it covers the square. After that, touch events change the same matrix:
 * one finger pans it and ScaleGestureDetector scales it about the pinch point. clip renders the
 * image view and cuts out the square. The square's side is the smaller of width and height minus
 * mPadding on both sides, the same formula BorderView uses.
 */
package com.midetix.gmp.global.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * 头像裁剪：图片可拖动、双指缩放，中间的正方形框内为裁剪区域
 */
public class ClipImageLayout extends RelativeLayout {

	private ImageView mImageView;
	private Matrix mMatrix = new Matrix();
	private Bitmap mBitmap;
	/**
	 * False until the first layout after a bitmap is set; this keeps later layouts from resetting
	 * the user's pan and zoom.
	 */
	private boolean mInited = false;
	/** 裁剪框距左右边的距离 */
	private int mPadding;
	private float mLastX, mLastY;
	private ScaleGestureDetector mScaleDetector;

	public ClipImageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 20dp converted to pixels, for example 40px at density 2.
		mPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
		mImageView = new ImageView(context);
		mImageView.setScaleType(ImageView.ScaleType.MATRIX);
		// The image view is added first so that BorderView, added second, draws on top of it.
		addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(new BorderView(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// postScale keeps earlier pans and zooms and scales about the midpoint of the
				// fingers.
				mMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
						detector.getFocusX(), detector.getFocusY());
				mImageView.setImageMatrix(mMatrix);
				return true;
			}
		});
	}

	public void setImageBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		mImageView.setImageBitmap(bitmap);
		// Reset so that the next onLayout fits the new bitmap from scratch.
		mInited = false;
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// 初始时图片铺满裁剪框并居中
		if (!mInited && mBitmap != null && getWidth() > 0) {
			// Skipped until the view has a size. The larger ratio is used so the bitmap's shorter
			// side fills the square. For example, a 1080x1920 view with 40px padding gives a side
			// of 1000. A 500x250 bitmap then gets max(2, 4) = 4, becoming 2000x1000, and is
			// centred in the view.
			int side = Math.min(getWidth(), getHeight()) - 2 * mPadding;
			float scale = Math.max((float) side / mBitmap.getWidth(), (float) side / mBitmap.getHeight());
			mMatrix.reset();
			mMatrix.postScale(scale, scale);
			mMatrix.postTranslate((getWidth() - mBitmap.getWidth() * scale) / 2,
					(getHeight() - mBitmap.getHeight() * scale) / 2);
			mImageView.setImageMatrix(mMatrix);
			mInited = true;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The scale detector sees every event first, so it tracks pinches that the switch below
		// ignores.
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Panning is skipped while a pinch is in progress or more than one finger is down.
			if (event.getPointerCount() == 1 && !mScaleDetector.isInProgress()) {
				mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
				mImageView.setImageMatrix(mMatrix);
			}
			// The last position is updated even when no pan happened, so the next one-finger move
			// does not jump.
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		}
		// Always consuming the event keeps the rest of the gesture coming to this view.
		return true;
	}

	/**
	 * 裁剪出正方形框内的图片
	 */
	public Bitmap clip() {
		// Only the image view is drawn, so the dim overlay and border are not in the result. The
		// output is side-by-side pixels at screen scale, not at the source bitmap's resolution. It
		// needs a laid-out view, since a zero width makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		mImageView.draw(new Canvas(bitmap));
		int side = Math.min(getWidth(), getHeight()) - 2 * mPadding;
		return Bitmap.createBitmap(bitmap, (getWidth() - side) / 2, (getHeight() - side) / 2, side, side);
	}

	/** 裁剪框：框外半透明遮罩，白色边框 */
	private class BorderView extends View {

		private Paint mPaint = new Paint();

		public BorderView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// The four filled rectangles cover the band above, the band below, and the strips left
			// and right of the square; the stroke then outlines the square.
			int side = Math.min(getWidth(), getHeight()) - 2 * mPadding;
			int left = (getWidth() - side) / 2;
			int top = (getHeight() - side) / 2;
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(Color.parseColor("#AA000000"));
			canvas.drawRect(0, 0, getWidth(), top, mPaint);
			canvas.drawRect(0, top + side, getWidth(), getHeight(), mPaint);
			canvas.drawRect(0, top, left, top + side, mPaint);
			canvas.drawRect(left + side, top, getWidth(), top + side, mPaint);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(2);
			mPaint.setColor(Color.WHITE);
			canvas.drawRect(left, top, left + side, top + side, mPaint);
		}
	}

}
