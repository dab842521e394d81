/*
 * Keeps a list of Tag objects in step with one inflated child per tag, added in the same order, so
 * a tag's list index is its child index. Each child takes its colors and corner radius from its
 * Tag, and its text padding from attributes read once in the constructor. Measuring and placing go
 * through the same line-wrapping walk, so both passes break lines at the same tags; only the
 * measure pass measures the children.
 */
package com.talbeno.daniujia.ui.views.tagview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talbeno.daniujia.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays tags out left to right, wrapping to a new line when a tag no longer fits. A deletable
 * tag shows a delete button that reports to the OnTagDeleteListener; the tag itself stays until
 * the tags are set again.
 */
public class TagView extends ViewGroup {

    private int mLineMargin;
    private int mTagMargin;
    private int mTextPaddingLeft;
    private int mTextPaddingRight;
    private int mTextPaddingTop;
    private int mTextPaddingBottom;

    private List<Tag> mTags = new ArrayList<Tag>();
    private OnTagDeleteListener mDeleteListener;

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TagView);
        // Attributes not set in XML fall back to these dp defaults, which dp2px converts and
        // truncates to whole pixels.
        mLineMargin = a.getDimensionPixelSize(R.styleable.TagView_lineMargin, dp2px(5));
        mTagMargin = a.getDimensionPixelSize(R.styleable.TagView_tagMargin, dp2px(5));
        mTextPaddingLeft = a.getDimensionPixelSize(R.styleable.TagView_textPaddingLeft, dp2px(8));
        mTextPaddingRight = a.getDimensionPixelSize(R.styleable.TagView_textPaddingRight, dp2px(8));
        mTextPaddingTop = a.getDimensionPixelSize(R.styleable.TagView_textPaddingTop, dp2px(5));
        mTextPaddingBottom = a.getDimensionPixelSize(R.styleable.TagView_textPaddingBottom, dp2px(5));
        a.recycle();
    }

    public void setOnTagDeleteListener(OnTagDeleteListener listener) {
        mDeleteListener = listener;
    }

    public void addTags(List<Tag> tags) {
        for (Tag tag : tags) {
            addTag(tag);
        }
    }

    public void removeAllTags() {
        mTags.clear();
        // Clears both together so the list and the children stay aligned.
        removeAllViews();
    }

    private void addTag(final Tag tag) {
        mTags.add(tag);
        // Inflated with this as parent only to get fitting layout params; addView below attaches
        // it.
        View item = LayoutInflater.from(getContext()).inflate(R.layout.tagview_item, this, false);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(tag.layoutColor);
        bg.setCornerRadius(tag.radius);
        item.setBackgroundDrawable(bg);

        TextView textTv = (TextView) item.findViewById(R.id.tv_tag_item_contain);
        textTv.setText(tag.text);
        textTv.setTextColor(tag.tagTextColor);
        textTv.setPadding(mTextPaddingLeft, mTextPaddingTop, mTextPaddingRight, mTextPaddingBottom);

        TextView deleteTv = (TextView) item.findViewById(R.id.tv_tag_item_delete);
        if (tag.isDeletable) {
            deleteTv.setVisibility(View.VISIBLE);
            deleteTv.setTextColor(tag.tagTextColor);
            deleteTv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDeleteListener != null) {
                        // indexOf compares with equals, which Tag does not override, so this is
                        // the position of this exact object; if the same object was added twice,
                        // the first index is reported.
                        mDeleteListener.onTagDeleted(tag, mTags.indexOf(tag));
                    }
                }
            });
        } else {
            deleteTv.setVisibility(View.GONE);
        }
        addView(item);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The full given width is used whatever the mode; the height is what the tags need,
        // limited by the height spec.
        int height = layoutTags(width, false);
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutTags(r - l, true);
    }

    /**
     * Measures (layout false) or places (layout true) the tags line by line; returns the height
     * they need.
     */
    private int layoutTags(int width, boolean layout) {
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!layout) {
                measureChild(child, MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // 放不下就换行
            if (x + w > width - getPaddingRight() && x > getPaddingLeft()) {
                // A tag wraps only if it is not already first on its line, so a tag wider than the
                // line sits alone. Example: width 300, no padding, margins 10, tags 120 wide and
                // 40 tall: the second ends at x 250, the third would reach 380 and moves to y 50,
                // and the height returned is 90.
                x = getPaddingLeft();
                y += lineHeight + mLineMargin;
                lineHeight = 0;
            }
            if (layout) {
                child.layout(x, y, x + w, y + h);
            }
            x += w + mTagMargin;
            lineHeight = Math.max(lineHeight, h);
        }
        // With no tags this is only the top and bottom padding.
        return y + lineHeight + getPaddingBottom();
    }

    private int dp2px(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
