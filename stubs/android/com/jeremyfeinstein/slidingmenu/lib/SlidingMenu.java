// Stand-in for SlidingMenu (jfeinstein10, com.jeremyfeinstein.slidingmenu.lib), which is not served.
// Own code written from MainActivity's calls: a container that takes over the activity's content and
// slides a left menu in over it, with a shade over the content faded by the fade degree.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int SLIDING_CONTENT = 1;

    private static final int SLIDE_DURATION_MS = 250;

    /**
     * Child order is menu, shade, content, so that activity.findViewById finds the menu's views
     * before any view of the content with the same id. Drawing and touch order are reversed in
     * getChildDrawingOrder, which puts the menu on top.
     */
    private final FrameLayout mMenuHolder;
    private final View mShade;
    private final FrameLayout mContentHolder;

    private boolean mSlidingEnabled = true;
    private int mTouchModeAbove = TOUCHMODE_FULLSCREEN;
    private float mFadeDegree = 0f;
    private int mBehindOffset = 0;
    private boolean mShowing = false;

    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private boolean mDragging = false;

    public SlidingMenu(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        mMenuHolder = new FrameLayout(context);
        mMenuHolder.setBackgroundColor(Color.WHITE);
        // Taps on empty parts of the menu must not fall through to the shade, which closes it.
        mMenuHolder.setClickable(true);
        mMenuHolder.setVisibility(View.GONE);

        mShade = new View(context);
        mShade.setBackgroundColor(Color.BLACK);
        mShade.setAlpha(0f);
        mShade.setVisibility(View.GONE);
        mShade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slideTo(false);
            }
        });

        mContentHolder = new FrameLayout(context);

        addView(mMenuHolder, new LayoutParams(0, LayoutParams.MATCH_PARENT, Gravity.LEFT));
        addView(mShade, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mContentHolder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setChildrenDrawingOrderEnabled(true);
    }

    /**
     * LEFT is the only mode this stand-in has.
     */
    public void setMode(int mode) {
        if (mode != LEFT) {
            throw new IllegalArgumentException("SlidingMenu mode must be LEFT");
        }
    }

    /**
     * Turns opening and closing by a horizontal drag on or off. toggle() works either way.
     */
    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
    }

    /**
     * TOUCHMODE_FULLSCREEN lets a drag anywhere on the content open the menu.
     */
    public void setTouchModeAbove(int touchMode) {
        mTouchModeAbove = touchMode;
    }

    /**
     * Opacity, 0 to 1, of the black shade laid over the content while the menu is fully open.
     */
    public void setFadeDegree(float fadeDegree) {
        mFadeDegree = Math.max(0f, Math.min(1f, fadeDegree));
        if (mShowing) {
            mShade.setAlpha(mFadeDegree);
        }
    }

    /**
     * Moves the activity's content views into this container and puts the container in their
     * place. Must be called after the activity's setContentView.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        if (slideStyle != SLIDING_CONTENT) {
            throw new IllegalArgumentException("SlidingMenu slide style must be SLIDING_CONTENT");
        }
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            mContentHolder.addView(child);
        }
        content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Width in pixels of the strip of content left uncovered when the menu is open. The menu is
     * as wide as this container less the offset.
     */
    public void setBehindOffset(int offset) {
        mBehindOffset = offset;
        requestLayout();
    }

    public void setMenu(int layoutRes) {
        mMenuHolder.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, mMenuHolder, true);
    }

    /**
     * Opens the menu when it is closed and closes it when it is open, sliding it from or to the
     * left edge.
     */
    public void toggle() {
        slideTo(!mShowing);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        LayoutParams lp = (LayoutParams) mMenuHolder.getLayoutParams();
        lp.width = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - mBehindOffset);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int drawingPosition) {
        return childCount - 1 - drawingPosition;
    }

    private int menuWidth() {
        int width = mMenuHolder.getLayoutParams().width;
        if (width <= 0) {
            width = Math.max(0, getWidth() - mBehindOffset);
        }
        return width;
    }

    /**
     * Slides the menu from where it is now to fully open or fully closed. A closed menu ends GONE,
     * so none of its views can be clicked.
     */
    private void slideTo(final boolean show) {
        mShowing = show;
        int width = menuWidth();
        mMenuHolder.animate().cancel();
        mShade.animate().cancel();
        if (show) {
            if (mMenuHolder.getVisibility() != View.VISIBLE) {
                mMenuHolder.setTranslationX(-width);
                mShade.setAlpha(0f);
            }
            mMenuHolder.setVisibility(View.VISIBLE);
            mShade.setVisibility(View.VISIBLE);
            if (width == 0) {
                // Not laid out yet: there is nothing to slide.
                mMenuHolder.setTranslationX(0f);
                mShade.setAlpha(mFadeDegree);
                return;
            }
            mMenuHolder.animate().translationX(0f).setDuration(SLIDE_DURATION_MS);
            mShade.animate().alpha(mFadeDegree).setDuration(SLIDE_DURATION_MS);
        } else {
            if (mMenuHolder.getVisibility() != View.VISIBLE || width == 0) {
                hideClosedMenu();
                return;
            }
            mMenuHolder.animate().translationX(-width).setDuration(SLIDE_DURATION_MS)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            if (!mShowing) {
                                hideClosedMenu();
                            }
                        }
                    });
            mShade.animate().alpha(0f).setDuration(SLIDE_DURATION_MS);
        }
    }

    private void hideClosedMenu() {
        mMenuHolder.setVisibility(View.GONE);
        mShade.setVisibility(View.GONE);
        mShade.setAlpha(0f);
    }

    /**
     * Whether a drag of (dx, dy) from the touch-down point should move the menu: rightwards to open
     * it, leftwards to close it, and mainly horizontal.
     */
    private boolean isMenuDrag(float dx, float dy) {
        if (!mSlidingEnabled || Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(dy)) {
            return false;
        }
        if (mShowing) {
            return dx < 0;
        }
        return dx > 0 && mTouchModeAbove == TOUCHMODE_FULLSCREEN;
    }

    /**
     * Makes the menu follow the finger while it is dragged.
     */
    private void followDrag(float dx) {
        int width = menuWidth();
        if (width == 0) {
            return;
        }
        mMenuHolder.animate().cancel();
        mShade.animate().cancel();
        float start = mShowing ? 0f : -width;
        float translation = Math.max(-width, Math.min(0f, start + dx));
        mMenuHolder.setVisibility(View.VISIBLE);
        mShade.setVisibility(View.VISIBLE);
        mMenuHolder.setTranslationX(translation);
        mShade.setAlpha(mFadeDegree * (1f + translation / width));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && isMenuDrag(ev.getX() - mDownX, ev.getY() - mDownY)) {
                    mDragging = true;
                    followDrag(ev.getX() - mDownX);
                }
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mSlidingEnabled && !mDragging) {
            return false;
        }
        float dx = ev.getX() - mDownX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && isMenuDrag(dx, ev.getY() - mDownY)) {
                    mDragging = true;
                }
                if (mDragging) {
                    followDrag(dx);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mDragging = false;
                    // A rightward drag opens, a leftward one closes.
                    slideTo(dx > 0);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    slideTo(mShowing);
                }
                return true;
            default:
                return true;
        }
    }
}
