/*
 * First step of choosing fields of interest: fetches the top-level knowledge categories and lists
 * them. Tapping a row opens FieldSortDetailActivity with that category's code and displayed name.
 * The request is sent without a token, unlike the per-user requests on the other screens.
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
 * 关注的领域选择之一级分类页
 *
 */
@ContentView(R.layout.activity_field_sort)
public class FieldSortActivity extends AbsBaseActivity {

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
		titleTv.setText(R.string.choose_care_fields);
	}
	
	private void initData() {
		String url = Config.WEB_API_SERVER
				+ "/knowledgecategorys/home";

		// The plain get is used here because the category list does not depend on the signed-in
		// user.
		OkHttpClientManager.getInstance(activity).get(url, new OkHttpClientManager.ResultCallback<KBVo>() {

			@Override
			public void onResponse(KBVo result) {
				mAdapter = new FieldSortListAdapter(result.categorys);
				mListView.setAdapter(mAdapter);
			}
		});
	}

	@OnItemClick(R.id.list)
	private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row's tag is the adapter's Holder, which carries the category code and the name
		// view, so the click needs nothing from the position.
		FieldSortListAdapter.Holder h = (FieldSortListAdapter.Holder) view.getTag();
		
		Intent i = new Intent(this, FieldSortDetailActivity.class);
		i.putExtra("com.talbeno.daniujia.extra.CATE_CODE", h.catcode);
		// The name is taken from the row's text view and becomes the next screen's title and the
		// catname of any concern added there.
		i.putExtra("com.talbeno.daniujia.extra.CATE_NAME", h.nameTv.getText().toString());
		startActivity(i);
		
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
