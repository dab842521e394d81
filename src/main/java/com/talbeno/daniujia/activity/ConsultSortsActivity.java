/*
 * Lists knowledge categories fetched from the server. Tapping a category uses its displayed name
 * as a search query: it opens ConsultSearchResultActivity with that text and notifies
 * ConsultSearchListener so the search screen adds it to its history.
 */
package com.talbeno.daniujia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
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
import com.talbeno.daniujia.domain.resp.KBVo;
import com.talbeno.daniujia.listeners.ConsultSearchListener;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.ui.adapters.ConsultSortsListAdapter;

/**
 * 问问-顾问分类
 */
@ContentView(R.layout.activity_consult_sorts)
public class ConsultSortsActivity extends AbsBaseActivity {
	@ViewInject(R.id.list) private ListView mListView;
	
	private ConsultSortsListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		initTitle();
		// The adapter is created only when the response arrives, so the list is empty, and has no
		// rows to tap, until then.
		initData();
	}
	
	private void initTitle() {
		((TextView) findViewById(R.id.title)).setText(R.string.sort);
	}

	private void initData(){
		String url = Config.WEB_API_SERVER + "/knowledgecategorys/home";
		OkHttpClientManager.getInstance(activity).get(url, new OkHttpClientManager.ResultCallback<KBVo>() {
			@Override
			public void onResponse(KBVo result) {
				// Each response builds a fresh adapter over result.categorys.
				mAdapter = new ConsultSortsListAdapter(activity, result.categorys);
				mListView.setAdapter(mAdapter);
			}
		});
	}

	@OnItemClick({R.id.list})
	private void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Reads the query from the row's displayed text through its Holder tag, so the search uses
		// exactly the name shown; this needs ConsultSortsListAdapter to set a Holder as each row
		// view's tag, or the cast fails.
		ConsultSortsListAdapter.Holder holder = (ConsultSortsListAdapter.Holder)view.getTag();
		String searchContent = holder.nameTv.getText().toString();
		// 跳到搜索结果页并根据条件进行搜索
		Intent intent = new Intent(this, ConsultSearchResultActivity.class);
		intent.putExtra("com.talbeno.daniujia.extra.SEARCH_CONTENT", searchContent);
		startActivity(intent);
		
		// Sent after the result screen starts, so the search screen's history gets the category
		// name too.
		ConsultSearchListener.get().triggerOnConsultSearchListener(searchContent);
	}
	
	@OnClick({R.id.back})
	private void onClick(View v){
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		default:
			break;
		}
	}
}
