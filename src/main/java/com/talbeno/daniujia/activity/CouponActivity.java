/*
 * Lists the user's coupons in pages, in either the valid list or the history list, with pull-down
 * refresh and pull-up loading. onCreate loads page 1 and wires the refresh and load listeners to
 * initData. initData builds the URL from the user id, the list type and mCurPageNum, and its
 * callback either replaces or extends the adapter. The history button flips mIsHistoryPage and
 * reloads from page 1.
 */
package com.talbeno.daniujia.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.domain.resp.CouponVo;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.ui.adapters.CouponListAdapter;
import com.talbeno.daniujia.ui.views.CustomListView;

@ContentView(R.layout.activity_coupon)
public class CouponActivity extends AbsBaseActivity {

    @ViewInject(R.id.history)
    private TextView mHistoryTv;
    @ViewInject(R.id.list)
    private CustomListView mListView;
    @ViewInject(R.id.loading)
    private View mLoadingView;
    /**
     * Selects the list type sent in the URL: 2 when true (history) and 1 when false (valid).
     */
    private boolean mIsHistoryPage;
    private CouponListAdapter mAdapter;
    /**
     * The page number is 1-based. It is reset to 1 on refresh and on a list switch, and it grows
     * by one on each pull-up load.
     */
    private int mCurPageNum = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);

        initTitle();
        initData(true);
        mListView.setOnRefreshListener(new CustomListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mCurPageNum = 1;
                initData(true);
            }
        });
        mListView.setOnLoadListener(new CustomListView.OnLoadListener() {
            @Override
            public void onLoad() {
                // The page is advanced before the request, so the callback check compares against
                // this new value.
                mCurPageNum++;
                initData(false);
            }
        });
    }

    private void initTitle() {
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.coupon);
    }

    private void initData(boolean reset) {
        if (reset) {
            mCurPageNum = 1;
        }
        // For user 7 on the valid list, page 3, this gives ".../user/gift/list/7/1/3".
        String url = Config.WEB_API_SERVER + "/user/gift/list/" + UserModule.Instance.getUserInfo().getUserId() + "/" + (mIsHistoryPage ? 2 : 1) + "/" + mCurPageNum;
        final int pageNum = mCurPageNum;
        final boolean isHistoryPage = mIsHistoryPage;

        OkHttpClientManager.getInstance(activity).getWithToken(url, new OkHttpClientManager.ResultCallback<CouponVo>() {
            @Override
            public void onResponse(CouponVo result) {
                // An answer to an earlier request, for another page or the other list, is dropped.
                if (pageNum != mCurPageNum || isHistoryPage != mIsHistoryPage) {
                    return;
                }
                // Page 1 builds a new adapter, which replaces any earlier list, and hides the
                // loading view. Later pages append items. An empty page reports that there is no
                // more data.
                if (mCurPageNum == 1) {
                    mAdapter = new CouponListAdapter(result.gifts, mIsHistoryPage);
                    mListView.setAdapter(mAdapter);
                    mLoadingView.setVisibility(View.GONE);
                    mListView.onRefreshComplete();
                } else {
                    if (result.gifts.size() > 0) {
                        mAdapter.addItems(result.gifts);
                        mListView.onLoadComplete();
                    } else {
                        mListView.onLoadCompleteNoMore();
                    }
                }
            }
        });
    }

    @OnClick({R.id.back, R.id.history})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.history:
                // The button text always names the list that is not showing. After the switch,
                // page 1 of the chosen list is loaded.
                if (mIsHistoryPage) {
                    mIsHistoryPage = false;
                    mHistoryTv.setText(R.string.look_up_history_coupons);
                } else {
                    mIsHistoryPage = true;
                    mHistoryTv.setText(R.string.look_up_valid_coupons);
                }
                initData(true);
                break;
        }
    }

}
