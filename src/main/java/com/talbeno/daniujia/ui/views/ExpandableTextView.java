/*
 * A TextView that shows three lines of text and switches between three and fifty lines on each
 * tap. When the text has more than three lines, it draws a down or up arrow bitmap, centred, in a
 * 10dp strip of bottom padding. The click listener and onDraw share lineNum, so the arrow always
 * matches the current collapsed or expanded state.
 */
package com.talbeno.daniujia.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.talbeno.daniujia.R;

public class ExpandableTextView extends TextView {

    private static int MIN_LINE_NUM = 3;
    private static int MAX_LINE_NUM = 50;
    private int lineNum = MIN_LINE_NUM;
    private Bitmap bitmapUp;
    private Bitmap bitmapDown;

    public ExpandableTextView(Context context, AttributeSet attrs){
        super(context, attrs);
        setMaxLines(lineNum);
        bitmapDown = BitmapFactory.decodeResource(getResources(), R.drawable.tv_expand_down);
        bitmapUp = BitmapFactory.decodeResource(getResources(), R.drawable.tv_expand_up);

        int paddingBottom = dp2px(10);
        // Reserves the 10dp strip where onDraw draws the arrow, at getHeight() − dp2px(10).
        setPadding(0, 0, 0, paddingBottom);

        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (lineNum == MIN_LINE_NUM) {
                    lineNum = MAX_LINE_NUM;
                } else {
                    lineNum = MIN_LINE_NUM;
                }
                setMaxLines(lineNum);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With three lines or fewer there is nothing to expand, so the view draws no arrow and
        // only draws its text.
        if (getLineCount() <= MIN_LINE_NUM) {
            super.onDraw(canvas);
        } else {
            // A down arrow means the view can expand. An up arrow means it is showing up to fifty
            // lines and can collapse.
            if (lineNum == MIN_LINE_NUM) {
                canvas.drawBitmap(bitmapDown,
                        getWidth() / 2 - bitmapDown.getWidth() / 2,
                        getHeight() - dp2px(10), null);
            } else {
                canvas.drawBitmap(bitmapUp,
                        getWidth() / 2 - bitmapUp.getWidth() / 2,
                        getHeight() - dp2px(10), null);
            }
            super.onDraw(canvas);
        }
    }

    private int dp2px(float dpValue) {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        float scale = dm.density;
        // Rounds to the nearest pixel. For example, 10dp at density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dpValue * scale + 0.5f);
    }

}
