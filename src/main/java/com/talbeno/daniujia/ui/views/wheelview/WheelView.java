/*
 * Draws the items around mCurrentItem in fixed row steps from the middle, shifted by mOffset, over
 * a one-row highlight band. A drag adds its movement to mOffset and turns each half row of it into
 * a one-step setCurrentItem call, which clamps the index and informs the listeners. Release drops
 * the leftover offset so the wheel snaps back. A tap moves to the row under the finger.
 */
package com.talbeno.daniujia.ui.views.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.talbeno.daniujia.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Text wheel showing VISIBLE_ITEMS items of a WheelAdapter, the current one in the middle.
 * Dragging moves the current item, a tap selects the tapped item; on release the wheel snaps to
 * the current item. Every change of the current item is reported to the changing listeners.
 */
public class WheelView extends View {

    private static final int VISIBLE_ITEMS = 5;
    private static final int ITEM_HEIGHT_DP = 40;
    private static final int TEXT_SIZE_SP = 16;

    private WheelAdapter mAdapter;
    private int mCurrentItem;
    /** 拖动中未满一项的偏移 */
    private float mOffset;
    private float mDownY;
    private float mLastY;

    private Paint mPaint;
    private Drawable mCenterDrawable;
    private int mItemHeight;
    private int mTouchSlop;
    /**
     * Called in the order they were added, once per one-step change, so a long drag makes several
     * calls.
     */
    private List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
                getResources().getDisplayMetrics()));
        mItemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ITEM_HEIGHT_DP,
                getResources().getDisplayMetrics());
        mCenterDrawable = getResources().getDrawable(R.drawable.wheel_val);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Sets the items; the current item goes back to the first one without notifying listeners.
     */
    public void setAdapter(WheelAdapter adapter) {
        mAdapter = adapter;
        mCurrentItem = 0;
        mOffset = 0;
        invalidate();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    /**
     * Out-of-range indexes are clamped to the first or last item.
     */
    public void setCurrentItem(int index) {
        // With no items nothing changes and no redraw is requested.
        if (mAdapter == null || mAdapter.getItemsCount() == 0) {
            return;
        }
        index = Math.max(0, Math.min(index, mAdapter.getItemsCount() - 1));
        if (index != mCurrentItem) {
            int old = mCurrentItem;
            mCurrentItem = index;
            for (OnWheelChangedListener listener : mChangingListeners) {
                listener.onChanged(this, old, index);
            }
        }
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.add(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for exactly VISIBLE_ITEMS rows, which the parent's spec may shrink; the width is
        // the spec's default size.
        int height = resolveSize(mItemHeight * VISIBLE_ITEMS, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int centerY = getHeight() / 2;
        mCenterDrawable.setBounds(0, centerY - mItemHeight / 2, getWidth(), centerY + mItemHeight / 2);
        mCenterDrawable.draw(canvas);
        if (mAdapter == null) {
            return;
        }
        // Half of ascent plus descent is where the text's middle sits relative to the baseline;
        // subtracting it centres each line on its row.
        float textOffset = (mPaint.ascent() + mPaint.descent()) / 2;
        // half is 3 for five rows, so one extra row is drawn beyond each edge to fill the gap that
        // a partial drag opens.
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = mCurrentItem + i;
            if (index < 0 || index >= mAdapter.getItemsCount()) {
                continue;
            }
            mPaint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
            float y = centerY + i * mItemHeight + mOffset;
            canvas.drawText(mAdapter.getItem(index), getWidth() / 2, y - textOffset, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mAdapter == null) {
            return false;
        }
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = y;
                mLastY = y;
                // Keeps an enclosing scroll container from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                mOffset += y - mLastY;
                mLastY = y;
                // 偏移超过半项就换当前项，到头了不再换
                while (mOffset > mItemHeight / 2 && mCurrentItem > 0) {
                    // Example: rows 120 px, drag down 70 px: 70 > 60, so the offset becomes -50
                    // and the previous item is current. At the first or last item the loop stops
                    // and the offset keeps growing, so the text follows the finger past the end
                    // until release.
                    mOffset -= mItemHeight;
                    setCurrentItem(mCurrentItem - 1);
                }
                while (mOffset < -mItemHeight / 2 && mCurrentItem < mAdapter.getItemsCount() - 1) {
                    mOffset += mItemHeight;
                    setCurrentItem(mCurrentItem + 1);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // ACTION_CANCEL also comes here and only snaps back; a tap counts only on
                // ACTION_UP.
                mOffset = 0;
                // Tap example: height 600, rows 120, release at y 450: (450 - 300) / 120 = 1.25
                // rounds to 1, the item below the middle; setCurrentItem clamps taps past the
                // ends.
                if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(y - mDownY) < mTouchSlop) {
                    // 点击：选中被点的那一项
                    setCurrentItem(mCurrentItem + Math.round((y - getHeight() / 2) / mItemHeight));
                }
                invalidate();
                break;
        }
        // Consumes every event while an adapter is set; without one the press is refused and no
        // more events of that gesture arrive.
        return true;
    }
}
