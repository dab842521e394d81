/*
 * Keeps a header hidden behind a negative top padding equal to its height. A downward drag from
 * the first row uncovers it, and a release past its full height starts a refresh. A scroll that
 * comes to rest on the footer starts a load. Both flows report to one IXListViewListener and
 * neither runs while it is null. The refreshing and loading flags stop each from firing twice and
 * block loading during a refresh; only stopRefresh and stopLoadMore clear them.
 */
package com.talbeno.daniujia.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.talbeno.daniujia.R;

/**
 * ListView with pull-down refresh and pull-up load more, each switched on or off by the
 * caller. Pull the first row down past the header and release: IXListViewListener.onRefresh(),
 * ended by stopRefresh(). Scroll to the last row: onLoadMore(), ended by stopLoadMore().
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

    private View mHeaderView;
    private View mHeaderContent;
    private TextView mHeaderHintTv;
    private View mHeaderArrow;
    private View mHeaderProgress;
    /**
     * Natural header height from the constructor's measure; -mHeaderHeight hides the header and 0
     * shows it whole.
     */
    private int mHeaderHeight;

    private View mFooterContent;
    private TextView mFooterHintTv;
    private View mFooterProgress;

    private boolean mEnablePullRefresh = true;
    private boolean mEnablePullLoad = true;
    private boolean mRefreshing;
    private boolean mLoading;
    /** 从第一行可见时开始记录的按下位置，-1 为未记录 */
    private float mStartY = -1;

    private IXListViewListener mListener;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);

        mHeaderView = inflater.inflate(R.layout.xlistview_header, this, false);
        mHeaderContent = mHeaderView.findViewById(R.id.xlistview_header_content);
        mHeaderHintTv = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
        mHeaderArrow = mHeaderView.findViewById(R.id.xlistview_header_arrow);
        mHeaderProgress = mHeaderView.findViewById(R.id.xlistview_header_progressbar);
        // Specs of 0 mean UNSPECIFIED, so this is the header's full content height.
        mHeaderView.measure(0, 0);
        mHeaderHeight = mHeaderView.getMeasuredHeight();
        setHeaderPadding(-mHeaderHeight);
        addHeaderView(mHeaderView, null, false);

        View footerView = inflater.inflate(R.layout.xlistview_footer, this, false);
        mFooterContent = footerView.findViewById(R.id.xlistview_footer_content);
        mFooterHintTv = (TextView) footerView.findViewById(R.id.xlistview_footer_hint_textview);
        mFooterProgress = footerView.findViewById(R.id.xlistview_footer_progressbar);
        mFooterProgress.setVisibility(View.GONE);
        mFooterHintTv.setText(R.string.xlistview_footer_hint_normal);
        addFooterView(footerView, null, false);

        setOnScrollListener(this);
    }

    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
        // INVISIBLE keeps the header's space, so mHeaderHeight still matches the padding that
        // hides it; pulls are also ignored while refresh is disabled.
        mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        // GONE frees the footer content's space; the footer row itself stays in the list.
        mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    public void stopRefresh() {
        mRefreshing = false;
        // The arrow and hint keep their last state; the next pull sets them again.
        setHeaderPadding(-mHeaderHeight);
    }

    public void stopLoadMore() {
        mLoading = false;
        mFooterProgress.setVisibility(View.GONE);
        mFooterHintTv.setText(R.string.xlistview_footer_hint_normal);
    }

    private void setHeaderPadding(int top) {
        mHeaderView.setPadding(0, top, 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press below the first row records nothing, so the gesture only scrolls unless
                // it brings the first row back into view.
                mStartY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mEnablePullRefresh || mRefreshing || mListener == null) {
                    break;
                }
                if (mStartY == -1 && getFirstVisiblePosition() == 0) {
                    mStartY = ev.getY();
                }
                // Example: header 100 px, drag 260 px gives top 130 - 100 = 30, the ready hint and
                // a refresh on release; at 180 px top is -10 and a release hides the header.
                float dy = ev.getY() - mStartY;
                if (mStartY != -1 && dy > 0) {
                    // 下拉距离的一半作为头部露出的高度，露全后松手即刷新
                    int top = (int) (dy / 2) - mHeaderHeight;
                    setHeaderPadding(top);
                    mHeaderArrow.setVisibility(View.VISIBLE);
                    mHeaderProgress.setVisibility(View.GONE);
                    mHeaderHintTv.setText(top > 0 ? R.string.xlistview_header_hint_ready
                            : R.string.xlistview_header_hint_normal);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mStartY = -1;
                // A refresh needs the header pulled beyond its full height; padding 0 then keeps
                // it fully visible while the caller refreshes.
                if (!mRefreshing && mHeaderView.getPaddingTop() > 0) {
                    mRefreshing = true;
                    setHeaderPadding(0);
                    mHeaderArrow.setVisibility(View.GONE);
                    mHeaderProgress.setVisibility(View.VISIBLE);
                    mHeaderHintTv.setText(R.string.xlistview_header_hint_loading);
                    mListener.onRefresh();
                } else if (!mRefreshing) {
                    setHeaderPadding(-mHeaderHeight);
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * getCount counts the header and footer, so the last position is the footer row; the check
     * runs only when a scroll comes to rest.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 停在最后一行时加载更多
        if (scrollState == SCROLL_STATE_IDLE && mEnablePullLoad && !mLoading && !mRefreshing && mListener != null
                && getLastVisiblePosition() == getCount() - 1) {
            mLoading = true;
            mFooterProgress.setVisibility(View.VISIBLE);
            // The footer shows the header's loading string while a load runs.
            mFooterHintTv.setText(R.string.xlistview_header_hint_loading);
            mListener.onLoadMore();
        }
    }

    /**
     * Kept empty; OnScrollListener requires it.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }
}
