/*
 * Shows one of an expert's offline consultation products: a header with an on/off switch, hourly
 * price and average score, above a paged list of its service records. onCreate reads the product
 * id from the intent and starts the header and first-page requests at once. The header response
 * fills mServiceTitleVo, which the switch listener and the price and score clicks read.
 * Pull-to-refresh resets mCurPageNum to 1 and load-more advances it, and the records callback uses
 * that page number to choose between replacing the adapter and appending to it.
 */
package com.talbeno.daniujia.activity;

import android.content.Intent;
import android.os.Bundle;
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
import com.talbeno.daniujia.ui.adapters.ExpertOfflineServiceListAdapter;
import com.talbeno.daniujia.ui.views.CustomListView;
import com.talbeno.daniujia.ui.views.SlideSwitchView;
import com.talbeno.daniujia.utils.SysUtil;
import com.talbeno.daniujia.utils.WUtil;

/**
 * 线下咨询管理
 *
 */
@ContentView(R.layout.activity_expert_offline_consult)
public class ExpertOfflineConsultActivity extends AbsBaseActivity {

	/**
	 * Read from the intent extra, or -1 when the extra is absent; it becomes the last path segment
	 * of the header URL and the middle segment of the records URL.
	 */
	private int mProdId; // 线下咨询商品id

	@ViewInject(R.id.toggle)
	private SlideSwitchView mToggleBtn;
	@ViewInject(R.id.price)
	private TextView mPriceTv;
	@ViewInject(R.id.score)
	private TextView mScoreTv;
	@ViewInject(R.id.list)
	private CustomListView mListView;
	
	private ExpertOfflineServiceListAdapter mAdapter;
	
	private ExpertServiceTitleVo mServiceTitleVo;
	
	/**
	 * One-based page index sent as the last records URL segment; the load listener raises it
	 * before its request, so a callback sees the page it asked for.
	 */
	private int mCurPageNum = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ViewUtils.inject(this);
		
		initTitle();
		
		mProdId = getIntent().getIntExtra("com.talbeno.daniujia.extra.SERVE_PROD_ID", -1);
		
		// The two requests are independent and may complete in either order.
		initTitleData();
		initRecordData();
		
		mListView.setOnRefreshListener(new CustomListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				mCurPageNum = 1;
				initRecordData();
			}
		});
		mListView.setOnLoadListener(new CustomListView.OnLoadListener() {

			@Override
			public void onLoad() {
				mCurPageNum ++;
				initRecordData();
			}
		});
		
	}

	private void initTitle() {
		TextView titleTv = (TextView) findViewById(R.id.title);
		titleTv.setText(R.string.consult_serve_type);
		
	}
	
	private void initTitleData() {
		String url = Config.WEB_API_SERVER
				+ "/user/expert/productdetail/"
				+ UserModule.Instance.getUserInfo().getUserId()
				+ "/" + mProdId;
		OkHttpClientManager.getInstance(activity).getWithToken(url, new OkHttpClientManager.ResultCallback<ExpertServiceTitleVo>() {

			@Override
			public void onResponse(ExpertServiceTitleVo result) {
				mServiceTitleVo = result;
				// Any nonzero status shows the switch as on, and only 0 shows it as off.
				mToggleBtn.setChecked(mServiceTitleVo.status != 0);
				// The price is formatted by WUtil.getFloatStr and put into the per-hour string
				// resource.
				mPriceTv.setText(SysUtil.getString(R.string.rmb_by_hour, WUtil.getFloatStr(mServiceTitleVo.price)));
				mScoreTv.setText(mServiceTitleVo.avescore + "");
			}
			
		});
		
		// The listener reads mServiceTitleVo.id, so a toggle before the header response has arrived
		// (or when it failed) is undone.
		mToggleBtn.setOnChangeListener(new SlideSwitchView.OnSwitchChangedListener() {
			
			@Override
			public void onSwitchChange(SlideSwitchView switchView, boolean isChecked) {
				if (mServiceTitleVo == null) {
					switchView.setChecked(!isChecked);
					return;
				}
				String url = Config.WEB_API_SERVER
						+ "/user/expert/serviceproduct/status/modify";

				FormEncodingBuilder builder = new FormEncodingBuilder();
				builder.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());
				builder.add("servprod_id", String.valueOf(mServiceTitleVo.id));
				// The new switch position is sent as 1 for on and 0 for off, matching how status
				// is read back in the header response.
				builder.add("status", String.valueOf(isChecked ? 1 : 0));
				
				// With a null callback the response is not handled here, so the switch keeps the
				// position the user chose.
				OkHttpClientManager.getInstance(activity).postWithToken(url, null, builder);
			}
		});
	}
	
	private void initRecordData() {
		String url = Config.WEB_API_SERVER
				+ "/user/expert/servicerecords/"
				+ UserModule.Instance.getUserInfo().getUserId()
				+ "/" + mProdId + "/" + mCurPageNum;

		OkHttpClientManager.getInstance(activity).getWithToken(url, new OkHttpClientManager.ResultCallback<ExpertServiceRecordVo>() {

			@Override
			public void onResponse(ExpertServiceRecordVo result) {
				// Page 1, whether from startup or a refresh, builds a new adapter, so records
				// appended from later pages are dropped.
				if (mCurPageNum == 1) {
					mAdapter = new ExpertOfflineServiceListAdapter(ExpertOfflineConsultActivity.this, result.servicerecords);
					mListView.setAdapter(mAdapter);
					
					mListView.onRefreshComplete();
				}
				else {
					// A later page with no records tells the list there is nothing more to load;
					// for example, if page 3 comes back empty, onLoadCompleteNoMore is called and
					// mAdapter is left unchanged.
					if (result.servicerecords.size() > 0) {
						mAdapter.addItems(result.servicerecords);
						mListView.onLoadComplete();
					}
					else {
						mListView.onLoadCompleteNoMore();
					}
				}
			}
			
		});
	}

	/**
	 * Price and score clicks use mServiceTitleVo, so a tap on them before the header response has
	 * arrived is ignored.
	 */
	@OnClick({R.id.back, R.id.price_layout, R.id.score_layout})
	private void onClick(View v) {
		if (mServiceTitleVo == null && v.getId() != R.id.back)
			return;
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.price_layout:
		{
			Intent priceI = new Intent(this, ExpertChangePriceActivity.class);
			// The product id passed on is the id from the header response, not mProdId from the
			// intent.
			priceI.putExtra("com.talbeno.daniujia.extra.SERVE_PROD_ID", mServiceTitleVo.id);
			priceI.putExtra("com.talbeno.daniujia.extra.CONSULT_TYPE", mServiceTitleVo.servicetype);
			startActivity(priceI);
			break;
		}
		case R.id.score_layout:
		{
			Intent scoreI = new Intent(this, ExpertConsultCommentActivity.class);
			scoreI.putExtra("com.talbeno.daniujia.extra.SERVICE_TYPE", mServiceTitleVo.servicetype);
			scoreI.putExtra("com.talbeno.daniujia.extra.SERVE_PROD_ID", mServiceTitleVo.id);
			startActivity(scoreI);
			break;
		}
		default:
			break;
		}
	}
}
