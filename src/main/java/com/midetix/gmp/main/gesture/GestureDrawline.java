/*
 * Draws a 3x3 grid of points numbered 0 to 8 row by row and records the order in which a finger
 * passes over them. On lift, the joined digits are reported through GestureCallBack. In set mode
 * the code goes to onGestureCodeInput. In verify mode it is compared with mPassword, then
 * checkedSuccess or checkedFail is called, and a failure turns the drawing red. After any lift
 * with at least one point, touches are ignored until clearDrawlineState runs.
 */
package com.midetix.gmp.main.gesture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 九宫格手势：画出九个点和连线，手指抬起时得到按连接顺序排列的点序号串（如 "0125"）
 */
public class GestureDrawline extends View {

	private static final int NORMAL = 0;
	private static final int ERROR = 1;
	/**
	 * Centres of points 0 to 8, filled in onSizeChanged; before the first size is known they are
	 * all 0.
	 */
	private float[] mCenterX = new float[9];
	private float[] mCenterY = new float[9];
	private float mRadius;
	/**
	 * Point indices in the order they were hit; each index appears at most once.
	 */
	private List<Integer> mSelected = new ArrayList<Integer>();
	private float mMoveX, mMoveY;
	private boolean mIsVerify;
	private String mPassword;
	private GestureCallBack mCallBack;
	/**
	 * Set false by a lift that ends a gesture. While false, it blocks new input and the trailing
	 * line until clearDrawlineState runs.
	 */
	private boolean mEnable = true;
	private int mState = NORMAL;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GestureDrawline(Context context, boolean isVerify, String password, GestureCallBack callBack) {
		super(context);
		mIsVerify = isVerify;
		mPassword = password;
		mCallBack = callBack;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		float cellW = w / 3f;
		float cellH = h / 3f;
		// The radius is a quarter of the smaller cell side. For example, a 900x900 view has 300px
		// cells, centres at 150, 450 and 750, and a radius of 75. Point i sits in column i % 3 and
		// row i / 3, so point 5 is at (750, 450).
		mRadius = Math.min(cellW, cellH) / 4;
		for (int i = 0; i < 9; i++) {
			mCenterX[i] = cellW * (i % 3) + cellW / 2;
			mCenterY[i] = cellH * (i / 3) + cellH / 2;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Selected circles and lines use the error colour after a failed check and the normal
		// colour otherwise; unselected circles stay gray.
		int color = mState == ERROR ? Color.parseColor("#C70C1E") : Color.parseColor("#33B5E5");
		mPaint.setStrokeWidth(mRadius / 4);
		for (int i = 0; i < 9; i++) {
			boolean selected = mSelected.contains(i);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(selected ? color : Color.GRAY);
			canvas.drawCircle(mCenterX[i], mCenterY[i], mRadius, mPaint);
			if (selected) {
				mPaint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(mCenterX[i], mCenterY[i], mRadius / 3, mPaint);
			}
		}
		mPaint.setColor(color);
		// Lines join consecutive selected points in the order they were hit.
		for (int i = 1; i < mSelected.size(); i++) {
			int from = mSelected.get(i - 1);
			int to = mSelected.get(i);
			canvas.drawLine(mCenterX[from], mCenterY[from], mCenterX[to], mCenterY[to], mPaint);
		}
		// While input is open, one more line trails from the last point to the finger.
		if (mEnable && mSelected.size() > 0) {
			int last = mSelected.get(mSelected.size() - 1);
			canvas.drawLine(mCenterX[last], mCenterY[last], mMoveX, mMoveY, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mEnable) {
			return true;
		}
		mMoveX = event.getX();
		mMoveY = event.getY();
		// Pointer down and up events of extra fingers match none of these cases.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			for (int i = 0; i < 9; i++) {
				float dx = mMoveX - mCenterX[i];
				float dy = mMoveY - mCenterY[i];
				// A point is added when the touch is within mRadius of its centre. The test runs
				// only at each reported position, so a fast move can pass over a point without
				// selecting it.
				if (dx * dx + dy * dy <= mRadius * mRadius && !mSelected.contains(i)) {
					mSelected.add(i);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// A lift with no points selected leaves input open and reports nothing.
			if (mSelected.size() > 0) {
				mEnable = false;
				StringBuilder code = new StringBuilder();
				for (int i : mSelected) {
					code.append(i);
				}
				if (!mIsVerify) {
					mCallBack.onGestureCodeInput(code.toString());
				} else if (code.toString().equals(mPassword)) {
					mCallBack.checkedSuccess();
				} else {
					mState = ERROR;
					mCallBack.checkedFail();
				}
			}
			break;
		}
		invalidate();
		return true;
	}

	/**
	 * 延时清除已画的手势，清除后可以重新绘制
	 */
	public void clearDrawlineState(long delayTime) {
		// Runs on the UI thread after delayTime ms. Even a delay of 0 waits until the current
		// event handling has returned.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				mSelected.clear();
				mState = NORMAL;
				mEnable = true;
				invalidate();
			}
		}, delayTime);
	}

	public interface GestureCallBack {

		/** 用户设置/输入了手势密码 */
		public void onGestureCodeInput(String inputCode);

		/** 手势密码验证成功 */
		public void checkedSuccess();

		/** 手势密码验证失败 */
		public void checkedFail();
	}

}
