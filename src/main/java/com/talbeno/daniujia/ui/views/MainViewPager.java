package com.talbeno.daniujia.ui.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Main tab pager: pages change only through setCurrentItem (the bottom bar), not by swiping.
 */
public class MainViewPager extends ViewPager {

    private boolean inMeasure;

    public MainViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The pager never intercepts touches, so they all go to the pages and swipes inside them
        // still work.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false also stops the pager dragging pages when a touch reaches it directly.
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The flag covers only the super call. Views added after it returns go through
        // ViewPager.addView.
        inMeasure = true;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        inMeasure = false;
    }

    /**
     * A page added while this pager measures is measured with the others at the end of onMeasure.
     * ViewPager would measure it at once, inside this pager's fragment transaction, and the Q&A
     * tab's own pager would then start a transaction of its own in there.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (inMeasure) {
            // addViewInLayout needs layout params that this pager accepts, so any others are
            // converted first.
            addViewInLayout(child, index, checkLayoutParams(params) ? params : generateLayoutParams(params));
        } else {
            super.addView(child, index, params);
        }
    }
}
