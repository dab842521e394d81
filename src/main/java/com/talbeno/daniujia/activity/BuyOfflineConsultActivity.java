/*
 * Lets the user buy hours of offline consultation for one service product and works out what they
 * still owe. onCreate fetches the product, fills the header and calls validCoupon or
 * invalidCoupon. Both compute the total as price × hours, take off the coupon value if there is
 * one, cover what they can from the account balance and leave the rest in mNeedPayMoney. Picking
 * hours or a coupon in a bottom dialog runs the same calculation again. Buy posts a direct-pay
 * order when nothing is left to pay and opens PayActivity otherwise. The screen closes on message
 * 304 while registered with MsgHelper.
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
import com.talbeno.daniujia.dlgs.TimeLenBottomDialog;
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

// 购买线下咨询的界面
@ContentView(R.layout.activity_buy_offline_consult)
public class BuyOfflineConsultActivity extends AbsBaseActivity {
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

    @ViewInject(R.id.coupon)
    private TextView mCouponTv;

    @ViewInject(R.id.left_money)
    private TextView mLeftMoneyTv;

    @ViewInject(R.id.total_time_len)
    private TextView mTotalTimeLenTv;

    @ViewInject(R.id.total_fee)
    private TextView mTotalFeeTv;

    @ViewInject(R.id.need_pay_money)
    private TextView mNeedPayMoneyTv;

    @ViewInject(R.id.coupon_layout)
    private LinearLayout mCouponLayout;

    @ViewInject(R.id.left_money_layout)
    private LinearLayout mLeftMoneyLayout;

    /**
     * Filled only when the product request returns; until then onClick ignores every row but back,
     * so the time-length dialog cannot open either.
     */
    private ServeVo mServeVo;

    /**
     * Stays -1 while no coupon is applied; the hour dialog's listener uses this to choose between
     * validCoupon and invalidCoupon.
     */
    private float mCouponMoney = -1;

    /**
     * Stays -1 until validCoupon reads the chosen gift's id; it is sent as 0 to direct pay and
     * left out of the PayActivity intent while -1.
     */
    private int mGiftId = -1;

    /**
     * Part of the price paid from the account balance. Stays -1 until a calculation runs, with the
     * same handling as mGiftId: 0 for direct pay, left out of the intent otherwise.
     */
    private float mPayBalance = -1;

    /**
     * Amount left after coupon and balance. Buy can only run after the product response, which
     * always sets this through validCoupon or invalidCoupon. A value of exactly 0 sends Buy to
     * direct pay.
     */
    private float mNeedPayMoney;

    /**
     * Number of hours bought, starting at 1; every total is price × mTimeLen.
     */
    private int mTimeLen = 1;

    /**
     * Created once in onCreate and reused each time the time-length row is tapped.
     */
    private TimeLenBottomDialog mTimeDlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fills the @ViewInject fields, which the response callback in initData writes to.
        ViewUtils.inject(this);
        initTitle();
        initData();

        mTimeDlg = new TimeLenBottomDialog(this);
        mTimeDlg.setOnDialogClickListener(mOnDialogClickListener);
        // Makes onMsgCallback receive message 304; onDestroy removes the registration.
        MsgHelper.getInstance().registMsg(this);
    }

    private void initTitle() {
        TextView titleTv = (TextView) findViewById(R.id.title);
        titleTv.setText(R.string.buy_offline_consult);
    }

    private void initData() {
        Intent intent = getIntent();
        // If the extra is missing, -1 goes into the request URL as the product id.
        int servProdId = intent.getIntExtra("com.talbeno.daniujia.extra.SERVE_PROD_ID", -1);

        // A guest sends user id 0, so the URL ends in "/0".
        int userId = 0;

        if (UserModule.Instance.isLogin()) {
            userId = UserModule.Instance.getUserInfo().getUserId();
        }

        // For example, product 12 and user 5 give ".../expert/serviceproduct/12/5".
        String url = Config.WEB_API_SERVER + "/expert/serviceproduct/" + servProdId + "/" + userId;
        OkHttpClientManager.getInstance(activity).get(url, new OkHttpClientManager.ResultCallback<ServeVo>() {
            @Override
            public void onResponse(ServeVo result) {
                mServeVo = result;

                DisplayUtil.display(result.imgurl).resize(ScreenUtils.dip2px(40), ScreenUtils.dip2px(40))
                        .into(mAvatarIv);
                mNameTv.setText(mServeVo.name);
                mPositionTv.setText(mServeVo.position);
                mCmpTv.setText(mServeVo.company);
                mPriceUnitTv.setText(WUtil.getFloatStr(mServeVo.price));

                // If the product has no question description, the text field keeps whatever it
                // already holds.
                if (mServeVo.quesdesc != null) {
                    mQuestionDescEt.setText(mServeVo.quesdesc);
                }

                mTimeLenTv.setText(getString(R.string._hours, mTimeLen));
                mTotalTimeLenTv.setText(getString(R.string.total_x_hours, mTimeLen));
                // For example, price 200 at the starting 1 hour shows 200.
                mTotalFeeTv.setText(WUtil.getFloatStr(mServeVo.price * mTimeLen));

                // The first gift is applied by default. mCheckedCouponPos is still 0 here, so
                // validCoupon also takes the id of gift 0, which matches this value.
                if (mServeVo.gifts != null && mServeVo.gifts.size() > 0) {
                    mCouponMoney = mServeVo.gifts.get(0).value;
                    validCoupon();
                } else {
                    invalidCoupon();
                }
            }
        });
    }

    @OnClick({ R.id.back, R.id.comment_layout, R.id.coupon_layout, R.id.time_len_layout, R.id.buy })
    private void onClick(View v) {
        // Until the product has loaded, every tap except back does nothing.
        if (mServeVo == null && v.getId() != R.id.back) {
            return;
        }
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;

            case R.id.comment_layout:
                Intent commentIntent = new Intent(this, ExpertConsultCommentActivity.class);
                commentIntent.putExtra("com.talbeno.daniujia.extra.SERVICE_TYPE", mServeVo.servicetype);
                commentIntent.putExtra("com.talbeno.daniujia.extra.SERVE_PROD_ID", mServeVo.servprod_id);
                startActivity(commentIntent);
                break;

            case R.id.coupon_layout: {
                // With no gifts, only a toast is shown. invalidCoupon also hides this row in that
                // case.
                if (mServeVo.gifts == null || mServeVo.gifts.size() == 0) {
                    Toast.makeText(activity, R.string.have_no_coupon, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The dialog opens on the current choice. On OK the coupon money and position are
                // replaced and the whole price is worked out again.
                CouponDlg dlg = new CouponDlg(this, mServeVo.gifts, mCheckedCouponPos);
                dlg.setOnDialogClickListener(new BaseBottomDialog.OnDialogClickListener() {
                    @Override
                    public void onOK(Bundle data) {
                        mCouponMoney = data.getFloat("com.talbeno.daniujia.extra.COUPON_TOTAL_MONEY");
                        mCheckedCouponPos = data.getInt("com.talbeno.daniujia.extra.POSITION");
                        validCoupon();
                    }
                });
                dlg.show();
            }
                break;

            case R.id.time_len_layout:
                mTimeDlg.show();
                break;

            /**
             * 买高管线下咨询提交订单
             */
            case R.id.buy:
                // If the login check returns false, nothing is submitted.
                if (!UIHelper.checkLogin(activity, true)) {
                    return;
                }

                final String questionDesc = mQuestionDescEt.getText().toString();

                // An empty question description blocks the order and shows a toast instead.
                if (TextUtils.isEmpty(questionDesc)) {
                    Toast.makeText(activity, R.string.input_consult_content, Toast.LENGTH_SHORT).show();
                } else {
                    /*
                     * 判断多余的钱能否付清订单，如果能就直接生成一个订单，把订单编号传到聊天界面，
                     * 否则，打开支付界面
                     */
                    if (mNeedPayMoney == 0) {
                        // Direct-pay form. The -1 values of gift id and balance are sent as 0, and
                        // hours and text come from the screen's current state.
                        String url = Config.WEB_API_SERVER + "/user/order/directpay";
                        FormEncodingBuilder builder = new FormEncodingBuilder();
                        builder.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());
                        builder.add("servprod_id", String.valueOf(mServeVo.servprod_id));
                        builder.add("servcnt", String.valueOf(mTimeLen));
                        builder.add("servcontent", questionDesc);
                        builder.add("gift_id", String.valueOf(mGiftId == -1 ? 0 : mGiftId));
                        builder.add("balance", WUtil.getFloatStr(mPayBalance == -1 ? 0 : mPayBalance));
                        builder.add("ques_id", String.valueOf(mServeVo.ques_id == 0 ? 0 : mServeVo.ques_id));

                        OkHttpClientManager.getInstance(activity).postWithToken(url,
                                new OkHttpClientManager.ResultCallback<DirectPayRetVo>() {
                                    @Override
                                    public void onResponse(DirectPayRetVo result) {
                                        // The response and the question text are turned into a pay
                                        // result and passed on to the chat screen.
                                        UIHelper.gotoChatWithDlg(activity,
                                                SpecificJsonUtils.convert2PayResult(result, questionDesc));
                                    }
                                }, builder);
                    } else {

                        // Part of the price is still owed, so PayActivity gets the amount due, the
                        // hours and the product. The optional extras below are added only when
                        // they hold real values.
                        Intent payI = new Intent(this, PayActivity.class);
                        payI.putExtra("com.talbeno.daniujia.extra.PAY_NAME", "购买" + mServeVo.name + "线下咨询");
                        payI.putExtra("com.talbeno.daniujia.extra.CONSULT_TYPE", getString(R.string.buy_offline_consult));
                        payI.putExtra("com.talbeno.daniujia.extra.SERVE_PROD_ID", mServeVo.servprod_id);
                        payI.putExtra("com.talbeno.daniujia.extra.QUESTION_DESC", questionDesc);
                        payI.putExtra("com.talbeno.daniujia.extra.NEED_PAY_MONEY", mNeedPayMoney);
                        payI.putExtra("com.talbeno.daniujia.extra.NUM", mTimeLen);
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
                    }
                }

                break;

            default:
                break;
        }
    }

    /**
     * Index into mServeVo.gifts of the chosen coupon. It defaults to 0, the first gift, and is
     * updated from CouponDlg.
     */
    private int mCheckedCouponPos;

    /**
     * Example: price 100 for 2 hours gives 200. A coupon of 50 leaves 150. With a balance of 100,
     * mPayBalance is 100 and 50 is still due. With a balance of 300, mPayBalance is 150 and 0 is
     * due. A coupon of 250 covers the whole 200.
     */
    private void validCoupon() {
        mGiftId = mServeVo.gifts.get(mCheckedCouponPos).id;

        mCouponTv.setText(getString(R.string.yuan, WUtil.getFloatStr(mCouponMoney)));

        // When the coupon covers the full total, the balance row is hidden and nothing is taken
        // from the balance. mLeftMoneyTv is not rewritten in this branch.
        if (mCouponMoney >= mServeVo.price * mTimeLen) {// 优惠券 >= 总价
            mLeftMoneyLayout.setVisibility(View.GONE);
            mPayBalance = 0;
            mNeedPayMoney = 0;
        } else {
            // The balance row is shown only when the user has a non-zero balance.
            if (mServeVo.balance == 0) {
                mLeftMoneyLayout.setVisibility(View.GONE);
            } else {
                mLeftMoneyLayout.setVisibility(View.VISIBLE);
            }

            float deltaMoney = mServeVo.price * mTimeLen - mCouponMoney;
            // If the balance covers the rest, only the rest is taken from it. Otherwise the whole
            // balance is used and the difference is still due.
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
     * Hides the coupon row and takes payment from the balance alone. Example: price 100 for 3
     * hours gives 300; with a balance of 120, mPayBalance is 120 and 180 is due.
     */
    private void invalidCoupon() {
        mCouponLayout.setVisibility(View.GONE);

        if (mServeVo.balance == 0) {
            mLeftMoneyLayout.setVisibility(View.GONE);
        } else {
            mLeftMoneyLayout.setVisibility(View.VISIBLE);
        }

        // If the balance can pay the full total, only the total is taken from it.
        if (mServeVo.balance >= mServeVo.price * mTimeLen) {
            mLeftMoneyTv.setText(WUtil.getFloatStr(mServeVo.price * mTimeLen));
            mPayBalance = mServeVo.price * mTimeLen;
            mNeedPayMoney = 0;
        } else {
            mLeftMoneyTv.setText(WUtil.getFloatStr(mServeVo.balance));
            mPayBalance = mServeVo.balance;
            mNeedPayMoney = (mServeVo.price * mTimeLen) - mServeVo.balance;
        }
        mNeedPayMoneyTv.setText(WUtil.getFloatStr(mNeedPayMoney));
    }

    /**
     * Receives the hour count from mTimeDlg. It refreshes the hour and total labels, then reruns
     * the same calculation with or without a coupon.
     */
    private BaseBottomDialog.OnDialogClickListener mOnDialogClickListener = new BaseBottomDialog.OnDialogClickListener() {
        @Override
        public void onOK(Bundle data) {
            int hourNum = data.getInt("com.talbeno.daniujia.extra.HOUR_NUM");

            mTimeLenTv.setText(getString(R.string.hour, hourNum));
            mTimeLen = hourNum;
            mTimeLenTv.setText(getString(R.string._hours, mTimeLen));
            mTotalTimeLenTv.setText(getString(R.string.total_x_hours, mTimeLen));

            float totalMoney = mServeVo.price * mTimeLen;
            mTotalFeeTv.setText(WUtil.getFloatStr(totalMoney));

            // mCouponMoney keeps its -1 value until a coupon is applied, so this picks the
            // matching calculation.
            if (mCouponMoney != -1) {
                validCoupon();
            } else {
                invalidCoupon();
            }
        }
    };

    /**
     * 收到该消息后关闭界面
     */
    @OnMsg(msg = 304)
    OnMsgCallback onMsgCallback = new OnMsgCallback() {
        @Override
        public boolean handleMsg(Message msg) {
            // The screen is closed when message 304 arrives.
            finish();
            return false;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Undoes the registration from onCreate so the callback stops receiving messages once the
        // screen is gone.
        MsgHelper.getInstance().unRegistMsg(this);
    }
}
