/*
 * Lists the latest questions from the needanswer endpoint in an XListView that supports
 * pull-to-refresh and load-more, optionally narrowed by a search text. initData records the
 * search, resets to page 1 and calls initSysData. initSysData builds the plain or the search URL
 * and passes the response to generateView. Refresh reuses the stored search, and load-more asks
 * for the next page. A tapped row opens the unsolved-question detail screen with that row's id.
 */
package com.talbeno.daniujia.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.activity.UnsolvedDetailActivity;
import com.talbeno.daniujia.domain.resp.QuestionVo;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.ui.adapters.UnsolvedQuestionListAdapter;
import com.talbeno.daniujia.ui.views.XListView;

public class QuestionUnsolvedFragment extends Fragment {
    @ViewInject(R.id.list)
    private XListView mListView;

    private UnsolvedQuestionListAdapter mAdapter;
    private int mCurPageNum = 1;
    private String mSearchContent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_new_question_unsolved, container, false);
        // Injects mListView and wires the annotated onItemClick. Everything that uses the list
        // depends on this call.
        ViewUtils.inject(this,view);
        mListView.setPullRefreshEnable(true);
        mListView.setPullLoadEnable(true);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The initial load has no search and is sent before the listener exists.
        initData(null);
        mListView.setXListViewListener(new XListView.IXListViewListener(){

            @Override
            public void onRefresh() {
                mCurPageNum = 1;
                initData(mSearchContent);
            }

            @Override
            public void onLoadMore() {
                mCurPageNum++;
                initSysData();
            }
        });
    }

    public void initData(String searchContent)
    {
        mSearchContent = searchContent;
        mCurPageNum = 1;
        initSysData();
    }

    private void generateView(QuestionVo result){
        // The counter adopts the page reported by the server. A later load-more therefore
        // continues from that page, not from the page that was asked for.
        mCurPageNum = result.pagenum;
        if (mAdapter == null) {
            // The third argument is 0 here, where the satisfied-question list passes 1. The first
            // response creates the adapter whatever page it reports.
            mAdapter = new UnsolvedQuestionListAdapter(getActivity(), result.questions, 0);
            mListView.setAdapter(mAdapter);
        } else if (mCurPageNum > 1) {

            // The load indicator is closed whether or not the page had rows; an empty page appends
            // nothing.
            if (result.questions.size() > 0) {
                mListView.stopLoadMore();
                mAdapter.addItems(result.questions);
            } else {
                mListView.stopLoadMore();
            }
        } else {
            mAdapter.refreshItems(result.questions);
            mListView.stopRefresh();
        }
    }

    private void initSysData() {
        String url = Config.WEB_API_SERVER;
        if (mSearchContent == null) {
            url += "/latestquestions/needanswer/new/" + mCurPageNum ;
        } else {
            // The search text is appended unchanged, so searching abc on page 2 ends the URL in
            // /latestquestions/needanswer/search/2/abc.
            url += "/latestquestions/needanswer/search/" + mCurPageNum + "/" + mSearchContent;
        }
        OkHttpClientManager.getInstance(getActivity()).get(url, new OkHttpClientManager.ResultCallback<QuestionVo>() {
            @Override
            public void onResponse(QuestionVo result) {
                generateView(result);
            }
        });

    }

    @OnItemClick(R.id.list)
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i = new Intent(getActivity(), UnsolvedDetailActivity.class);
        i.putExtra("com.talbeno.daniujia.extra.QUESTION_ID", (int)id);
        startActivity(i);
    }
}
