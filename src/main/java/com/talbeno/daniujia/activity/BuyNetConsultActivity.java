/*
 * Screen for buying a timed network consultation with an expert. On create it loads the service
 * product named by the intent extra for the current user (uid 0 when not logged in), fills the
 * header and works out how the price is split. The split lives in shared fields (coupon value,
 * balance used, amount still due), and validCoupon or invalidCoupon recompute it whenever the
 * minutes or the chosen coupon change. Buy either posts a direct-pay order when nothing is left to
 * pay, or passes the split on to PayActivity. Message 304 closes the screen; the registration for
 * it is undone in onDestroy.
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

@ContentView(R.layout.activity_buy_net_consult)
public class BuyNetConsultActivity extends AbsBaseActivity {
	/**
	 * Length is counted in minutes: it never goes below 10 and changes in steps of 5.
	 */
	private static final int MIN_TIME_LEN = 10;
	private static final int TIME_LEN_INTERVAL = 5;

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
	@ViewInject(R.id.time_len)
	private TextView mTimeLenTv;
	@ViewInject(R.id.total_time_len)
	private TextView mTotalTimeLenTv;
	@ViewInject(R.id.total_fee)
	private TextView mTotalFeeTv;
	@ViewInject(R.id.need_pay_money)
	private TextView mNeedPayMoneyTv;
	@ViewInject(R.id.left_money_layout)
	private LinearLayout mLeftMoneyLayout;
	@ViewInject(R.id.left_money)
	private TextView mLeftMoneyTv;
	@ViewInject(R.id.coupon_layout)
	private LinearLayout mCouponLayout;
	@ViewInject(R.id.coupon)
	private TextView mCouponTv;

	private ServeVo mServeVo;

	/**
	 * Index into mServeVo.gifts of the chosen coupon; it starts at 0, so the first gift is the
	 * default when any exist.
	 */
	private int mCheckedCouponPos;
	/**
	 * -1 means no coupon applies; adjustTimeLen tests this to choose validCoupon or invalidCoupon.
	 */
	private float mCouponMoney = -1;
	/**
	 * -1 means unset; buy then sends 0 in the direct-pay form, or leaves the extra out of the
	 * PayActivity intent.
	 */
	private int mGiftId = -1;
	private float mPayBalance = -1;
	/**
	 * Amount left after coupon and balance; 0 sends buy down the direct-pay path.
	 */
	private float mNeedPayMoney;

	private int mTimeLen = MIN_TIME_LEN;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		initTitle();
		initData();
		// Lets the @OnMsg field below receive message 304; undone in onDestroy.
		MsgHelper.getInstance().registMsg(this);
	}

	private void initTitle() {
		TextView titleTv = (TextView) findViewById(R.id.title);
		titleTv.setText(R.string.buy_net_consult);
	}

	private void initData() {
		// -1 when the extra is missing, and that value still goes into the URL.
		int servProdId = getIntent().getIntExtra(
				"com.talbeno.daniujia.extra.SERVE_PROD_ID", -1);
		// 0 goes into the URL path when no user is logged in.
		int uid = 0;
		if (UserModule.Instance.isLogin()) {
			uid = UserModule.Instance.getUserInfo().getUserId();
		}
		StringBuilder urlbuilder = new StringBuilder();
		urlbuilder.append(Config.WEB_API_SERVER);
		urlbuilder.append("/expert/serviceproduct/").append(servProdId);
		urlbuilder.append("/").append(uid);

		OkHttpClientManager.getInstance(activity).get(
				urlbuilder.toString(), new OkHttpClientManager.ResultCallback<ServeVo>() {
					@Override
					public void onResponse(ServeVo result) {
						mServeVo = result;
						DisplayUtil
								.display(mServeVo.imgurl)
								.resize(ScreenUtils.dip2px(40),
										ScreenUtils.dip2px(40)).into(mAvatarIv);
						mNameTv.setText(mServeVo.name);
						mPositionTv.setText(mServeVo.position);
						mCmpTv.setText(mServeVo.company);
						mPriceUnitTv.setText(WUtil.getFloatStr(mServeVo.price));
						if (mServeVo.quesdesc != null) {
							mQuestionDescEt.setText(mServeVo.quesdesc);
						}

						mTimeLenTv.setText(mTimeLen + "");
						mTotalTimeLenTv.setText(getString(
								R.string.total_x_minutes, mTimeLen));
						// Example: price 2.5 at the minimum 10 minutes gives 25.
						float totalMoney = mServeVo.price * mTimeLen;
						mTotalFeeTv.setText(WUtil.getFloatStr(totalMoney));

						// With gifts present, the first gift's value becomes the coupon;
						// mCheckedCouponPos is still 0, so validCoupon reads the id from that same
						// gift.
						if (mServeVo.gifts == null || mServeVo.gifts.size() <= 0) {
							invalidCoupon();
						} else {
							mCouponMoney = mServeVo.gifts.get(0).value;
							validCoupon();
						}
					}
				});
	}

	@OnClick({ R.id.back, R.id.comment_layout, R.id.coupon_layout,
			R.id.buy, R.id.add, R.id.minus, })
	private void onClick(View v) {
		Intent i;
		// Every case but back reads mServeVo, which is null until the service data has come.
		if (mServeVo == null && v.getId() != R.id.back) {
			return;
		}
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.comment_layout:
			i = new Intent(this, ExpertConsultCommentActivity.class);
			i.putExtra("com.talbeno.daniujia.extra.SERVICE_TYPE", mServeVo.servicetype);
			i.putExtra("com.talbeno.daniujia.extra.SERVE_PROD_ID", mServeVo.servprod_id);
			startActivity(i);
			break;
		case R.id.coupon_layout:
			if (mServeVo.gifts == null || mServeVo.gifts.size() == 0) {
				Toast.makeText(activity, R.string.have_no_coupon,
						Toast.LENGTH_SHORT).show();
				return;
			}

			CouponDlg dlg = new CouponDlg(this, mServeVo.gifts,
					mCheckedCouponPos);
			dlg.setOnDialogClickListener(new BaseBottomDialog.OnDialogClickListener() {
				@Override
				public void onOK(Bundle retData) {
					// The dialog returns the coupon total and the picked position; validCoupon
					// then takes the gift id from that position and recomputes the split.
					mCouponMoney = retData
							.getFloat("com.talbeno.daniujia.extra.COUPON_TOTAL_MONEY");
					mCheckedCouponPos = retData.getInt("com.talbeno.daniujia.extra.POSITION");
					validCoupon();
				}
			});
			dlg.show();
			break;
		case R.id.minus:
			adjustTimeLen(false);
			break;
		case R.id.add:
			adjustTimeLen(true);
			break;
		case R.id.buy:
			if (UIHelper.checkLogin(activity, true)) {
				final String questionDesc = mQuestionDescEt.getText().toString();
				if (TextUtils.isEmpty(questionDesc)) {
					Toast.makeText(activity,
							R.string.input_consult_content, Toast.LENGTH_SHORT)
							.show();
					return;
				}
				// Exact float test; validCoupon and invalidCoupon assign a literal 0 whenever
				// coupon and balance cover the total.
				if (mNeedPayMoney == 0) {
					StringBuilder payUrl = new StringBuilder();
					payUrl.append(Config.WEB_API_SERVER);
					payUrl.append("/user/order/directpay");
					FormEncodingBuilder builder = new FormEncodingBuilder();
					builder.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());
					builder.add("servprod_id", String.valueOf(mServeVo.servprod_id));
					builder.add("servcnt", String.valueOf(mTimeLen));
					builder.add("servcontent", questionDesc);
					builder.add("gift_id", String.valueOf(mGiftId == -1 ? 0 : mGiftId));
					builder.add("balance", WUtil.getFloatStr(mPayBalance == -1 ? 0 : mPayBalance));
					builder.add("ques_id", String.valueOf((mServeVo.ques_id == 0) ? 0 : mServeVo.ques_id));

					OkHttpClientManager.getInstance(activity).postWithToken(
							payUrl.toString(),
							new OkHttpClientManager.ResultCallback<DirectPayRetVo>() {
								@Override
								public void onResponse(DirectPayRetVo result) {
									// On success the returned order is converted together with the
									// question text, and the chat is opened with it.
									UIHelper.gotoChatWithDlg(
											activity,
											SpecificJsonUtils
													.convert2PayResult(result,
															questionDesc));
								}
							}, builder);

				} else {
					// Something is still owed, so PayActivity takes the amount; question, gift and
					// balance extras are added only when set.
					i = new Intent(this, PayActivity.class);
					i.putExtra("com.talbeno.daniujia.extra.PAY_NAME", "购买"
							+ mServeVo.name + "网络通话");
					i.putExtra("com.talbeno.daniujia.extra.CONSULT_TYPE",
							getString(R.string.buy_graphic_consult));
					i.putExtra("com.talbeno.daniujia.extra.SERVE_PROD_ID", mServeVo.servprod_id);
					i.putExtra("com.talbeno.daniujia.extra.QUESTION_DESC", questionDesc);
					i.putExtra("com.talbeno.daniujia.extra.NEED_PAY_MONEY", mNeedPayMoney);
					i.putExtra("com.talbeno.daniujia.extra.NUM", mTimeLen);
					i.putExtra("com.talbeno.daniujia.extra.PAY_WAY", 1);
					if (mServeVo.ques_id != 0) {
						i.putExtra("com.talbeno.daniujia.extra.QUESTION_ID", mServeVo.ques_id);
					}
					if (mGiftId != -1) {
						i.putExtra("com.talbeno.daniujia.extra.GIFT_ID", mGiftId);
					}
					if (mPayBalance != -1) {
						i.putExtra("com.talbeno.daniujia.extra.PAY_BALANCE", mPayBalance);
					}
					startActivity(i);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Add raises the length by 5; minus lowers it by 5 but stops at 10, so 15 becomes 10 and 10
	 * stays 10. The total and the whole split are then recomputed, because the amount due depends
	 * on the minutes.
	 */
	private void adjustTimeLen(boolean isAdd) {
		if (isAdd) {
			mTimeLen += TIME_LEN_INTERVAL;
		} else {
			if (mTimeLen != MIN_TIME_LEN) {
				mTimeLen -= TIME_LEN_INTERVAL;
			}
		}
		mTimeLenTv.setText(mTimeLen + "");
		mTotalTimeLenTv.setText(getString(R.string.total_x_minutes,
				mTimeLen));
		float totalMoney = mServeVo.price * mTimeLen;
		mTotalFeeTv.setText(WUtil.getFloatStr(totalMoney));
		
		// A coupon chosen earlier stays applied against the new total.
		if (mCouponMoney != -1) {
			validCoupon();
		} else {
			invalidCoupon();
		}
	}

	/**
	 * Coupon first, then balance, then the rest is due. Example: price 3 × 10 minutes = 30, coupon
	 * 10, gap 20. A balance of 15 uses 15 and leaves 5 due; a balance of 25 uses 20 and leaves 0.
	 * A coupon of 30 or more hides the balance row and sets both amounts to 0.
	 */
	private void validCoupon() {
		mGiftId = mServeVo.gifts.get(mCheckedCouponPos).id;
		mCouponTv.setText(getString(R.string.yuan,
				WUtil.getFloatStr(mCouponMoney)));
		if (mCouponMoney >= mServeVo.price * mTimeLen) {
			mLeftMoneyLayout.setVisibility(View.GONE);
			mPayBalance = 0;
			mNeedPayMoney = 0;
		} else {
			// The balance row is shown only when the user has a nonzero balance.
			if (mServeVo.balance == 0) {
				mLeftMoneyLayout.setVisibility(View.GONE);
			} else {
				mLeftMoneyLayout.setVisibility(View.VISIBLE);
			}
			float deltaMoney = mServeVo.price * mTimeLen - mCouponMoney;
			if (mServeVo.balance >= deltaMoney) {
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
	 * With no coupon, the coupon row is hidden and the balance alone covers as much of the total
	 * as it can. Example: price 3 × 10 minutes = 30 with a balance of 12 uses 12 and leaves 18
	 * due; a balance of 40 uses 30 and leaves 0.
	 */
	private void invalidCoupon() {
		mCouponLayout.setVisibility(View.GONE);
		if (mServeVo.balance == 0) {
			mLeftMoneyLayout.setVisibility(View.GONE);
		} else {
			mLeftMoneyLayout.setVisibility(View.VISIBLE);
		}
		if (mServeVo.balance >= mServeVo.price * mTimeLen) {
			mLeftMoneyTv.setText(WUtil.getFloatStr(mServeVo.price * mTimeLen));
			mPayBalance = mServeVo.price * mTimeLen;
			mNeedPayMoney = 0;
		} else {
			mLeftMoneyTv.setText(WUtil.getFloatStr(mServeVo.balance));
			mPayBalance = mServeVo.balance;
			mNeedPayMoney = mServeVo.price * mTimeLen - mServeVo.balance;
		}
		mNeedPayMoneyTv.setText(WUtil.getFloatStr(mNeedPayMoney));
	}

	/**
	 * Message 304 closes this screen; the handler returns false.
	 */
	@SuppressWarnings("unused")
	@OnMsg(msg = 304)
	OnMsgCallback onMsgCallback = new OnMsgCallback() {
		@Override
		public boolean handleMsg(Message msg) {
			finish();
			return false;
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registMsg call in onCreate, so the callback is not kept past destruction.
		MsgHelper.getInstance().unRegistMsg(this);
	}
}
