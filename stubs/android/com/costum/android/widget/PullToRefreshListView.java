// Stand-in for PullToRefreshListView (com.costum.android.widget, the PullAndLoadListView library),
// which is not served. Own code written from MainActivity's calls: a ListView that asks for a
// refresh when it is dragged down while at its top. It adds no header row, so list positions stay
// the adapter's.
package com.costum.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener mOnRefreshListener;
    /**
     * True from onRefresh until onRefreshComplete. No second refresh is asked for meanwhile.
     */
    private boolean mRefreshing = false;

    private final int mPullDistance;
    /**
     * Where the last touch went down; PullAndLoadListView reads it too.
     */
    float mDownY;
    private boolean mDownAtTop = false;

    public PullToRefreshListView(Context context) {
        super(context);
        mPullDistance = pullDistance(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPullDistance = pullDistance(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPullDistance = pullDistance(context);
    }

    /**
     * How far, in pixels, the finger must travel down from the top of the list: three touch
     * slops.
     */
    private static int pullDistance(Context context) {
        return 3 * ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        mOnRefreshListener = onRefreshListener;
    }

    public void onRefreshComplete() {
        mRefreshing = false;
    }

    boolean isRefreshing() {
        return mRefreshing;
    }

    /**
     * Whether the first row is fully shown at the top, or the list is empty.
     */
    private boolean isAtTop() {
        if (getChildCount() == 0) {
            return true;
        }
        View first = getChildAt(0);
        return getFirstVisiblePosition() == 0 && first.getTop() >= getListPaddingTop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every touch-down passes here, also one that a row then takes from onTouchEvent.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
            mDownAtTop = isAtTop();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                // Released after a pull down that started at the top of the list.
                if (mDownAtTop && ev.getY() - mDownY >= mPullDistance && isAtTop()
                        && !mRefreshing && mOnRefreshListener != null) {
                    mRefreshing = true;
                    mOnRefreshListener.onRefresh();
                }
                mDownAtTop = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                mDownAtTop = false;
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }
}
