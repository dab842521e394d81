/*
 * Second step of choosing a field. It lists the subcategories of the category passed in and
 * forwards the pick to AddExperenceActivity. initTitle stores the category name from the intent in
 * mCatname, which onItemClick later reuses. initData requests the subcategories for the passed
 * category code and wraps them in the inner adapter. That adapter draws each one as a plain text
 * row.
 */
package com.talbeno.daniujia.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.talbeno.daniujia.utils.ScreenUtils;

import java.util.List;

/**
 * 选择战场
 *
 */
@ContentView(R.layout.activity_field_sort_detail)
public class ChooseFieldDetailActivity extends AbsBaseActivity {
	
	@ViewInject(R.id.list)
	private ListView mListView;
	
	private MyAdapter mAdapter;
	
	/**
	 * Set once in initTitle from the intent and forwarded unchanged with every item click.
	 */
	private String mCatname;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		initTitle();
		initData();
	}

	private void initTitle() {
		mCatname = getIntent().getStringExtra("com.talbeno.daniujia.extra.CATE_NAME");
		TextView titleTv = (TextView) findViewById(R.id.title);
		titleTv.setText(mCatname);
	}

	private void initData() {
		// A missing code yields -1, which still goes into the request path.
		int catcode = getIntent().getIntExtra("com.talbeno.daniujia.extra.CATE_CODE", -1);
		
		String url = Config.WEB_API_SERVER + "/knowledgesubcategorys/bycategory/" + catcode;
		
		OkHttpClientManager.getInstance(activity).get(url, new OkHttpClientManager.ResultCallback<KBVo>() {
			
			@Override
			public void onResponse(KBVo result) {
				List<KBVo.SecondLvlItem> subCategorys = result.subcategorys;
				mAdapter = new MyAdapter(subCategorys);
				mListView.setAdapter(mAdapter);
			}
		});
	}

	
	@OnItemClick(R.id.list)
	private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, AddExperenceActivity.class);
		// The tapped item is looked up by position in the adapter's list. The intent carries the
		// parent category name together with the subcategory's name and code.
		KBVo.SecondLvlItem item = (KBVo.SecondLvlItem) mAdapter.getItem(position);
		intent.putExtra("com.talbeno.daniujia.extra.CATE_NAME", mCatname);
		intent.putExtra("com.talbeno.daniujia.extra.SUB_CATNAME", item.name);
		intent.putExtra("com.talbeno.daniujia.extra.SUB_CATCODE", item.subcatcode);
		startActivity(intent);
	}
	
	@OnClick(R.id.back)
	private void onClick(View view) {
		switch(view.getId()) {
		case R.id.back:
			ChooseFieldDetailActivity.this.finish();
			break;
		}
	}
	
	/**
	 * Wraps the subcategory list as given, without copying it. Each row shows only the item's
	 * name.
	 */
	private class MyAdapter extends BaseAdapter {
		private List<KBVo.SecondLvlItem> list;
		
		public MyAdapter(List<KBVo.SecondLvlItem> list) {
			this.list = list;
		}
		
		@Override
		public int getCount() {
			// The list must be non-null, since its size is read directly.
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is simply its position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new TextView is built on every call and convertView is not reused. Each row gets
			// 15 dp padding on all sides, converted to pixels, black 18 sp text and a selector
			// background.
			TextView tv = new TextView(ChooseFieldDetailActivity.this);
			int padding = ScreenUtils.dip2px(15);
			tv.setPadding(padding, padding, padding, padding);
			tv.setBackgroundResource(R.drawable.selector_white_grey);
			tv.setTextColor(Color.BLACK);
			tv.setText(list.get(position).name);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			return tv;
		}
	}
}
