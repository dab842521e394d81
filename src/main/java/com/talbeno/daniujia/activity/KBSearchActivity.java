/*
 * Entry page for knowledge searches. A query comes from the keyboard search action, a history row
 * or a hot-keyword row, and each one opens KBSearchResultActivity with the text in the
 * SEARCH_CONTENT extra. Hot keywords are fetched asynchronously from the web API into mKeywordsVo.
 * History is loaded from a preference holding a JSON list and kept in KBHistoryListAdapter, whose
 * footer row clears it. Keyboard and hot-keyword searches are added to the history, but a tapped
 * history row is not added again. A callback registered with the QuestionSearchListener singleton
 * also adds entries, and onDestroy unregisters it.
 */
package com.talbeno.daniujia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.domain.resp.KeywordsVo;
import com.talbeno.daniujia.listeners.QuestionSearchListener;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.ui.adapters.KBHistoryListAdapter;
import com.talbeno.daniujia.utils.JsonUtil;
import com.talbeno.daniujia.utils.ScreenUtils;
import com.talbeno.daniujia.utils.SysUtil;
import com.talbeno.daniujia.utils.WUtil;

import java.util.ArrayList;
import java.util.List;

/**知识点搜索页面*/

@ContentView(R.layout.activity_kb_search)
public class KBSearchActivity extends AbsBaseActivity implements TextView.OnEditorActionListener {
	@ViewInject(R.id.et_search)
	private EditText mSearchEt;

	@ViewInject(R.id.history_list)
	private ListView mHistListView;

	@ViewInject(R.id.hot_key_list)
	private ListView mHotkeyListView;

	private KBHistoryListAdapter mHistAdapter;
	private List<String> mHistoryList;
	/**
	 * Stays null until the hot-keyword response arrives. Hot-keyword item clicks index into its
	 * searchkeylist.
	 */
	private KeywordsVo mKeywordsVo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);

		mSearchEt.setOnEditorActionListener(this);
		
		// The footer is added before setAdapter is called on mHistListView, which older ListView
		// versions require for a footer to appear.
		View footerView = SysUtil.inflate(R.layout.history_list_footer_view);
		mHistListView.addFooterView(footerView);
		
		String url = new StringBuilder(Config.WEB_API_SERVER).append("/knowledgeinfo/gethotsearchkeys").toString();
		OkHttpClientManager.getInstance(activity).get(url, new OkHttpClientManager.ResultCallback<KeywordsVo>() {
			@Override
			public void onResponse(KeywordsVo result) {
				mKeywordsVo = result;
				
				HotkeyAdapter hotkeyAdapter = new HotkeyAdapter(mKeywordsVo.searchkeylist);
				mHotkeyListView.setAdapter(hotkeyAdapter);
			}
		});

		// Starts as an empty list, so the adapter has a list even when no history has been saved.
		// When the preference exists, the parsed list replaces it.
		mHistoryList = new ArrayList<String>();

		String rawJson = SysUtil.getPref("com.talbeno.daniujia.pref.KB_SEARCH_HISTORY");

		if (rawJson != null) {
			mHistoryList = JsonUtil.json2List(rawJson, String.class);
		}

		mHistAdapter = new KBHistoryListAdapter(this, mHistoryList);
		mHistListView.setAdapter(mHistAdapter);
		
		// The footer has its own click listener, and clicking it clears the whole history through
		// the adapter.
		footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHistAdapter.clear();
			}
		});
		
		// Searches started on the result page come back through this listener, so they are added
		// to the history shown here too. onDestroy clears it.
		QuestionSearchListener.get().setOnQuestionSearchListener(new QuestionSearchListener.OnQuestionSearchListener() {
			@Override
			public void onSearch(String content) {
				mHistAdapter.add(content);
			}
		});
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean result = false;
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			
			String content = mSearchEt.getText().toString();
			if (TextUtils.isEmpty(content)) {
				WUtil.setWarnText(mSearchEt, R.string.input_expert_name);
			} else {
				Intent i = new Intent(this, KBSearchResultActivity.class);
				i.putExtra("com.talbeno.daniujia.extra.SEARCH_CONTENT", content);
				startActivity(i);
				// The query is recorded in the history after the result screen has been started.
				mHistAdapter.add(content);
			}
			
			result = true;
		}
		return result;
	}

	@OnClick({ R.id.close, R.id.clear })
	private void onClick(View v) {
		switch (v.getId()) {
		case R.id.close:
			finish();
			break;
		case R.id.clear:
			mSearchEt.setText("");
			break;
		}
	}

	@OnItemClick({ R.id.history_list, R.id.hot_key_list })
	private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Hides the soft keyboard before leaving, whichever list was tapped.
		WUtil.handleSoftInputWindow(mSearchEt, false);
		
		Intent i = new Intent(this, KBSearchResultActivity.class);
		
		switch (parent.getId()) {
		case R.id.history_list: {
			// A history row is searched again as it stands and is not added to the history a
			// second time.
			i.putExtra("com.talbeno.daniujia.extra.SEARCH_CONTENT", mHistAdapter.getItem(position).toString());
			break;
		}
		case R.id.hot_key_list: {
			
			// HotkeyAdapter wraps this same searchkeylist, so the row position maps directly to
			// the keyword. For example, row 2 is searchkeylist.get(2).
			String searchContent = mKeywordsVo.searchkeylist.get(position).name;
			i.putExtra("com.talbeno.daniujia.extra.SEARCH_CONTENT", searchContent);
			mHistAdapter.add(searchContent);
			break;
		}
		}
		startActivity(i);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Sets the singleton's callback back to null, so it stops adding to this activity's
		// history adapter after destroy.
		QuestionSearchListener.get().setOnQuestionSearchListener(null);
	}
	
	/**
	 * Adapter for the hot-keyword list. Item ids are simply the positions. getView builds a fresh
	 * TextView styled in code on every call and does not reuse convertView.
	 */
	private class HotkeyAdapter extends BaseAdapter {
		private List<KeywordsVo.KeywordItem> hotkeyList;
		
		public HotkeyAdapter(List<KeywordsVo.KeywordItem> hotkeyList) {
			this.hotkeyList = hotkeyList;
		}
		
		@Override
		public int getCount() {
			return hotkeyList.size();
		}

		@Override
		public Object getItem(int position) {
			return hotkeyList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv = new TextView(KBSearchActivity.this);
			// Uses 10 dp of left padding, a row height of 40 dp and 16 sp text, with dp values
			// converted to pixels through ScreenUtils.dip2px.
			tv.setPadding(ScreenUtils.dip2px(10), 0, 0, 0);
			tv.setHeight(ScreenUtils.dip2px(40));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			tv.setTextColor(SysUtil.getColor(R.color.grey_darker));
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setBackgroundResource(R.drawable.selector_white_grey);
			
			tv.setText(hotkeyList.get(position).name);
			return tv;
		}
	}
}
