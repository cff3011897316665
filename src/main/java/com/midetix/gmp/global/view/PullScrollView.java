/*
 * Lets the ScrollView's first child be dragged past the top or bottom edge at half the finger
 * distance. The child springs back to its laid-out position when the finger lifts or leaves the
 * view. onLayout records the child's normal bounds, dispatchTouchEvent moves the child relative to
 * them, and boundBack animates it home and clears the drag state. A downward pull of more than 200
 * pixels fires ResultListener on release.
 */
package com.midetix.gmp.global.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

public class PullScrollView extends ScrollView {

    private View mContentView;
    private Rect mOriginalRect = new Rect();
    private boolean mCanPullUp = false;
    private boolean mCanPullDown = false;
    private boolean mIsMoved = false;
    private float mStartY;

    private static final float MOVE_FACTOR = 0.5f;
    private static final int ANIM_TIME = 200;

    public PullScrollView(Context context) {
        super(context);
    }

    public PullScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0) {
            mContentView = getChildAt(0);
        }
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mContentView == null)
            return;
        // Saved on every layout so that the drag offsets and boundBack always work from the
        // child's unshifted position.
        mOriginalRect.set(mContentView.getLeft(), mContentView.getTop(),
                mContentView.getRight(), mContentView.getBottom());
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mContentView == null)
            return super.dispatchTouchEvent(ev);

        // 如果触摸超出边界后拦截此次事件
        if (ev.getY() >= getHeight() || ev.getY() <= 0) {
            if (mIsMoved)
                boundBack(0);
            return true;
        }

        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mCanPullDown = isCanPullDown();
                mCanPullUp = isCanPullUp();
                mStartY = ev.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                // If the drag began mid-scroll, the edges are rechecked on each move and the start
                // point is reset, so the offset counts only from where an edge was reached.
                if (!mCanPullUp && !mCanPullDown) {
                    mStartY = ev.getY();
                    mCanPullDown = isCanPullDown();
                    mCanPullUp = isCanPullUp();
                }
                int deltaY = (int) (ev.getY() - mStartY);
                boolean shouldMove = (mCanPullDown && deltaY > 0)
                        || (mCanPullUp && deltaY < 0)
                        || (mCanPullUp && mCanPullDown);
                if (shouldMove) {
                    // Half the finger distance: an 80-pixel drag shifts the child by 40.
                    int offset = (int) (deltaY * MOVE_FACTOR);
                    mContentView.layout(mOriginalRect.left, mOriginalRect.top + offset,
                            mOriginalRect.right, mOriginalRect.bottom + offset);
                    mIsMoved = true;
                }
                break;

            case MotionEvent.ACTION_UP:
                // This is finger start minus end, so a downward drag is negative: starting at 100
                // and lifting at 350 gives -250.
                int upDeltaY = (int) (mStartY - ev.getY());
                boundBack(upDeltaY);
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    public interface ResultListener {
        void onResult();
    }

    public ResultListener mResultListener;

    public void setResultListener(ResultListener mResultListener) {
        this.mResultListener = mResultListener;
    }

    private void boundBack(int deltaY) {
        if (!mIsMoved)
            return;
        // ANIM_TIME also serves as the pixel threshold here; -250 is below -200, so the listener
        // fires, while -150 would not.
        if (null != mResultListener && deltaY < -ANIM_TIME) {
            mResultListener.onResult();
        }

        // Animates from the child's current top to its original top while layout snaps it back at
        // once, so the return is drawn as a slide.
        TranslateAnimation anim = new TranslateAnimation(0, 0,
                mContentView.getTop(), mOriginalRect.top);
        anim.setDuration(ANIM_TIME);
        mContentView.setAnimation(anim);
        mContentView.layout(mOriginalRect.left, mOriginalRect.top,
                mOriginalRect.right, mOriginalRect.bottom);
        mCanPullDown = false;
        mCanPullUp = false;
        mIsMoved = false;
    }

    // 判断是否滚动到顶部
    private boolean isCanPullDown() {
        return getScrollY() == 0
                || mContentView.getHeight() < getHeight() + getScrollY();
    }

    // 判断是否可以上拉
    private boolean isCanPullUp() {
        // True when the view is scrolled to the bottom or when the content does not fill the view.
        return getScrollY() >= mContentView.getHeight() - getHeight()
                || mContentView.getHeight() < getHeight() + getScrollY();
    }
}
