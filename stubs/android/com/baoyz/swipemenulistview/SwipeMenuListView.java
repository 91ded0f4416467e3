// Stand-in for SwipeMenuListView (baoyz, com.baoyz.swipemenulistview), which is not served. Own code
// written from NotificationActivity's calls: a ListView whose rows show a menu of buttons at their
// right edge after a swipe to the left. Each adapter row is wrapped in a row holding the adapter's
// view and a hidden menu built by the creator for the row's view type; positions stay the adapter's.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.List;

public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        /**
         * Returning false closes the menu after the click.
         */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private MenuAdapter mMenuAdapter;
    private MenuRow mOpenRow;

    private int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private MenuRow mTouchRow;
    /**
     * True once the current gesture has been taken as a vertical scroll or a tap, so it can no
     * longer become a swipe.
     */
    private boolean mGestureDecided;
    private boolean mSwiping;
    /**
     * True for a gesture whose touch-down closed an open menu: the rest of it is ignored.
     */
    private boolean mSwallowing;

    private final DataSetObserver mCloseOnChange = new DataSetObserver() {
        @Override
        public void onChanged() {
            closeMenu();
        }

        @Override
        public void onInvalidated() {
            closeMenu();
        }
    };

    public SwipeMenuListView(Context context) {
        super(context);
        init(context);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        mOnMenuItemClickListener = onMenuItemClickListener;
    }

    /**
     * Hides the open menu, if there is one.
     */
    public void closeMenu() {
        if (mOpenRow != null) {
            mOpenRow.close();
            mOpenRow = null;
        }
    }

    /**
     * The adapter's rows are wrapped in menu rows; a change of its data closes the open menu.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        closeMenu();
        if (mMenuAdapter != null) {
            mMenuAdapter.getWrappedAdapter().unregisterDataSetObserver(mCloseOnChange);
            mMenuAdapter = null;
        }
        if (adapter != null) {
            adapter.registerDataSetObserver(mCloseOnChange);
            mMenuAdapter = new MenuAdapter(adapter);
        }
        super.setAdapter(mMenuAdapter);
    }

    private MenuRow rowAt(float x, float y) {
        int position = pointToPosition((int) x, (int) y);
        if (position == INVALID_POSITION) {
            return null;
        }
        View child = getChildAt(position - getFirstVisiblePosition());
        return child instanceof MenuRow ? (MenuRow) child : null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mGestureDecided = false;
                mSwiping = false;
                mSwallowing = false;
                mTouchRow = rowAt(ev.getX(), ev.getY());
                if (mOpenRow != null && !(mTouchRow == mOpenRow && mOpenRow.isOnMenu(ev.getX() - mOpenRow.getLeft()))) {
                    // A touch anywhere but on the open menu only closes it.
                    closeMenu();
                    mSwallowing = true;
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mSwallowing) {
                    return true;
                }
                float dx = ev.getX() - mDownX;
                float dy = ev.getY() - mDownY;
                if (!mGestureDecided) {
                    if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
                        mGestureDecided = true;
                        // Left opens a closed menu; either way moves an open one.
                        mSwiping = mTouchRow != null && mTouchRow.hasMenu() && (dx < 0 || mTouchRow == mOpenRow);
                        if (mSwiping) {
                            startSwipe(ev);
                        }
                    } else if (Math.abs(dy) > mTouchSlop) {
                        mGestureDecided = true;
                    }
                }
                if (mSwiping) {
                    mTouchRow.followDrag(dx, mTouchRow == mOpenRow);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSwallowing) {
                    mSwallowing = false;
                    return true;
                }
                if (mSwiping) {
                    mSwiping = false;
                    boolean open = ev.getActionMasked() == MotionEvent.ACTION_UP
                            ? ev.getX() - mDownX < 0
                            : mTouchRow == mOpenRow;
                    if (open) {
                        if (mOpenRow != mTouchRow) {
                            closeMenu();
                        }
                        mTouchRow.open();
                        mOpenRow = mTouchRow;
                    } else if (mTouchRow == mOpenRow) {
                        closeMenu();
                    } else {
                        mTouchRow.close();
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * The list and its rows forget the touch (no tap, press or long press), and no parent may take
     * it over.
     */
    private void startSwipe(MotionEvent ev) {
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    private void onMenuItemClicked(MenuRow row, int index) {
        int position = getPositionForView(row);
        if (position == INVALID_POSITION) {
            return;
        }
        boolean keepOpen = mOnMenuItemClickListener != null
                && mOnMenuItemClickListener.onMenuItemClick(position, row.mMenu, index);
        if (!keepOpen) {
            closeMenu();
        }
    }

    /**
     * Passes everything to the app's adapter; getView puts the adapter's view in a MenuRow.
     */
    private class MenuAdapter implements WrapperListAdapter {

        private final ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = mAdapter.getItemViewType(position);
            MenuRow row = null;
            if (convertView instanceof MenuRow && ((MenuRow) convertView).mMenu.getViewType() == viewType) {
                row = (MenuRow) convertView;
                // The row now shows another item: its menu starts closed.
                if (row == mOpenRow) {
                    closeMenu();
                } else {
                    row.close();
                }
            }
            View content = mAdapter.getView(position, row == null ? null : row.mContent, parent);
            if (row == null) {
                SwipeMenu menu = new SwipeMenu(viewType);
                if (mMenuCreator != null) {
                    mMenuCreator.create(menu);
                }
                row = new MenuRow(getContext(), menu);
            }
            row.setContent(content);
            return row;
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }
    }

    /**
     * One list row: the adapter's view, and over its right end the menu's buttons, GONE while the
     * menu is closed. Open, the adapter's view is shifted left by the menu's width.
     */
    private class MenuRow extends FrameLayout {

        final SwipeMenu mMenu;
        final LinearLayout mMenuView;
        View mContent;

        MenuRow(Context context, SwipeMenu menu) {
            super(context);
            mMenu = menu;
            setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            mMenuView = new LinearLayout(context);
            mMenuView.setOrientation(LinearLayout.HORIZONTAL);
            List<SwipeMenuItem> items = menu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                SwipeMenuItem item = items.get(i);
                TextView button = new TextView(context);
                button.setText(item.getTitle());
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
                button.setTextColor(item.getTitleColor());
                button.setGravity(Gravity.CENTER);
                if (item.getBackground() != 0) {
                    button.setBackgroundResource(item.getBackground());
                }
                final int index = i;
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onMenuItemClicked(MenuRow.this, index);
                    }
                });
                int width = item.getWidth() > 0 ? item.getWidth() : LinearLayout.LayoutParams.WRAP_CONTENT;
                mMenuView.addView(button, new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
            }
            mMenuView.setVisibility(View.GONE);
            addView(mMenuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
                    Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        }

        void setContent(View content) {
            if (content == mContent) {
                return;
            }
            if (mContent != null) {
                removeView(mContent);
            }
            mContent = content;
            // Below the menu, which is drawn over it.
            addView(content, 0);
        }

        boolean hasMenu() {
            return mMenuView.getChildCount() > 0;
        }

        int menuWidth() {
            int heightSpec = getHeight() > 0
                    ? MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            mMenuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightSpec);
            return mMenuView.getMeasuredWidth();
        }

        /**
         * Whether x, in this row's coordinates, lies on the shown menu.
         */
        boolean isOnMenu(float x) {
            if (mMenuView.getVisibility() != View.VISIBLE) {
                return false;
            }
            // Until the next layout pass the menu has no place yet; it will sit at the right edge.
            float left = mMenuView.getWidth() > 0
                    ? mMenuView.getLeft() + mMenuView.getTranslationX()
                    : getWidth() - menuWidth();
            return x >= left;
        }

        /**
         * Shifts the row by dx from closed, or from open when wasOpen, within the menu's width.
         */
        void followDrag(float dx, boolean wasOpen) {
            int width = menuWidth();
            float shift = Math.max(-width, Math.min(0f, (wasOpen ? -width : 0) + dx));
            mMenuView.setVisibility(View.VISIBLE);
            mMenuView.setTranslationX(width + shift);
            mContent.setTranslationX(shift);
        }

        void open() {
            mMenuView.setVisibility(View.VISIBLE);
            mMenuView.setTranslationX(0f);
            mContent.setTranslationX(-menuWidth());
        }

        void close() {
            mMenuView.setVisibility(View.GONE);
            mMenuView.setTranslationX(0f);
            if (mContent != null) {
                mContent.setTranslationX(0f);
            }
        }
    }
}
