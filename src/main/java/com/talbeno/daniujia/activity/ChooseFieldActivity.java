/*
 * Fetches the top-level knowledge categories and lists them. This is the first step of picking a
 * field. Tapping a row opens ChooseFieldDetailActivity and passes that row's category code and
 * displayed name.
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
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.ui.adapters.FieldSortListAdapter;

/**
 * 选择战场
 *
 */
@ContentView(R.layout.activity_field_sort)
public class ChooseFieldActivity extends AbsBaseActivity {
	
	@ViewInject(R.id.list)
	private ListView mListView;
	
	private FieldSortListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		initTitle();
		initData();
	}

	private void initTitle() {
		TextView titleTv = (TextView) findViewById(R.id.title);
		titleTv.setText(R.string.choose_your_field);
	}

	private void initData() {
		String url = Config.WEB_API_SERVER + "/knowledgecategorys/home";
		
		// Unlike the order and history screens, this uses plain get rather than getWithToken.
		OkHttpClientManager.getInstance(activity).get(url, new OkHttpClientManager.ResultCallback<KBVo>() {
			
			@Override
			public void onResponse(KBVo result) {
				// The adapter is created only once the response arrives, so the list is empty
				// until then.
				mAdapter = new FieldSortListAdapter(result.categorys);
				mListView.setAdapter(mAdapter);
			}
		});
	}
	
	@OnItemClick(R.id.list)
	private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Code and name are read from the row view's Holder tag, not from the adapter by position.
		// This relies on FieldSortListAdapter attaching a Holder to each row. The name passed on
		// is the text the row currently shows.
		FieldSortListAdapter.Holder holder = (FieldSortListAdapter.Holder) view.getTag();
		Intent intent = new Intent(this,  ChooseFieldDetailActivity.class);
		intent.putExtra("com.talbeno.daniujia.extra.CATE_CODE", holder.catcode);
		intent.putExtra("com.talbeno.daniujia.extra.CATE_NAME", holder.nameTv.getText().toString());
		startActivity(intent);
	}

	
	/**
	 * Back closes only this screen and returns to the previous one.
	 */
	@OnClick(R.id.back)
	private void onClick(View view) {
		switch(view.getId()) {
		case R.id.back:
			ChooseFieldActivity.this.finish();
			break;
		}
	}
}
