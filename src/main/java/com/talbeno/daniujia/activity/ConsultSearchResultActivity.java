/*
 * Shows paged consultant search results for the query passed in the intent extra, which is also
 * placed in the edit box. initData builds the request from the current box text and mCurPageNum:
 * page 1 replaces the adapter, and later pages append to it. Pull-to-refresh resets to page 1,
 * load-more moves one page forward, and a new keyboard search resets to page 1. A new search also
 * notifies ConsultSearchListener so the search screen records it in history.
 */
package com.talbeno.daniujia.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.domain.resp.ConsultantVo;
import com.talbeno.daniujia.listeners.ConsultSearchListener;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.ui.adapters.ConsultantListAdapter;
import com.talbeno.daniujia.ui.views.CustomListView;
import com.talbeno.daniujia.utils.WUtil;

/**
 * 问问-顾问搜索结果
 */
@ContentView(R.layout.activity_consult_search_result)
public class ConsultSearchResultActivity extends AbsBaseActivity implements TextView.OnEditorActionListener {
	@ViewInject(R.id.consult_list) private CustomListView mListView;
	@ViewInject(R.id.et_search) private EditText mSearchEt;
	
	private ConsultantListAdapter mAdapter;
	/**
	 * Shared by refresh, load-more and new searches; its value when a response arrives decides
	 * replace versus append.
	 */
	private int mCurPageNum = 1; // 当前页数
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		String searchContent = getIntent().getStringExtra("com.talbeno.daniujia.extra.SEARCH_CONTENT");
		// Must come before initData, which reads the query from the edit box rather than from the
		// extra.
		WUtil.setTextEndCursor(mSearchEt, searchContent);
		mSearchEt.setOnEditorActionListener(this);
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
				// Advances before the request, so after page 2 has loaded the next request ends in
				// "/3".
				mCurPageNum += 1;
				initData();
			}
		});
	}
	
	private void initData(){
		// The query text goes into the URL path encoded, followed by the page number, e.g.
		// ".../search/abc/2".
		String url = Config.WEB_API_SERVER + "/consultusers/search/" + Uri.encode(mSearchEt.getText().toString()) + "/" + mCurPageNum;
		OkHttpClientManager.getInstance(activity).get(url, new OkHttpClientManager.ResultCallback<ConsultantVo>() {
			@Override
			public void onResponse(ConsultantVo result) {
				// A first-page response builds a new adapter, dropping any earlier results, and
				// ends the refresh indicator.
				if(mCurPageNum == 1){
					mAdapter = new ConsultantListAdapter(ConsultSearchResultActivity.this, result.consultusers);
					mListView.setAdapter(mAdapter);
					mListView.onRefreshComplete();
				}else{
					// An empty later page ends loading with the no-more state; appending relies on
					// mAdapter having been created by a first-page response.
					if(result.consultusers.size() > 0){
						mAdapter.addItems(result.consultusers);
						mListView.onLoadComplete();
					}else{
						mListView.onLoadCompleteNoMore();
					}
				}
			}
		});
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if(actionId == EditorInfo.IME_ACTION_SEARCH){
			String searchStr = mSearchEt.getText().toString();
			if(TextUtils.isEmpty(searchStr)){
				WUtil.setWarnText(mSearchEt, R.string.input_expert_name);
			}else{
				// 按新条件从第一页重新搜索
				mCurPageNum = 1;
				initData();
				// Sends the new query to the search screen's history listener.
				ConsultSearchListener.get().triggerOnConsultSearchListener(searchStr);
			}
			return true;
		}
		return false;
	}

	@OnItemClick({R.id.consult_list})
	private void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, ConsultantDetailActivity.class);
		// The id argument is the list adapter's item id, narrowed to int and passed as the
		// consultant id.
		intent.putExtra("com.talbeno.daniujia.extra.CONSULT_ID", (int)id);
		startActivity(intent);
	}
	
	@OnClick({R.id.close, R.id.clear})
	private void onClick(View v){
		switch (v.getId()) {
		case R.id.close:
			finish();
			break;
			
		case R.id.clear:
			// Only empties the input box; the results shown stay until the next search.
			mSearchEt.setText("");
			break;

		default:
			break;
		}
	}
}
