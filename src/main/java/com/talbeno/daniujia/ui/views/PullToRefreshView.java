/*
 * Watches touches on their way to the single content child without ever taking them. When an
 * upward drag goes past the touch slop while the child can scroll no further down, it starts a
 * load. The footer is added below the child after inflation and shown when a load starts.
 * onFooterRefreshComplete hides it and clears the flag that stops repeated loads.
 */
package com.talbeno.daniujia.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbeno.daniujia.R;

/**
 * Vertical layout around one scrolling child (ScrollView or ListView). Pulling up when the
 * child is at its bottom shows the footer and calls the OnFooterRefreshListener, once, until
 * onFooterRefreshComplete().
 */
public class PullToRefreshView extends LinearLayout {

    private View mFooterView;
    private boolean mPullToRefreshEnable = true;
    private boolean mPullToLoadEnable = true;
    private boolean mLoading;
    private float mDownY;
    private int mTouchSlop;
    private OnFooterRefreshListener mFooterRefreshListener;

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // 内容占满剩余高度，尾部加在下面
        LayoutParams lp = (LayoutParams) getChildAt(0).getLayoutParams();
        // Needs at least one child from XML; child 0 must be the scrolling content, because this
        // line and the touch check both use it.
        lp.height = 0;
        lp.weight = 1;
        mFooterView = LayoutInflater.from(getContext()).inflate(R.layout.refresh_footer, this, false);
        ((TextView) mFooterView.findViewById(R.id.pull_to_load_text)).setText(R.string.pull_to_refresh_footer_refreshing_label);
        // The footer label is set once above and stays the same.
        mFooterView.setVisibility(View.GONE);
        addView(mFooterView);
    }

    /**
     * 下拉刷新没有对应的监听，这里只记下开关
     */
    public void setPullToRefreshEnable(boolean enable) {
        mPullToRefreshEnable = enable;
    }

    public void setPullToLoadEnable(boolean enable) {
        mPullToLoadEnable = enable;
    }

    public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
        mFooterRefreshListener = listener;
    }

    public void onFooterRefreshComplete() {
        mLoading = false;
        mFooterView.setVisibility(View.GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // 内容已到底还在上拉：开始加载
                if (mPullToLoadEnable && !mLoading && mDownY - ev.getY() > mTouchSlop
                        && !getChildAt(0).canScrollVertically(1)) {
                    // canScrollVertically(1) false means the child is at its bottom. Example: slop
                    // 24 px, finger moved from 800 to 770: 30 > 24, so the load starts.
                    mLoading = true;
                    mFooterView.setVisibility(View.VISIBLE);
                    // Without a listener the footer still shows, and mLoading stays set until
                    // onFooterRefreshComplete.
                    if (mFooterRefreshListener != null) {
                        mFooterRefreshListener.onFooterRefresh();
                    }
                }
                break;
        }
        // Always false, so events keep going to the child, which scrolls as usual.
        return false;
    }

    public interface OnFooterRefreshListener {
        void onFooterRefresh();
    }
}
