/*
 * Shows the expert's three consult services, each labelled open or closed, and opens the settings
 * screen of the one tapped. onResume fetches the current user's service products into mStatusVo,
 * so the labels refresh each time the screen comes to the front. onClick reads that same list
 * through checkService and picks a product by list position 0, 1 or 2. The activity registers with
 * MsgHelper in onCreate, unregisters in onDestroy, and closes itself when message 304 arrives.
 */
package com.talbeno.daniujia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.domain.resp.ExpertServiceStatusVo;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.msg.MsgHelper;
import com.talbeno.daniujia.msg.OnMsgCallback;
import com.talbeno.daniujia.msg.annotation.OnMsg;

import java.util.List;

/**
 * 专家咨询服务设置界面
 * 
 */
@ContentView(R.layout.activity_expert_consult_service)
public class ExpertConsultServiceActivity extends AbsBaseActivity {
	@ViewInject(R.id.graphic_status)
	private TextView mGraphicStatusTv;
	@ViewInject(R.id.net_status)
	private TextView mNetStatusTv;
	@ViewInject(R.id.offline_status)
	private TextView mOfflineStatusTv;

	/**
	 * Last response from initData. It is null until the first response arrives, and checkService
	 * tests for that before any click reads it.
	 */
	private ExpertServiceStatusVo mStatusVo;

	/**
	 * Message 304 finishes this screen; the handler returns false after calling finish.
	 */
	@OnMsg(msg = 304, useLastMsg = false)
	OnMsgCallback onMsgCallback = new OnMsgCallback() {
		public boolean handleMsg(Message msg) {
			finish();
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		initTitle();
		// Paired with unRegistMsg in onDestroy, so the callback is only wired while the activity
		// exists.
		MsgHelper.getInstance().registMsg(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetched on every resume rather than once in onCreate, so a status changed on a settings
		// screen shows up when the user comes back.
		initData();
	}

	private void initTitle() {
		((TextView) findViewById(R.id.title)).setText(R.string.consult_serve_type);
	}

	private void initData() {
		// For user id 42 this builds WEB_API_SERVER + "/user/expert/serviceproducts/42".
		String url = new StringBuilder(Config.WEB_API_SERVER)
				.append("/user/expert/serviceproducts/")
				.append(UserModule.Instance.getUserInfo().getUserId()).toString();
		OkHttpClientManager.getInstance(activity).getWithToken(url,
				new OkHttpClientManager.ResultCallback<ExpertServiceStatusVo>() {
					@Override
					public void onResponse(ExpertServiceStatusVo result) {
						mStatusVo = result;
						List<ExpertServiceStatusVo.ServiceProductItem> products = mStatusVo.serviceproducts;
						for (ExpertServiceStatusVo.ServiceProductItem item : products) {
							// Labels are matched by servicetype: 1 is graphic, 2 net and 3
							// offline. Status 0 shows close and any other value shows open. Other
							// types are ignored, and a type missing from the list keeps its
							// previous text.
							if (item.servicetype == 1) {
								mGraphicStatusTv.setText(
										item.status == 0 ? R.string.close : R.string.open);
							} else if (item.servicetype == 2) {
								mNetStatusTv.setText(
										item.status == 0 ? R.string.close : R.string.open);
							} else if (item.servicetype == 3) {
								mOfflineStatusTv.setText(
										item.status == 0 ? R.string.close : R.string.open);
							}
						}
					}
				});
	}

	@OnClick({ R.id.back, R.id.graphic_consult_layout, R.id.net_consult_layout,
			R.id.offline_consult_layout })
	private void onClick(View v) {
		switch (v.getId()) {
		case R.id.back: // 返回
			finish();
			break;
		case R.id.graphic_consult_layout: { // 图文咨询
			// checkService(0) guards the get(0) below. Here the product is chosen by list
			// position, not by servicetype, so the id sent depends on the order the server
			// returns.
			if (checkService(0)) {
				Intent gI = new Intent(this, ExpertGraphicConsultActivity.class);
				gI.putExtra("com.talbeno.daniujia.extra.SERVE_PROD_ID", mStatusVo.serviceproducts.get(0).id);
				startActivity(gI);
			}
		}
			break;
		case R.id.net_consult_layout: { // 网络咨询
			if (checkService(1)) {
				Intent nI = new Intent(this, ExpertNetConsultActivity.class);
				nI.putExtra("com.talbeno.daniujia.extra.SERVE_PROD_ID", mStatusVo.serviceproducts.get(1).id);
				startActivity(nI);
			}
		}
			break;
		case R.id.offline_consult_layout: { // 线下咨询
			if (checkService(2)) {
				Intent oI = new Intent(this, ExpertOfflineConsultActivity.class);
				oI.putExtra("com.talbeno.daniujia.extra.SERVE_PROD_ID", mStatusVo.serviceproducts.get(2).id);
				startActivity(oI);
			}
		}
			break;
		}
	}
	
	/**
	 * Returns false until the first response arrives, when serviceproducts is null and when it has
	 * index or fewer items.
	 */
	private boolean checkService(int index) {
		return mStatusVo != null && mStatusVo.serviceproducts != null && mStatusVo.serviceproducts.size() > index
				&& mStatusVo.serviceproducts.get(index) != null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MsgHelper.getInstance().unRegistMsg(this);
	}
}
