/*
 * Shows the signed-in user's paged chat history for one consultation service in a list that
 * supports pull-to-refresh and load-more. onCreate reads the service id, loads page 1 and sets two
 * list listeners. Refresh resets the page counter to 1 and load-more increments it. Both then call
 * initData, which fetches that page. Its callback builds a new adapter for page 1 and appends to
 * the existing adapter for later pages, then ends the list's refresh or load state.
 */
package com.talbeno.daniujia.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.domain.resp.GraphicConsultHistoryVo;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.ui.adapters.ChatHistAdapter;
import com.talbeno.daniujia.ui.views.CustomListView;

import java.util.List;

/**
 * 聊天记录
 *
 */
@ContentView(R.layout.activity_chat_history)
public class ChatHistoryActivity extends AbsBaseActivity {
	
	@ViewInject(R.id.content_view)
	private CustomListView mListView;
	
	private ChatHistAdapter mAdapter;
	
	private int mCurPageNum = 1;
	
	private int mServiceId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		initTitle();
		
		// A missing extra yields -1, which is still placed in the request path as is.
		mServiceId = getIntent().getIntExtra("com.talbeno.daniujia.extra.SERVICE_ID", -1);
		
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
				// The counter is advanced before the request so initData asks for the next page,
				// e.g. from 1 to 2.
				mCurPageNum++;
				initData();
			}
		});
	}

	private void initTitle() {
		TextView titleTv = (TextView) findViewById(R.id.title);
		titleTv.setText(R.string.chat_history);
	}

	private void initData() {
		// The reply is handled as the page asked for, even if the page counter moved meanwhile.
		final int pageNum = mCurPageNum;
		// The path is /user/messageconsult/detail/{userId}/{serviceId}/{page}, e.g. page 3 for
		// service 7 ends in "/7/3".
		String url = Config.WEB_API_SERVER + "/user/messageconsult/detail/"
				        + UserModule.Instance.getUserInfo().getUserId()
		                + "/"+ mServiceId
		                + "/" + pageNum;
		
		OkHttpClientManager.getInstance(activity).getWithToken(url, new OkHttpClientManager.ResultCallback<GraphicConsultHistoryVo>() {

			@Override
			public void onResponse(GraphicConsultHistoryVo result) {
				List<GraphicConsultHistoryVo.GraphicConsultHistItem> histList = result.messageinfos;
				
				
				// Page 1 builds a fresh adapter, so a refresh drops every previously appended page
				// and shows only the first.
				if(pageNum == 1) {
					mAdapter = new ChatHistAdapter(ChatHistoryActivity.this, histList);
					mListView.setAdapter(mAdapter);
					mListView.onRefreshComplete();
				}else {
					// Appending relies on mAdapter having been created by an earlier page-1
					// response. An empty later page switches the list to its no-more state
					// instead.
					if(histList.size()>0) {
						mAdapter.addItems(histList);
						mListView.onLoadComplete();
					}else {
						mListView.onLoadCompleteNoMore();
					}
				}
				
				
			}
		});
	}
	
	/**
	 * Only the back view is bound, and tapping it closes the screen.
	 */
	@OnClick(R.id.back)
	private void onClick(View view) {
		switch(view.getId()) {
		case R.id.back:
			ChatHistoryActivity.this.finish();
			break;
		}
	}

}
