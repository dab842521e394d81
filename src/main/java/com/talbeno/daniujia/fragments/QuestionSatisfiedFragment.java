/*
 * Lists the latest questions from the satisfied endpoint in an XListView that supports
 * pull-to-refresh and load-more, optionally filtered by a search text. initData stores the search
 * text, resets to page 1 and calls initSysData. initSysData picks the plain or the search URL and
 * hands the response to generateView. Refresh keeps the current search, and load-more asks for the
 * next page. Tapping a row opens the satisfied-question detail screen for that row's id.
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
import com.talbeno.daniujia.activity.SatisfiedDetailActivity;
import com.talbeno.daniujia.domain.resp.QuestionVo;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.ui.adapters.UnsolvedQuestionListAdapter;
import com.talbeno.daniujia.ui.views.XListView;

public class QuestionSatisfiedFragment extends Fragment {
    @ViewInject(R.id.list)
    private XListView mListView;

    private UnsolvedQuestionListAdapter mAdapter;
    private int mCurPageNum = 1;
    private String mSearchContent;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_new_question_satisfied, container, false);
        // Fills mListView and binds the annotated onItemClick, so it must run before mListView is
        // touched.
        ViewUtils.inject(this,view);
        mListView.setPullRefreshEnable(true);
        mListView.setPullLoadEnable(true);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load runs before the listener is set, with no search text.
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
        // The page number from the server replaces the local counter, so a load-more answered with
        // page 3 leaves it at 3.
        mCurPageNum = result.pagenum;
        if (mAdapter == null) {
            // The first response of any page creates the adapter. Only after that do responses
            // append or replace.
            mAdapter = new UnsolvedQuestionListAdapter(getActivity(), result.questions, 1);
            mListView.setAdapter(mAdapter);
        } else if (mCurPageNum > 1) {

            if (result.questions.size() > 0) {
                mAdapter.addItems(result.questions);
            }
            mListView.stopLoadMore();
        } else {
            mAdapter.refreshItems(result.questions);
            mListView.stopRefresh();
        }
    }

    private void initSysData() {
        String url = Config.WEB_API_SERVER;
        if (mSearchContent == null) {
            url += "/latestquestions/satis/new/" + mCurPageNum;
        } else {
            // The search text goes into the path as given, so searching abc on page 2 ends the URL
            // in /latestquestions/satis/search/2/abc.
            url += "/latestquestions/satis/search/" + mCurPageNum + "/" + mSearchContent;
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
        Intent i = new Intent(getActivity(), SatisfiedDetailActivity.class);
        i.putExtra("com.talbeno.daniujia.extra.QUESTION_ID", (int) id);
        startActivity(i);
    }
}
