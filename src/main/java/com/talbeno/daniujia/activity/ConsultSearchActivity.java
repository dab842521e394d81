/*
 * Search entry screen for consultants. The user submits a query through the keyboard's search
 * action or picks a past query, and either path opens ConsultSearchResultActivity with the text as
 * an extra. The history is read from a preference as a JSON list and held by
 * ConsultHistoryListAdapter. Searches started on other screens reach the history through the
 * shared ConsultSearchListener, and a footer row clears it.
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
import com.talbeno.daniujia.ui.adapters.ConsultHistoryListAdapter;
import com.talbeno.daniujia.utils.JsonUtil;
import com.talbeno.daniujia.utils.SysUtil;
import com.talbeno.daniujia.utils.WUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 问问-顾问搜索
 */
@ContentView(R.layout.activity_consult_search)
public class ConsultSearchActivity extends AbsBaseActivity implements TextView.OnEditorActionListener {
	@ViewInject(R.id.history_list) private ListView mListView;
	@ViewInject(R.id.et_search) private EditText mSearchEt;
	
	private ConsultHistoryListAdapter mHistAdapter;
	private List<String> mHistoryList; // 历史记录
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		mSearchEt.setOnEditorActionListener(this);
		
		View footerView = SysUtil.inflate(R.layout.history_list_footer_view);
		// The footer is added before setAdapter, which older Android versions require for list
		// footers.
		mListView.addFooterView(footerView);
		// 创建历史数据
		mHistoryList = new ArrayList<String>();
		String json = SysUtil.getPref("com.talbeno.daniujia.pref.CONSULT_SEARCH_HISTORY");
		// When no history has been saved, the empty list created above is kept.
		if(json != null){
			mHistoryList = JsonUtil.json2List(json, String.class);
		}
		mHistAdapter = new ConsultHistoryListAdapter(this, mHistoryList);
		mListView.setAdapter(mHistAdapter);
		
		footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the history through the adapter; the footer's own click listener handles
				// this tap rather than onItemClick.
				mHistAdapter.clear();
			}
		});
		
		// Lets the result and category screens add their searches to this history while this
		// screen exists.
		ConsultSearchListener.get().setOnConsultSearchListener(new ConsultSearchListener.OnConsultSearchListener() {
			@Override
			public void onSearch(String searchContent) {
				mHistAdapter.add(searchContent);
			}
		});
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Returns true only for the search action so the keyboard event is consumed; other actions
		// return false and keep their default handling.
		if(actionId == EditorInfo.IME_ACTION_SEARCH){
			String searchStr = mSearchEt.getText().toString();
			// An empty query puts a warning on the field and does not navigate.
			if(TextUtils.isEmpty(searchStr)){
				WUtil.setWarnText(mSearchEt, R.string.input_expert_name);
			}else{
				// 跳到搜索结果页并根据条件进行搜索
				Intent intent = new Intent(this, ConsultSearchResultActivity.class);
				intent.putExtra("com.talbeno.daniujia.extra.SEARCH_CONTENT", searchStr);
				startActivity(intent);
				// The query is recorded in history after the result screen is launched.
				mHistAdapter.add(searchStr);
			}
			return true;
		}
		return false;
	}

	@OnItemClick({R.id.history_list})
	private void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, ConsultSearchResultActivity.class);
		// The history entry at the tapped position becomes the query for the result screen.
		intent.putExtra("com.talbeno.daniujia.extra.SEARCH_CONTENT", mHistAdapter.getItem(position).toString());
		startActivity(intent);
	}
	
	@OnClick({R.id.close, R.id.clear, R.id.all_sorts})
	private void onClick(View v){
		switch (v.getId()) {
		case R.id.close:
			finish();
			break;
			
		case R.id.clear:
			// Only empties the input box; the saved history is untouched.
			mSearchEt.setText("");
			break;
			
		case R.id.all_sorts:
			startActivity(new Intent(this, ConsultSortsActivity.class));
			break;

		default:
			break;
		}
	}
}
