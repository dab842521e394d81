/*
 * Shows the settings of one network consult product (an on/off toggle, per-minute price and
 * average score) above a paged list of its service records. The product id arrives as an intent
 * extra, and onCreate fires two independent requests: initTitleData for the detail and
 * initRecordData for a page of records. The detail response is stored in mServiceTitleVo, which
 * the toggle listener and the price and score taps read, each returning early while it is null.
 * mCurPageNum is shared by the refresh and load-more listeners and the record callback, and
 * decides whether a response replaces or extends the list. The activity also registers with
 * MsgHelper and closes itself on message 304.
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
import com.squareup.okhttp.FormEncodingBuilder;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.domain.resp.ExpertServiceRecordVo;
import com.talbeno.daniujia.domain.resp.ExpertServiceTitleVo;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.msg.MsgHelper;
import com.talbeno.daniujia.msg.OnMsgCallback;
import com.talbeno.daniujia.msg.annotation.OnMsg;
import com.talbeno.daniujia.ui.adapters.ExpertNetServiceListAdapter;
import com.talbeno.daniujia.ui.views.CustomListView;
import com.talbeno.daniujia.ui.views.SlideSwitchView;
import com.talbeno.daniujia.utils.SysUtil;
import com.talbeno.daniujia.utils.WUtil;

/**
 * 专家网络咨询服务界面
 * 
 */
@ContentView(R.layout.activity_expert_net_consult)
public class ExpertNetConsultActivity extends AbsBaseActivity {
	@ViewInject(R.id.toggle)
	private SlideSwitchView mToggleBtn;
	@ViewInject(R.id.price)
	private TextView mPriceTv;
	@ViewInject(R.id.score)
	private TextView mScoreTv;
	@ViewInject(R.id.list)
	private CustomListView mListView;

	/**
	 * Rebuilt on every page-1 response; later pages are appended to it.
	 */
	private ExpertNetServiceListAdapter mAdapter;
	
	private ExpertServiceTitleVo mServiceTitleVo;
	/**
	 * Defaults to -1 when the extra is absent, and that value then goes into both request URLs.
	 */
	private int mProdId;
	/**
	 * Page number of the next record request. The value 1 makes the response replace the whole
	 * list.
	 */
	private int mCurPageNum = 1;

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
		mProdId = getIntent().getIntExtra("com.talbeno.daniujia.extra.SERVE_PROD_ID", -1);
		initTitleData();
		initRecordData();
		mListView.setOnRefreshListener(new CustomListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Resetting to 1 makes the callback build a fresh adapter instead of appending.
				mCurPageNum = 1;
				initRecordData();
			}
		});
		mListView.setOnLoadListener(new CustomListView.OnLoadListener() {
			@Override
			public void onLoad() {
				// Incremented before the request, so the first load-more asks for page 2. It is
				// not decremented when that page comes back empty.
				mCurPageNum++;
				initRecordData();
			}
		});
		// Paired with unRegistMsg in onDestroy.
		MsgHelper.getInstance().registMsg(this);
	}

	private void initTitle() {
		((TextView) findViewById(R.id.title)).setText(R.string.consult_serve_type);
	}

	private void initTitleData() {
		// For user 42 and product 7 this is WEB_API_SERVER + "/user/expert/productdetail/42/7".
		String url = new StringBuilder(Config.WEB_API_SERVER)
				.append("/user/expert/productdetail/")
				.append(UserModule.Instance.getUserInfo().getUserId())
				.append("/").append(mProdId).toString();
		OkHttpClientManager.getInstance(activity).getWithToken(url,
				new OkHttpClientManager.ResultCallback<ExpertServiceTitleVo>() {
					@Override
					public void onResponse(ExpertServiceTitleVo result) {
						mServiceTitleVo = result;
						// Setting the toggle here may fire the change listener registered below.
						// That would post the status the server just returned. A call is priced
						// per minute.
						mToggleBtn.setChecked(mServiceTitleVo.status != 0);
						mPriceTv.setText(SysUtil.getString(R.string.rmb_by_minute, 
								WUtil.getFloatStr(mServiceTitleVo.price)));
						mScoreTv.setText(mServiceTitleVo.avescore + "");
					}
				});

		 // 修改专家网络咨询状态
		mToggleBtn.setOnChangeListener(new SlideSwitchView.OnSwitchChangedListener() {
			@Override
			public void onSwitchChange(SlideSwitchView switchView, boolean isChecked) {
				// Before the detail response has come (or when it failed) the flip is undone.
				if (mServiceTitleVo == null) {
					switchView.setChecked(!isChecked);
					return;
				}
				// Posts userid, servprod_id taken from the detail response rather than mProdId,
				// and status 1 or 0. The callback is null, so nothing here reads the result or
				// flips the toggle back if the post fails.
				String url = new StringBuilder(Config.WEB_API_SERVER)
						.append("/user/expert/serviceproduct/status/modify").toString();
				FormEncodingBuilder builder = new FormEncodingBuilder();
				builder.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());
				builder.add("servprod_id", String.valueOf(mServiceTitleVo.id));
				builder.add("status", String.valueOf(isChecked ? 1 : 0));
				OkHttpClientManager.getInstance(activity).postWithToken(url, null, builder);
			}
		});
	}

	private void initRecordData() {
		// The page is the last path segment, e.g. "/user/expert/servicerecords/42/7/3" for the
		// third page of product 7.
		String url = new StringBuilder(Config.WEB_API_SERVER)
				.append("/user/expert/servicerecords/")
				.append(UserModule.Instance.getUserInfo().getUserId())
				.append("/").append(mProdId).append("/").append(mCurPageNum).toString();
		OkHttpClientManager.getInstance(activity).getWithToken(url,
				new OkHttpClientManager.ResultCallback<ExpertServiceRecordVo>() {
					@Override
					public void onResponse(ExpertServiceRecordVo result) {
						// mCurPageNum is read when the response arrives, not when the request was
						// sent.
						if (mCurPageNum == 1) {
							mAdapter = new ExpertNetServiceListAdapter(
									ExpertNetConsultActivity.this, result.servicerecords);
							mListView.setAdapter(mAdapter);
							mListView.onRefreshComplete();
						} else {
							// A later page with no records ends loading via onLoadCompleteNoMore;
							// a page with records is appended.
							if (result.servicerecords.size() > 0) {
								mAdapter.addItems(result.servicerecords);
								mListView.onLoadComplete();
							} else {
								mListView.onLoadCompleteNoMore();
							}
						}
					}
				});
	}

	@OnClick({ R.id.back, R.id.price_layout, R.id.score_layout })
	private void onClick(View v) {
		// Price and score read mServiceTitleVo: a tap on them before the detail response has come
		// is ignored.
		if (mServiceTitleVo == null && v.getId() != R.id.back)
			return;
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.price_layout: { // 收费设置
			Intent priceI = new Intent(this, ExpertChangePriceActivity.class);
			// Both extras come from the detail response, so the next screen gets the server's id
			// and servicetype.
			priceI.putExtra("com.talbeno.daniujia.extra.SERVE_PROD_ID", mServiceTitleVo.id);
			priceI.putExtra("com.talbeno.daniujia.extra.CONSULT_TYPE", mServiceTitleVo.servicetype);
			startActivity(priceI);
		}
			break;
		case R.id.score_layout: { // 我的评分
			Intent scoreI = new Intent(this, ExpertConsultCommentActivity.class);
			scoreI.putExtra("com.talbeno.daniujia.extra.SERVICE_TYPE", mServiceTitleVo.servicetype);
			scoreI.putExtra("com.talbeno.daniujia.extra.SERVE_PROD_ID", mServiceTitleVo.id);
			startActivity(scoreI);
		}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops MsgHelper from delivering message 304 to this finished activity.
		MsgHelper.getInstance().unRegistMsg(this);
	}
}
