/*
 * Search screen that returns the text entered or picked from history to the calling activity.
 * Saved history is read from a SharedPreferences JSON string into a list shown with a footer that
 * clears it. Submitting through the keyboard's search action or tapping a history row adds the
 * text to history, then finishes with RESULT_OK and the text in an extra. Searches reported
 * through ConsultSearchListener are also added to history while this screen is registered.
 */
package com.talbeno.daniujia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.listeners.ConsultSearchListener;
import com.talbeno.daniujia.ui.adapters.QuestionHistoryListAdapter;
import com.talbeno.daniujia.utils.JsonUtil;
import com.talbeno.daniujia.utils.SysUtil;
import com.talbeno.daniujia.utils.WUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索页.
 */
@ContentView(R.layout.activity_question_search)
public class QuestionSearchActivity extends AbsBaseActivity
        implements TextView.OnEditorActionListener {

    public static final int RESULT_CODE = 1;

    @ViewInject(R.id.et_search)
    private EditText mSearchEt;
    @ViewInject(R.id.history_list)
    private ListView mListView;

    //历史记录相关
    private List<String> mHistoryList;
    private QuestionHistoryListAdapter mHistAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills the @ViewInject fields, so it must come before any use of mSearchEt or mListView.
        ViewUtils.inject(this);
        mSearchEt.setOnEditorActionListener(this);

        View footerView = SysUtil.inflate(R.layout.history_list_footer_view);
        // The footer is added before setAdapter, as ListView requires on older Android versions.
        mListView.addFooterView(footerView);
        mHistoryList = new ArrayList<String>();
        //SharedPreferences中是否有搜索历史，有则取出封装到mHistoryList
        String rawJson = SysUtil.getPref("com.talbeno.daniujia.pref.QUESTION_SEARCH_HISTORY");
        if (rawJson != null) {
            // When no history is stored, the empty ArrayList from above is kept.
            mHistoryList = JsonUtil.json2List(rawJson, String.class);
        }
        mHistAdapter = new QuestionHistoryListAdapter(this, mHistoryList);
        mListView.setAdapter(mHistAdapter);

        //清除搜索历史
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHistAdapter.clear();
            }
        });

        //外部通知搜索
        ConsultSearchListener.get().setOnConsultSearchListener(
                new ConsultSearchListener.OnConsultSearchListener() {
                    @Override
                    public void onSearch(String content) {
                            // Registering this replaces the listener on the shared
                            // ConsultSearchListener instance.
                            mHistAdapter.add(content);
                    }
                });
    }

    //软键盘搜索操作处理
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean ret = false;
        // Only the search action is consumed (true). Other actions return false so default
        // handling continues.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String content = mSearchEt.getText().toString();
            if (TextUtils.isEmpty(content)) {
                // Empty text shows a warning and keeps the screen open.
                WUtil.setWarnText(mSearchEt, R.string.input_expert_name);
            } else {
                finishWithContent(content);
            }
            ret = true;
        }
        return ret;
    }

    @OnClick({R.id.close, R.id.clear})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                // Finishes without setting a result, so the caller receives the default cancelled
                // result.
                finish();
                break;
            case R.id.clear:
                mSearchEt.setText("");
                break;
        }
    }

    //点击历史记录项搜索
    @OnItemClick(R.id.history_list)
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        finishWithContent(mHistAdapter.getItem(position).toString());
    }
    
    /**
     * Adds the text to history before finishing, then returns it under the search-content extra
     * with RESULT_OK.
     */
    private void finishWithContent(String content) {
        Intent i = new Intent();
        i.putExtra("com.talbeno.daniujia.extra.SEARCH_CONTENT", content);
        mHistAdapter.add(content);
        setResult(RESULT_OK, i);
        finish();
    }
}
