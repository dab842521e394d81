/*
 * Clips the normal image drawing to a path rebuilt on every draw from the current size. The path
 * is an oval filling the view in oval mode, and otherwise a rectangle with the set corner radius.
 */
package com.talbeno.daniujia.ui.views.imageview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.talbeno.daniujia.R;

/**
 * ImageView clipped to a rounded rectangle (riv_corner_radius) or to an oval (riv_oval).
 */
public class RoundedImageView extends ImageView {

    private float mCornerRadius;
    private boolean mIsOval;
    private Path mClipPath = new Path();
    private RectF mRect = new RectF();

    public RoundedImageView(Context context) {
        // A view made in code starts with radius 0 and no oval, so nothing is rounded until a
        // setter is called.
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView);
        mCornerRadius = a.getDimension(R.styleable.RoundedImageView_riv_corner_radius, 0);
        mIsOval = a.getBoolean(R.styleable.RoundedImageView_riv_oval, false);
        a.recycle();
    }

    public void setCornerRadius(float radius) {
        mCornerRadius = radius;
        invalidate();
    }

    public void setOval(boolean oval) {
        mIsOval = oval;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Built from the current width and height, so a resize needs no extra handling.
        mRect.set(0, 0, getWidth(), getHeight());
        mClipPath.reset();
        if (mIsOval) {
            mClipPath.addOval(mRect, Path.Direction.CW);
        } else {
            mClipPath.addRoundRect(mRect, mCornerRadius, mCornerRadius, Path.Direction.CW);
        }
        // save and restore keep the clip to the image drawing; the background is drawn before
        // onDraw and is not clipped.
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
