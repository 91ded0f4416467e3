// Stand-in for SwipeMenuItem of SwipeMenuListView (baoyz, com.baoyz.swipemenulistview), which is not
// served. Own code written from NotificationActivity's calls: the look of one swipe menu button.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.Color;

public class SwipeMenuItem {

    private int mBackground = 0;
    private int mWidth = 0;
    private String mTitle;
    private int mTitleSize = 16;
    private int mTitleColor = Color.BLACK;

    /**
     * The buttons are built later with the list's own context.
     */
    public SwipeMenuItem(Context context) {
    }

    /**
     * A drawable resource id.
     */
    public void setBackground(int resId) {
        mBackground = resId;
    }

    /**
     * Width in pixels.
     */
    public void setWidth(int width) {
        mWidth = width;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Size in sp.
     */
    public void setTitleSize(int titleSize) {
        mTitleSize = titleSize;
    }

    public void setTitleColor(int titleColor) {
        mTitleColor = titleColor;
    }

    int getBackground() {
        return mBackground;
    }

    int getWidth() {
        return mWidth;
    }

    String getTitle() {
        return mTitle;
    }

    int getTitleSize() {
        return mTitleSize;
    }

    int getTitleColor() {
        return mTitleColor;
    }
}
