// Stand-in for the AndBase framework's AbPullToRefreshView: a vertical LinearLayout around one scrolling child (from
// the layout) with a header above and a footer below it. Pulling down while the child is at its top refreshes
// (OnHeaderRefreshListener); pulling up while it is at its end loads more (OnFooterLoadListener).
package com.ab.view.pullview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AbPullToRefreshView extends LinearLayout {

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(AbPullToRefreshView view);
	}

	public interface OnFooterLoadListener {
		void onFooterLoad(AbPullToRefreshView view);
	}

	private final TextView mHeaderView, mFooterView;
	private final int mBarHeight, mTouchSlop;
	private OnHeaderRefreshListener mHeaderListener;
	private OnFooterLoadListener mFooterListener;
	private boolean mPullRefreshEnable = true, mLoadMoreEnable = true, mBusy;
	private float mDownY;
	/** 1 pulling down, -1 pulling up, 0 none. */
	private int mPull;

	public AbPullToRefreshView(Context context) {
		this(context, null);
	}

	public AbPullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mBarHeight = (int) (50 * getResources().getDisplayMetrics().density + 0.5f);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// The header is a plain text bar; the AndBase view's header also shows an arrow, a
		// progress indicator and the last refresh time.
		mHeaderView = newBar(context, "下拉刷新");
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, mBarHeight);
		lp.topMargin = -mBarHeight;
		addView(mHeaderView, lp);
		mFooterView = newBar(context, "上拉加载更多");
	}

	private TextView newBar(Context context, String text) {
		TextView tv = new TextView(context);
		tv.setGravity(Gravity.CENTER);
		tv.setText(text);
		return tv;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		addView(mFooterView, new LayoutParams(LayoutParams.MATCH_PARENT, mBarHeight));
	}

	private void setOffset(int offset) {
		LayoutParams lp = (LayoutParams) mHeaderView.getLayoutParams();
		lp.topMargin = -mBarHeight + offset;
		mHeaderView.setLayoutParams(lp);
	}

	private boolean canStartPull(float dy) {
		View content = getChildCount() > 1 ? getChildAt(1) : null;
		if (mBusy || content == null || content == mFooterView) {
			return false;
		}
		if (dy > mTouchSlop && mPullRefreshEnable && mHeaderListener != null && !content.canScrollVertically(-1)) {
			mPull = 1;
		} else if (dy < -mTouchSlop && mLoadMoreEnable && mFooterListener != null && !content.canScrollVertically(1)) {
			mPull = -1;
		}
		return mPull != 0;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownY = ev.getRawY();
			mPull = 0;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mPull == 0) {
			return canStartPull(ev.getRawY() - mDownY);
		}
		return mPull != 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float dy = ev.getRawY() - mDownY;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getRawY();
			mPull = 0;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mPull == 0 && !canStartPull(dy)) {
				return true;
			}
			int offset = (int) (dy / 2);
			if (mPull == 1) {
				setOffset(Math.max(0, offset));
				mHeaderView.setText(offset >= mBarHeight ? "松开刷新" : "下拉刷新");
			} else {
				setOffset(Math.min(0, offset));
				mFooterView.setText(-offset >= mBarHeight ? "松开加载" : "上拉加载更多");
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mPull == 1 && dy / 2 >= mBarHeight) {
				headerRefreshing();
			} else if (mPull == -1 && -dy / 2 >= mBarHeight) {
				footerLoading();
			} else if (!mBusy) {
				setOffset(0);
			}
			mPull = 0;
			return true;
		}
		return true;
	}

	/** Shows the header as refreshing and calls the header listener. */
	public void headerRefreshing() {
		mBusy = true;
		setOffset(mBarHeight);
		mHeaderView.setText("正在刷新...");
		if (mHeaderListener != null) {
			mHeaderListener.onHeaderRefresh(this);
		}
	}

	private void footerLoading() {
		mBusy = true;
		setOffset(-mBarHeight);
		mFooterView.setText("正在加载...");
		if (mFooterListener != null) {
			mFooterListener.onFooterLoad(this);
		}
	}

	public void onHeaderRefreshFinish() {
		mBusy = false;
		setOffset(0);
		mHeaderView.setText("下拉刷新");
	}

	public void onFooterLoadFinish() {
		mBusy = false;
		setOffset(0);
		mFooterView.setText("上拉加载更多");
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mHeaderListener = listener;
	}

	public void setOnFooterLoadListener(OnFooterLoadListener listener) {
		mFooterListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		mPullRefreshEnable = enable;
	}

	public void setLoadMoreEnable(boolean enable) {
		mLoadMoreEnable = enable;
		mFooterView.setVisibility(enable ? VISIBLE : GONE);
	}
}
