/*
 * Shows paged user reviews for one service product, with pull-to-refresh and load-more.
 * mCurPageNum is the state shared by both listeners and the response handler: refresh resets it to
 * 1, load-more increments it, and initData puts it into the URL. A response for page 1 replaces
 * the adapter and hides the loading view. A later page is appended, or, if it is empty, the list
 * is told there is no more.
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
import com.talbeno.daniujia.domain.resp.ExpertCommentVo;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.ui.adapters.ExpertCommentListAdapter;
import com.talbeno.daniujia.ui.views.CustomListView;

/**
 * 咨询>评价页面
 */
@ContentView(R.layout.activity_expert_consult_comment)
public class ExpertConsultCommentActivity extends AbsBaseActivity {

    @ViewInject(R.id.list)
    private CustomListView mListView;

    @ViewInject(R.id.loading)
    private View mLoadingView;

    private ExpertCommentListAdapter mAdapter;
    /**
     * Pages start at 1. The response handler tells a first page from later ones by this value, so
     * it must still hold the requested page when the answer arrives.
     */
    private int mCurPageNum = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        initTitle();
        // The first page is requested before the listeners are set, with mCurPageNum still at 1.
        initData();
        mListView.setOnRefreshListener(new CustomListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mCurPageNum = 1;
                initData();
            }
        });
        mListView.setOnLoadListener(new CustomListView.OnLoadListener() {
            @Override
            public void onLoad() {
                mCurPageNum++;
                initData();
            }
        });
    }

    private void initTitle() {
        ((TextView)findViewById(R.id.title)).setText(R.string.user_comments);
    }

    private void initData() {
        final int productId = getIntent().getIntExtra("com.talbeno.daniujia.extra.SERVE_PROD_ID", -1);
        // The service type is not part of the URL; only the adapter receives it.
        final int serviceType = getIntent().getIntExtra("com.talbeno.daniujia.extra.SERVICE_TYPE", -1);
        String url = Config.WEB_API_SERVER
                    + "/assessments/serviceproduct/expert/"
                    + productId + "/" + mCurPageNum;
        OkHttpClientManager
                .getInstance(activity)
                .getWithToken(url,
                        new OkHttpClientManager.ResultCallback<ExpertCommentVo>() {
                    @Override
                    public void onResponse(ExpertCommentVo result) {
                        // Page 1 covers both the first open and every refresh. A new adapter drops
                        // the rows loaded before, and the list's refresh state is ended.
                        if (mCurPageNum == 1) {
                            mAdapter = new ExpertCommentListAdapter(
                                    result.assessments,
                                    serviceType);
                            mListView.setAdapter(mAdapter);
                            mLoadingView.setVisibility(View.GONE);
                            mListView.onRefreshComplete();
                        } else {
                            // An empty later page is not appended, and the list is told no more
                            // pages exist, which ends further loading through this path.
                            if (result.assessments.size() > 0) {
                                mAdapter.addItems(result.assessments);
                                mListView.onLoadComplete();
                            } else {
                                mListView.onLoadCompleteNoMore();
                            }
                        }
                    }
                });
    }

    @OnClick({R.id.back})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            default:
                break;
        }
    }
}
