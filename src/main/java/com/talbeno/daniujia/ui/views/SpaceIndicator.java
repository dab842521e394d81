/*
 * Draws the same tab-wide bar as a plain indicator, but inset at both ends by SPACE_DP converted
 * to pixels at construction. Example: width 1080 on a density-3 screen gives a tab of 540 and an
 * inset of 90 px; at position 0.5 the tab starts at 270 and the bar runs from 360 to 720.
 */
package com.talbeno.daniujia.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.talbeno.daniujia.R;

/**
 * Like Indicator, but the underline leaves SPACE_DP free on each side of its tab.
 */
public class SpaceIndicator extends View {

    private static final int TAB_COUNT = 2;
    private static final int SPACE_DP = 30;

    private Paint mPaint = new Paint();
    private float mPosition;
    private float mSpace;

    public SpaceIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(getResources().getColor(R.color.theme_blue));
        mSpace = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SPACE_DP, getResources().getDisplayMetrics());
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
        canvas.drawRect(left + mSpace, 0, left + tabWidth - mSpace, getHeight(), mPaint);
    }
}
