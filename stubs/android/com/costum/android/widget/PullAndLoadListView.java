// Stand-in for PullAndLoadListView (com.costum.android.widget), which is not served. Own code written
// from MainActivity's calls: a PullToRefreshListView that asks for more rows when the user scrolls
// to its last row. It adds no footer row, so list positions stay the adapter's.
package com.costum.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.AbsListView;

public class PullAndLoadListView extends PullToRefreshListView {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private OnLoadMoreListener mOnLoadMoreListener;
    /**
     * True from onLoadMore until onLoadMoreComplete. No second load is asked for meanwhile.
     */
    private boolean mLoadingMore = false;

    private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
    private OnScrollListener mClientScrollListener;
    private int mTouchSlop;

    public PullAndLoadListView(Context context) {
        super(context);
        init(context);
    }

    public PullAndLoadListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullAndLoadListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mScrollState = scrollState;
                if (scrollState != SCROLL_STATE_IDLE && canScrollList(-1)) {
                    loadMoreIfAtEnd();
                }
                if (mClientScrollListener != null) {
                    mClientScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Only the user's own scrolling counts, not layout passes after data changes, nor a
                // pull down at the top of the list.
                if (mScrollState != SCROLL_STATE_IDLE && canScrollList(-1)) {
                    loadMoreIfAtEnd();
                }
                if (mClientScrollListener != null) {
                    mClientScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    /**
     * The list keeps its own scroll listener; one set here is called after it.
     */
    @Override
    public void setOnScrollListener(OnScrollListener l) {
        mClientScrollListener = l;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        mOnLoadMoreListener = onLoadMoreListener;
    }

    public void onLoadMoreComplete() {
        mLoadingMore = false;
    }

    /**
     * Calls onLoadMore once when the last row is on screen, unless a load or refresh is running.
     */
    private void loadMoreIfAtEnd() {
        int count = getCount();
        if (mOnLoadMoreListener == null || mLoadingMore || isRefreshing() || count == 0
                || getChildCount() == 0) {
            return;
        }
        if (getLastVisiblePosition() == count - 1) {
            mLoadingMore = true;
            mOnLoadMoreListener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // An upward drag on a list whose rows all fit scrolls nothing, so it is checked here as
        // well as in the scroll listener. mDownY is noted by PullToRefreshListView.
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && mDownY - ev.getY() > mTouchSlop) {
            loadMoreIfAtEnd();
        }
        return super.onTouchEvent(ev);
    }
}
