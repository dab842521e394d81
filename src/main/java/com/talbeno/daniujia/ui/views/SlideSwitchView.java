/*
 * Shows one of two drawables, chosen by the checked state and stretched over the view; the on
 * drawable's intrinsic size is the size it asks for in onMeasure. setClickable lets View's touch
 * handling turn a tap into performClick, which flips the state, tells the listener the new value
 * and then runs the normal click handling.
 */
package com.talbeno.daniujia.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.talbeno.daniujia.R;

/**
 * On/off switch. A tap toggles it and reports to the OnSwitchChangedListener; setChecked only
 * changes the state.
 */
public class SlideSwitchView extends View {

    private boolean mChecked;
    private Drawable mOnDrawable;
    private Drawable mOffDrawable;
    private OnSwitchChangedListener mListener;

    public SlideSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mOnDrawable = getResources().getDrawable(R.drawable.img_switch_on);
        mOffDrawable = getResources().getDrawable(R.drawable.img_switch_off);
        setClickable(true);
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
        invalidate();
    }

    public void setOnChangeListener(OnSwitchChangedListener listener) {
        mListener = listener;
    }

    @Override
    public boolean performClick() {
        // The state flips before the listener is called, so isChecked() inside the callback
        // already returns the new value.
        setChecked(!mChecked);
        if (mListener != null) {
            mListener.onSwitchChange(this, mChecked);
        }
        // Runs any OnClickListener after the switch listener has been told.
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(mOnDrawable.getIntrinsicWidth(), widthMeasureSpec),
                resolveSize(mOnDrawable.getIntrinsicHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable d = mChecked ? mOnDrawable : mOffDrawable;
        d.setBounds(0, 0, getWidth(), getHeight());
        d.draw(canvas);
    }

    public interface OnSwitchChangedListener {
        void onSwitchChange(SlideSwitchView switchView, boolean isChecked);
    }
}
