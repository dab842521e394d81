/*
 * Draws a filled bar one tab wide whose left edge is the fractional page position times the tab
 * width; scroll() stores that position and redraws. Example: width 1080, page 0 scrolled 0.25
 * gives a tab of 540 and a bar from 135 to 675.
 */
package com.talbeno.daniujia.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.talbeno.daniujia.R;

/**
 * Underline under TAB_COUNT equal tabs; scroll() moves it with the ViewPager swipe.
 */
public class Indicator extends View {

    private static final int TAB_COUNT = 2;

    private Paint mPaint = new Paint();
    private float mPosition;

    public Indicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(getResources().getColor(R.color.theme_blue));
    }

    /**
     * position and offset as given to onPageScrolled.
     */
    public void scroll(int position, float offset) {
        mPosition = position + offset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float tabWidth = getWidth() / TAB_COUNT;
        float left = mPosition * tabWidth;
        canvas.drawRect(left, 0, left + tabWidth, getHeight(), mPaint);
    }
}
