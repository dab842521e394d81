/*
 * Lets the user turn on three consulting service types (per-message, per-minute and per-hour) and
 * set a price for each, then submits all six values in one request. Each price starts at a
 * default, is shown in its label and is seeded into its own ModifyPriceDlg. All three dialogs
 * share one click listener, which tells them apart by the type number returned in the result
 * bundle and updates the matching label and price field. On a successful submit
 * BeConsultantSuccessActivity is started; a BeConsultantSuccessListener callback finishes this
 * screen when a success is reported.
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
import com.talbeno.daniujia.dlgs.BaseDialog;
import com.talbeno.daniujia.dlgs.ModifyPriceDlg;
import com.talbeno.daniujia.listeners.BeConsultantSuccessListener;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.ui.views.SlideSwitchView;
import com.talbeno.daniujia.utils.WUtil;

@ContentView(R.layout.activity_add_consult_type)
public class AddConsultTypeActivity extends AbsBaseActivity {

	@ViewInject(R.id.toggle_graphic)
	private SlideSwitchView mGraphicToggleBtn;
	@ViewInject(R.id.toggle_net)
	private SlideSwitchView mNetToggleBtn;
	@ViewInject(R.id.toggle_offline)
	private SlideSwitchView mOfflineToggleBtn;
	@ViewInject(R.id.graphic_price)
	private TextView mGraphicPriceTv;
	@ViewInject(R.id.net_price)
	private TextView mNetPriceTv;
	@ViewInject(R.id.offline_price)
	private TextView mOfflinePriceTv;

	private ModifyPriceDlg mGraphicDlg;
	private ModifyPriceDlg mNetDlg;
	private ModifyPriceDlg mOfflineDlg;
	/**
	 * Type numbers passed to each dialog and read back from its result bundle to pick which price
	 * to update.
	 */
	public static final int TYPE_GRAPHIC_CONSULT = 0;
	public static final int TYPE_NET_CONSULT = 1;
	public static final int TYPE_OFFLINE_CONSULT = 2;
	/**
	 * Defaults used both for the first submit and to seed the dialogs, so if the user never edits
	 * a price the defaults are sent.
	 */
	private static final float DEF_GRAPHIC_CONSULT_PRICE = 10;
	private static final float DEF_NET_CONSULT_PRICE = 4;
	private static final float DEF_OFFLINE_CONSULT_PRICE = 200;
	/**
	 * Current prices; changed only by mDialogClickListener and read when the form is submitted.
	 */
	private float mGraphicPrice = DEF_GRAPHIC_CONSULT_PRICE;
	private float mNetPrice = DEF_NET_CONSULT_PRICE;
	private float mOfflinePrice = DEF_OFFLINE_CONSULT_PRICE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		initTitle();
		initData();
		BeConsultantSuccessListener.get().addOnBeConsultantSuccessListener(mOnBeConsultantSuccessListener);
	}

	private void initTitle() {
		((TextView) findViewById(R.id.title)).setText(R.string.consult_serve_type);
		((TextView) findViewById(R.id.title_right_tv)).setText(R.string.next);
	}

	private void initData() {
		// Labels start with the defaults formatted by WUtil.getFloatStr, the same string each
		// dialog starts with.
		mGraphicPriceTv.setText(getString(R.string.x_rmb_per_count, WUtil.getFloatStr(DEF_GRAPHIC_CONSULT_PRICE)));
		mNetPriceTv.setText(getString(R.string.x_rmb_per_minute, WUtil.getFloatStr(DEF_NET_CONSULT_PRICE)));
		mOfflinePriceTv.setText(getString(R.string.x_rmb_per_hour, WUtil.getFloatStr(DEF_OFFLINE_CONSULT_PRICE)));
		mGraphicDlg = new ModifyPriceDlg(this, TYPE_GRAPHIC_CONSULT, WUtil.getFloatStr(DEF_GRAPHIC_CONSULT_PRICE));
		mNetDlg = new ModifyPriceDlg(this, TYPE_NET_CONSULT, WUtil.getFloatStr(DEF_NET_CONSULT_PRICE));
		mOfflineDlg = new ModifyPriceDlg(this, TYPE_OFFLINE_CONSULT, WUtil.getFloatStr(DEF_OFFLINE_CONSULT_PRICE));

		// One listener serves all three dialogs, so each dialog must put its own type into the
		// result bundle.
		mGraphicDlg.setOnClickListener(mDialogClickListener);
		mNetDlg.setOnClickListener(mDialogClickListener);
		mOfflineDlg.setOnClickListener(mDialogClickListener);
	}

	@OnClick({ R.id.back, R.id.title_right_tv, R.id.graphic_adjust_layout, R.id.net_adjust_layout,
			R.id.offline_adjust_layout })
	private void onClick(View v) {
		switch (v.getId()) {
		case R.id.graphic_adjust_layout:
			mGraphicDlg.show();
			break;
		case R.id.net_adjust_layout:
			mNetDlg.show();
			break;
		case R.id.offline_adjust_layout:
			mOfflineDlg.show();
			break;
		case R.id.back:
			finish();
			break;
		case R.id.title_right_tv:
			// Each switch becomes 1 when on and 0 when off; a service that is off is still sent
			// with its price.
			int graphicStatus = mGraphicToggleBtn.isChecked() ? 1 : 0;
			int telStatus = mNetToggleBtn.isChecked() ? 1 : 0;
			int offlineStatus = mOfflineToggleBtn.isChecked() ? 1 : 0;
			String url = new StringBuilder(Config.WEB_API_SERVER).append("/user/consultservice/add").toString();
			FormEncodingBuilder builder = new FormEncodingBuilder();
			builder.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());
			// String.valueOf on a float keeps the decimal part, so the default 10 is posted as
			// "10.0" and 200 as "200.0".
			builder.add("msgserviceprice", String.valueOf(mGraphicPrice));
			builder.add("msgservicestatus", String.valueOf(graphicStatus));
			builder.add("telserviceprice", String.valueOf(mNetPrice));
			builder.add("telservicestatus", String.valueOf(telStatus));
			builder.add("offlineserviceprice", String.valueOf(mOfflinePrice));
			builder.add("offlineservicestatus", String.valueOf(offlineStatus));

			OkHttpClientManager.getInstance(activity).postWithToken(url, new OkHttpClientManager.ResultCallback<String>() {

				@Override
				public void onResponse(String result) {
					// This screen is not closed here; it finishes later through the success
					// listener.
					startActivity(new Intent(AddConsultTypeActivity.this, BeConsultantSuccessActivity.class));
				}
			}, builder);
			break;

		default:
			break;
		}
	}

	private BeConsultantSuccessListener.OnBeConsultantSuccessListener mOnBeConsultantSuccessListener = new BeConsultantSuccessListener.OnBeConsultantSuccessListener() {

		@Override
		public void onSuccess() {
			finish();
		}
	};

	@Override
	protected void onDestroy() {
		// Removed here so the shared listener registry no longer refers to this activity after it
		// is destroyed.
		BeConsultantSuccessListener.get().removeOnBeConsultantSuccessListener(mOnBeConsultantSuccessListener);
		super.onDestroy();
	}

	private BaseDialog.DialogClickListener mDialogClickListener = new BaseDialog.DialogClickListener() {

		@Override
		public void onOK(Bundle bundle) {
			// The type picks which label and price to update; a type outside 0 to 2 changes
			// nothing.
			int type = bundle.getInt("com.talbeno.daniujia.extra.CONSULT_TYPE");
			String priceStr = bundle.getString("com.talbeno.daniujia.extra.CONSULT_PRICE");

			switch (type) {
			case TYPE_GRAPHIC_CONSULT:
				// The label shows the text as entered, while the field keeps its parsed float,
				// which is what gets posted.
				mGraphicPriceTv.setText(getString(R.string.x_rmb_per_count, priceStr));
				mGraphicPrice = Float.valueOf(priceStr);
				break;
			case TYPE_NET_CONSULT:
				mNetPriceTv.setText(getString(R.string.x_rmb_per_minute, priceStr));
				mNetPrice = Float.valueOf(priceStr);
				break;
			case TYPE_OFFLINE_CONSULT:
				mOfflinePriceTv.setText(getString(R.string.x_rmb_per_hour, priceStr));
				mOfflinePrice = Float.valueOf(priceStr);
				break;

			default:
				break;
			}
		}
	};
}
