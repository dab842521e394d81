/*
 * Screen for buying one text consultation with an expert. It loads the service product by id from
 * the intent, shows the expert and price, and works out how much of the price a coupon and the
 * account balance cover. validCoupon and invalidCoupon set mGiftId, mPayBalance and mNeedPayMoney,
 * and the buy click reads them. When nothing is left to pay, the order is posted straight to the
 * server; otherwise the amounts go to PayActivity. Message 304 closes the screen.
 */
package com.talbeno.daniujia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.squareup.okhttp.FormEncodingBuilder;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.dlgs.BaseBottomDialog;
import com.talbeno.daniujia.dlgs.CouponDlg;
import com.talbeno.daniujia.domain.resp.DirectPayRetVo;
import com.talbeno.daniujia.domain.resp.ServeVo;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.managers.UIHelper;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.msg.MsgHelper;
import com.talbeno.daniujia.msg.OnMsgCallback;
import com.talbeno.daniujia.msg.annotation.OnMsg;
import com.talbeno.daniujia.ui.views.imageview.RoundedImageView;
import com.talbeno.daniujia.utils.DisplayUtil;
import com.talbeno.daniujia.utils.ScreenUtils;
import com.talbeno.daniujia.utils.SpecificJsonUtils;
import com.talbeno.daniujia.utils.WUtil;

import cz.msebera.android.httpclient.util.TextUtils;

@ContentView(R.layout.activity_buy_graphic_consult)
public class BuyGraphicConsultActivity extends AbsBaseActivity {
	@ViewInject(R.id.avatar)
	private RoundedImageView mAvatarIv;
	@ViewInject(R.id.name)
	private TextView mNameTv;
	@ViewInject(R.id.position)
	private TextView mPositionTv;
	@ViewInject(R.id.cmp)
	private TextView mCmpTv;
	@ViewInject(R.id.price_unit)
	private TextView mPriceUnitTv;
	@ViewInject(R.id.question_desc)
    private EditText mQuestionDescEt;
	@ViewInject(R.id.total_fee)
	private TextView mTotalFeeTv;
	@ViewInject(R.id.coupon_layout)
    private LinearLayout mCouponLayout;
	@ViewInject(R.id.coupon)
	private TextView mCouponTv;
	@ViewInject(R.id.left_money_layout)
	private LinearLayout mLeftMoneyLayout;
	@ViewInject(R.id.left_money)
	private TextView mLeftMoneyTv;
	@ViewInject(R.id.need_pay_money)
	private TextView mNeedPayMoneyTv;
	
	/**
	 * Index into mServeVo.gifts of the chosen coupon. It starts at 0, matching the first gift
	 * applied on load, and is replaced by the dialog's result.
	 */
	private int mCheckedCouponPos;
	private ServeVo mServeVo;
	/**
	 * -1 means no coupon is applied: the direct-pay form then sends 0 and PayActivity gets no
	 * GIFT_ID extra.
	 */
	private int mGiftId = -1;
	/**
	 * Part of the price taken from the account balance. -1 until validCoupon or invalidCoupon
	 * runs, and handled like mGiftId when sent.
	 */
	private float mPayBalance = -1;
	/**
	 * Remainder after coupon and balance. When it is 0, the buy click skips PayActivity and posts
	 * the order directly.
	 */
	private float mNeedPayMoney;
	/**
	 * Units bought; every total below is price multiplied by this.
	 */
	private final static int PAY_NUM = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Binds the @ViewInject fields and the @OnClick handler; the load response writes into
		// these views, so this must run before initData.
		ViewUtils.inject(this);
		
		initTitle();
		
		initData();
		
		// Lets onMsgCallback receive message 304; undone in onDestroy.
		MsgHelper.getInstance().registMsg(this);
	}
	
	private void initTitle() {
		TextView titleTv = (TextView) findViewById(R.id.title);
		titleTv.setText(R.string.buy_graphic_consult);
	}
	
	private void initData() {
		// -1 when the extra is missing; the request is still sent with that id.
		int servProdId = getIntent().getIntExtra("com.talbeno.daniujia.extra.SERVE_PROD_ID", -1);
		
		// Guests use 0 in the URL, e.g. product 12 gives "/expert/serviceproduct/12/0".
		int userId = 0;
		if (UserModule.Instance.isLogin()) {
			userId = UserModule.Instance.getUserInfo().getUserId();
		}
		
		String url = new StringBuilder().append(Config.WEB_API_SERVER)
				.append("/expert/serviceproduct/").append(servProdId)
				.append("/").append(userId).toString();
		OkHttpClientManager.getInstance(activity).get(url, new OkHttpClientManager.ResultCallback<ServeVo>() {

			@Override
			public void onResponse(ServeVo result) {
				// mServeVo is null until this response arrives, and every click case except back
				// reads it, so onClick ignores them until then.
				mServeVo = result;
				
				DisplayUtil.display(mServeVo.imgurl)
						   .resize(ScreenUtils.dip2px(40), ScreenUtils.dip2px(40))
						   .into(mAvatarIv);
				mNameTv.setText(mServeVo.name);
				mPositionTv.setText(mServeVo.position);
				mCmpTv.setText(mServeVo.company);
				mPriceUnitTv.setText(WUtil.getFloatStr(mServeVo.price));
				mTotalFeeTv.setText(WUtil.getFloatStr(mServeVo.price * PAY_NUM));
				
				if (mServeVo.quesdesc != null) {
					mQuestionDescEt.setText(mServeVo.quesdesc);
				}
				
				// With coupons, the first one (position 0, matching mCheckedCouponPos's start) is
				// applied by default.
				if (mServeVo.gifts != null && mServeVo.gifts.size() > 0) {
					validCoupon(mServeVo.gifts.get(0).value);
				} else {
					invalidCoupon();
				}
			}
			
		});
	}
	
	@OnClick({R.id.back, R.id.comment_layout, R.id.coupon_layout, R.id.buy})
	private void onClick(View v) {
		// Back still works while the product is loading.
		if (mServeVo == null && v.getId() != R.id.back) {
			return;
		}
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.comment_layout: {
			Intent commentIntent = new Intent(this, ExpertConsultCommentActivity.class);
			commentIntent.putExtra("com.talbeno.daniujia.extra.SERVICE_TYPE", mServeVo.servicetype);
			commentIntent.putExtra("com.talbeno.daniujia.extra.SERVE_PROD_ID", mServeVo.servprod_id);
			startActivity(commentIntent);
			break;
		}
		case R.id.coupon_layout:
			if (mServeVo.gifts == null || mServeVo.gifts.size() == 0) {
				Toast.makeText(activity, R.string.have_no_coupon, Toast.LENGTH_SHORT).show();
				return;
			}
			// The dialog opens with the current coupon preselected.
			CouponDlg dlg = new CouponDlg(this, mServeVo.gifts, mCheckedCouponPos);
			dlg.setOnDialogClickListener(new BaseBottomDialog.OnDialogClickListener() {

				@Override
				public void onOK(Bundle bundle) {
					float couponMoney = bundle.getFloat("com.talbeno.daniujia.extra.COUPON_TOTAL_MONEY");
					mCheckedCouponPos = bundle.getInt("com.talbeno.daniujia.extra.POSITION");
					
					// validCoupon reads the gift id at the newly stored position, so
					// mCheckedCouponPos must be set first.
					validCoupon(couponMoney);
				}
			});
			dlg.show();
			break;
		case R.id.buy: {
			// Stops here when checkLogin reports no logged-in user.
			if (!UIHelper.checkLogin(activity, true)) {
				break;
			}
			
			final String questionDesc = mQuestionDescEt.getText().toString();
			if (TextUtils.isEmpty(questionDesc)) {
				Toast.makeText(activity, R.string.input_consult_content, Toast.LENGTH_SHORT).show();
				break;
			}
			// Every fully covered branch in validCoupon and invalidCoupon assigns exactly 0, which
			// is what this comparison relies on.
			if (mNeedPayMoney == 0) {
				String url = new StringBuilder(Config.WEB_API_SERVER).append("/user/order/directpay").toString();
				FormEncodingBuilder builder = new FormEncodingBuilder();
				builder.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());
				builder.add("servprod_id", String.valueOf(mServeVo.servprod_id));
				builder.add("servcnt", String.valueOf(PAY_NUM));
				builder.add("servcontent", questionDesc);
				builder.add("gift_id", String.valueOf(mGiftId == -1 ? 0 : mGiftId));
				builder.add("balance", WUtil.getFloatStr(mPayBalance == -1 ? 0 : mPayBalance));
				builder.add("ques_id", String.valueOf(mServeVo.ques_id != 0 ? mServeVo.ques_id : 0));
				OkHttpClientManager.getInstance(activity).postWithToken(url, new OkHttpClientManager.ResultCallback<DirectPayRetVo>() {

					@Override
					public void onResponse(DirectPayRetVo result) {
						UIHelper.gotoChatWithDlg(activity, SpecificJsonUtils.convert2PayResult(result, questionDesc));
					}
				}, builder);
				return;
			}
			
			// The remaining amount, and any coupon or balance used, go to the payment screen.
			Intent payI = new Intent(this, PayActivity.class);
			payI.putExtra("com.talbeno.daniujia.extra.PAY_NAME", "购买" + mServeVo.name + "图文咨询");
			payI.putExtra("com.talbeno.daniujia.extra.CONSULT_TYPE", getString(R.string.buy_graphic_consult));
			payI.putExtra("com.talbeno.daniujia.extra.SERVE_PROD_ID", mServeVo.servprod_id);
			payI.putExtra("com.talbeno.daniujia.extra.QUESTION_DESC", questionDesc);
			payI.putExtra("com.talbeno.daniujia.extra.NEED_PAY_MONEY", mNeedPayMoney);
			payI.putExtra("com.talbeno.daniujia.extra.NUM", PAY_NUM);
			payI.putExtra("com.talbeno.daniujia.extra.PAY_WAY", 1);
			if (mServeVo.ques_id != 0) {
				payI.putExtra("com.talbeno.daniujia.extra.QUESTION_ID", mServeVo.ques_id);
			}
			if (mGiftId != -1) {
				payI.putExtra("com.talbeno.daniujia.extra.GIFT_ID", mGiftId);
			}
			if (mPayBalance != -1) {
				payI.putExtra("com.talbeno.daniujia.extra.PAY_BALANCE", mPayBalance);
			}
			startActivity(payI);
			break;
		}
		default:
			break;
		}
	}
	
	@OnMsg(msg = 304)
	OnMsgCallback onMsgCallback = new OnMsgCallback() {
		
		@Override
		public boolean handleMsg(Message msg) {
			finish();
			
			return false;
		}
	};
	
	/**
	 * Applies the coupon at mCheckedCouponPos, then splits the rest between balance and payment.
	 * Example: price 100, coupon 30, balance 50 gives delta 70; 50 is not above 70, so mPayBalance
	 * is 50 and mNeedPayMoney is 20. With balance 80, mPayBalance is 70 and mNeedPayMoney is 0.
	 */
	private void validCoupon(float couponMoney) {
		mGiftId = mServeVo.gifts.get(mCheckedCouponPos).id;
		
		mCouponTv.setText(getString(R.string.yuan, WUtil.getFloatStr(couponMoney)));
		
		// A coupon worth at least the total hides the balance row and leaves nothing to pay, e.g.
		// coupon 120 on price 100.
		if (couponMoney >= mServeVo.price * PAY_NUM) {
			mLeftMoneyLayout.setVisibility(View.GONE);
			mPayBalance = 0;
			mNeedPayMoney = 0;
		} else {
			if (mServeVo.balance == 0) {
				mLeftMoneyLayout.setVisibility(View.GONE);
			} else {
				mLeftMoneyLayout.setVisibility(View.VISIBLE);
			}
			
			final float deltaMoney = mServeVo.price * PAY_NUM - couponMoney;
			// Strict comparison: a balance equal to delta takes the else branch, which gives the
			// same result (balance used equals delta, nothing to pay).
			if (mServeVo.balance > deltaMoney) {
				mLeftMoneyTv.setText(WUtil.getFloatStr(deltaMoney));
				mPayBalance = deltaMoney;
				mNeedPayMoney = 0;
			} else {
				mLeftMoneyTv.setText(WUtil.getFloatStr(mServeVo.balance));
				mPayBalance = mServeVo.balance;
				mNeedPayMoney = deltaMoney - mServeVo.balance;
			}
		}
		
		mNeedPayMoneyTv.setText(WUtil.getFloatStr(mNeedPayMoney));
	}
	
	/**
	 * No coupons: the coupon row is hidden and mGiftId stays -1. Example: price 100, balance 30
	 * gives mPayBalance 30 and mNeedPayMoney 70; balance 150 uses only 100.
	 */
	private void invalidCoupon() {
		mCouponLayout.setVisibility(View.GONE);
		
		if (mServeVo.balance == 0) {
			mLeftMoneyLayout.setVisibility(View.GONE);
		} else {
			mLeftMoneyLayout.setVisibility(View.VISIBLE);
		}
		
		if (mServeVo.balance >= mServeVo.price * PAY_NUM) {
			mLeftMoneyTv.setText(WUtil.getFloatStr(mServeVo.price * PAY_NUM));
			mPayBalance = mServeVo.price * PAY_NUM;
			mNeedPayMoney = 0;
		} else {
			mLeftMoneyTv.setText(WUtil.getFloatStr(mServeVo.balance));
			mPayBalance = mServeVo.balance;
			mNeedPayMoney = mServeVo.price * PAY_NUM - mServeVo.balance;
		}
		
		mNeedPayMoneyTv.setText(WUtil.getFloatStr(mNeedPayMoney));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Matches the registration in onCreate, so the message callback stops receiving for this
		// finished activity.
		MsgHelper.getInstance().unRegistMsg(this);
	}
	
}
