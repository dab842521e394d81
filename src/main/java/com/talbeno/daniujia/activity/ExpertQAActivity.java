/*
 * Lists the signed-in expert's questions and answers and opens ExpertAddQAActivity from the title
 * bar's add icon. The list is fetched in onResume, so it is loaded again each time the screen
 * comes back to the front, for example after returning from the add screen. Each response replaces
 * the list's adapter with a new ExpertQAListAdapter.
 */
package com.talbeno.daniujia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.domain.resp.ExpertQAVo;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.ui.adapters.ExpertQAListAdapter;

/**
 * 问答管理
 *
 */
@ContentView(R.layout.activity_expert_qa)
public class ExpertQAActivity extends AbsBaseActivity {

	@ViewInject(R.id.list)
	private ListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ViewUtils.inject(this);
		
		initTitle();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Fetching here rather than in onCreate lets the list show entries added on another screen
		// once this one resumes.
		initData();
	}

	private void initTitle() {
		TextView titleTv = (TextView) findViewById(R.id.title);
		titleTv.setText(R.string.q_a_mana);
		
		ImageView rightIv = (ImageView) findViewById(R.id.title_right_icon);
		rightIv.setImageResource(R.drawable.selector_add_dark);
	}
	
	/**
	 * Public entry point that runs the same fetch as onResume for callers outside this class.
	 */
	public void refresh() {
		initData();
	}
	
	private void initData() {
		String url = Config.WEB_API_SERVER
				+ "/user/expertques/" 
				+ UserModule.Instance.getUserInfo().getUserId();
		OkHttpClientManager.getInstance(activity).getWithToken(url, new OkHttpClientManager.ResultCallback<ExpertQAVo>() {

			@Override
			public void onResponse(ExpertQAVo result) {
				// A new adapter is built for every response, so the list always shows exactly what
				// the latest response holds.
				ExpertQAListAdapter adapter = new ExpertQAListAdapter(ExpertQAActivity.this, result.expertques);
				mListView.setAdapter(adapter);
			}
		});
	}

	@OnClick({R.id.back, R.id.title_right_layout})
	private void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.title_right_layout:
			Intent addQAI = new Intent(this, ExpertAddQAActivity.class);
			startActivity(addQAI);
			break;
		default:
			break;
		}
	}
}
