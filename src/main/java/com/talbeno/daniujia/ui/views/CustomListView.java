/*
 * Keeps a refresh header above the first row hidden behind a negative top padding equal to its own
 * height, and uncovers it while a downward drag starts at the top of the list. onTouchEvent
 * follows the drag and starts the refresh on release. onScrollStateChanged starts a page load when
 * scrolling stops on the footer. Three flags shared by these paths keep a refresh or a load from
 * firing twice, and only the caller's complete methods clear them.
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
 * ListView with pull-down refresh (header) and load-more at the bottom (footer).
 * Pull the first row down past the header height and release: OnRefreshListener.onRefresh(),
 * ended by onRefreshComplete(). Scroll to the last row: OnLoadListener.onLoad(), ended by
 * onLoadComplete(), or onLoadCompleteNoMore() which stops loading until the next refresh.
 */
public class CustomListView extends ListView implements AbsListView.OnScrollListener {

    private View mHeaderView;
    private TextView mHeaderTv;
    private View mHeaderProgress;
    /**
     * Natural header height, measured once in the constructor; its negative is the padding that
     * hides the header.
     */
    private int mHeaderHeight;
    private TextView mFooterTv;
    private View mFooterProgress;

    private boolean mRefreshing;
    private boolean mLoading;
    /**
     * Set by onLoadCompleteNoMore and cleared only by onRefreshComplete; while it is set, reaching
     * the footer starts no load.
     */
    private boolean mNoMore;
    /** 从第一行可见时开始记录的按下位置，-1 为未记录 */
    private float mStartY = -1;

    private OnRefreshListener mRefreshListener;
    private OnLoadListener mLoadListener;

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);

        mHeaderView = inflater.inflate(R.layout.listview_header_refresh, this, false);
        mHeaderTv = (TextView) mHeaderView.findViewById(R.id.pull_to_refresh_text);
        mHeaderProgress = mHeaderView.findViewById(R.id.pull_to_refresh_progress);
        // Both specs are 0, which is the UNSPECIFIED mode, so the header reports its full content
        // height before it is attached.
        mHeaderView.measure(0, 0);
        mHeaderHeight = mHeaderView.getMeasuredHeight();
        setHeaderPadding(-mHeaderHeight);
        addHeaderView(mHeaderView, null, false);

        View footerView = inflater.inflate(R.layout.listview_footer_loadmore, this, false);
        mFooterTv = (TextView) footerView.findViewById(R.id.load_more);
        mFooterProgress = footerView.findViewById(R.id.loading);
        addFooterView(footerView, null, false);
        setFooter(false, R.string.load_more);

        setOnScrollListener(this);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
    }

    public void setOnLoadListener(OnLoadListener listener) {
        mLoadListener = listener;
    }

    public void onRefreshComplete() {
        mRefreshing = false;
        // A refresh starts over from the first page, so the no-more state ends and the footer
        // offers loading again.
        mNoMore = false;
        setHeaderPadding(-mHeaderHeight);
        setFooter(false, R.string.load_more);
    }

    public void onLoadComplete() {
        mLoading = false;
        setFooter(false, R.string.load_more);
    }

    public void onLoadCompleteNoMore() {
        mLoading = false;
        mNoMore = true;
        setFooter(false, R.string.no_more);
    }

    private void setHeaderPadding(int top) {
        mHeaderView.setPadding(0, top, 0, 0);
    }

    private void setFooter(boolean loading, int textResId) {
        mFooterProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        mFooterTv.setText(textResId);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press made while rows are scrolled away records nothing, so that gesture only
                // scrolls.
                mStartY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mRefreshing || mRefreshListener == null) {
                    break;
                }
                // If the drag scrolls the list back to its first row, the pull is measured from
                // that point.
                if (mStartY == -1 && getFirstVisiblePosition() == 0) {
                    mStartY = ev.getY();
                }
                // Example: header 120 px, finger 300 px below the start gives padding 150 - 120 =
                // 30, so a release refreshes; at 200 px the padding is -20 and a release hides the
                // header again.
                float dy = ev.getY() - mStartY;
                if (mStartY != -1 && dy > 0) {
                    // 下拉距离的一半作为头部露出的高度
                    setHeaderPadding((int) (dy / 2) - mHeaderHeight);
                    mHeaderProgress.setVisibility(View.GONE);
                    mHeaderTv.setText(R.string.pull_to_refresh_pull_label);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mStartY = -1;
                // Only a pull that uncovered more than the whole header starts a refresh; padding
                // 0 then holds the header at its natural height until onRefreshComplete.
                if (!mRefreshing && mHeaderView.getPaddingTop() > 0) {
                    mRefreshing = true;
                    setHeaderPadding(0);
                    mHeaderProgress.setVisibility(View.VISIBLE);
                    mHeaderTv.setText(R.string.pull_to_refresh_refreshing_label);
                    mRefreshListener.onRefresh();
                } else if (!mRefreshing) {
                    setHeaderPadding(-mHeaderHeight);
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * getCount includes the header and footer, so the last position is the footer row itself; the
     * check runs only when a scroll comes to rest.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 停在最后一行时加载下一页
        if (scrollState == SCROLL_STATE_IDLE && !mLoading && !mNoMore && !mRefreshing && mLoadListener != null
                && getLastVisiblePosition() == getCount() - 1) {
            mLoading = true;
            setFooter(true, R.string.loading);
            mLoadListener.onLoad();
        }
    }

    /**
     * Required by OnScrollListener; loading is decided only when the scroll state changes.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnLoadListener {
        void onLoad();
    }
}
