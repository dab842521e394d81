/*
 * Payment screen that shows an order's name and amount and lets the user pay by Alipay, WeChat Pay
 * or account balance. Intent extras fill the order fields, and the PAY_WAY extra picks one of two
 * flows: 1 posts an order-create request carrying the full service details, and 2 posts a
 * buy-product request whose product string is built from the question id and also allows paying
 * from balance. Each server reply is handed to a controller that starts the payment on a
 * ThreadWorker thread. The outcome comes back as messages 203, 204 or 304 through MsgHelper, which
 * is registered in onCreate and unregistered in onDestroy. The handler then opens a chat with a
 * PayResult, moves on to the question view, or closes the screen.
 */
package com.talbeno.daniujia.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.ctrls.AlipayController;
import com.talbeno.daniujia.ctrls.WXPayController;
import com.talbeno.daniujia.domain.PayResult;
import com.talbeno.daniujia.domain.resp.AliPayRetVo;
import com.talbeno.daniujia.domain.resp.WeixinOrderVo;
import com.talbeno.daniujia.domain.resp.WxPayRetVo;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.renvator.voicechat.tools.ThreadWorker;
import com.talbeno.daniujia.managers.UIHelper;
import com.talbeno.daniujia.module.TitleModule;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.msg.MsgHelper;
import com.talbeno.daniujia.msg.OnMsgCallback;
import com.talbeno.daniujia.msg.annotation.OnMsg;
import com.talbeno.daniujia.utils.SpecificJsonUtils;
import com.talbeno.daniujia.utils.WUtil;

import org.json.JSONException;
import org.json.JSONObject;

@ContentView(R.layout.activity_pay)
public class PayActivity extends AbsBaseActivity {

    @ViewInject(R.id.layout_title)
    private View titleView;
    @ViewInject(R.id.name)
    private TextView mNameTv;
    @ViewInject(R.id.type)
    private TextView mTypeTv;
    @ViewInject(R.id.money)
    private TextView mMoneyTv;

    @ViewInject(R.id.alipay_rb)
    private RadioButton mAlipayRb;
    @ViewInject(R.id.wxpay_rb)
    private RadioButton mWxpayRb;
    @ViewInject(R.id.rb_pay_balance)
    private RadioButton rbBalance;
    /**
     * Both controllers are created in initData and later run their pay calls on a ThreadWorker
     * thread, not on the UI thread.
     */
    private AlipayController mAlipayCtrl;
    private WXPayController mWxpayCtrl;

    /**
     * The order fields below come from intent extras in initData, where -1 or -1f marks an absent
     * extra.
     */
    private String mName;
    private String mType;
    private float mTotalFee;
    private int mServeProdId;
    private int mPayNum;
    private String mQuestionDesc;
    private int mQuestionId;
    private int mGiftId;
    //支付时抵扣的余额
    private float mPayBalance;
    /**
     * Only 1 and 2 are handled. With any other value the radio buttons keep their layout state and
     * the confirm button does nothing.
     */
    private int payWay;
    /**
     * Read from the same extra as mQuestionId but with a default of 0 instead of -1. This one is
     * used by flow 2 and gotoQaView, mQuestionId by flow 1.
     */
    private int questionId;

    @ViewInject(R.id.ll_pay_balance)
    private LinearLayout llPayBalance;
    @ViewInject(R.id.line_pay_balance)
    private View linePayBalance;
    @ViewInject(R.id.tv_pay_balance)
    private TextView tvPayBalance;

    /**
     * Both replies are kept after order creation so the message handler can turn them into a
     * PayResult once the payment result arrives.
     */
    private AliPayRetVo mAlipayRetVo;
    private WxPayRetVo wxpayRetVo;

    private TitleModule titleModule;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        titleModule = new TitleModule(activity, titleView);
        titleModule.setTitle("支付详情");
        if (getIntent() != null) {
            questionId = getIntent().getIntExtra("com.talbeno.daniujia.extra.QUESTION_ID", 0);
            payWay = getIntent().getIntExtra("com.talbeno.daniujia.extra.PAY_WAY", 0);
        }
        // initData must run before the payWay branch, because showBalanceView compares the fetched
        // balance against mTotalFee.
        initData();
        //发起支付，去支付页面显示
        if (payWay == 1) {
            llPayBalance.setVisibility(View.GONE);
            rbBalance.setChecked(false);
            mAlipayRb.setChecked(true);
        } else if (payWay == 2) {
            //继续提问时，显示余额
            linePayBalance.setVisibility(View.VISIBLE);
            llPayBalance.setVisibility(View.VISIBLE);
            // The balance arrives asynchronously, so the default radio choice for flow 2 is set
            // only when showBalanceView runs.
            doRequestBalance();
        }

        // Registration lets the @OnMsg field below receive payment results, and it must be undone
        // in onDestroy.
        MsgHelper.getInstance().registMsg(this);
    }

    private void initData() {
        mAlipayCtrl = new AlipayController(this);
        mWxpayCtrl = new WXPayController(this);
        mName = getIntent().getStringExtra("com.talbeno.daniujia.extra.PAY_NAME");
        mType = getIntent().getStringExtra("com.talbeno.daniujia.extra.CONSULT_TYPE");
        // Amount in yuan, which is shown on screen and sent to the server (multiplied by 100 on
        // the WeChat requests).
        mTotalFee = getIntent().getFloatExtra("com.talbeno.daniujia.extra.NEED_PAY_MONEY", -1f);
        mServeProdId = getIntent().getIntExtra("com.talbeno.daniujia.extra.SERVE_PROD_ID", -1);
        mPayNum = getIntent().getIntExtra("com.talbeno.daniujia.extra.NUM", -1);
        mQuestionDesc = getIntent().getStringExtra("com.talbeno.daniujia.extra.QUESTION_DESC");
        mQuestionId = getIntent().getIntExtra("com.talbeno.daniujia.extra.QUESTION_ID", -1);
        mGiftId = getIntent().getIntExtra("com.talbeno.daniujia.extra.GIFT_ID", -1);
        mPayBalance = getIntent().getFloatExtra("com.talbeno.daniujia.extra.PAY_BALANCE", -1f);

        Log.i("lk", mName + ">" + mType + ">" + mTotalFee + ">" + mServeProdId + ">" +
                mPayNum + ">" + mQuestionDesc + ">" + mQuestionId + ">" + mGiftId +
                ">" + mPayBalance);

        mNameTv.setText(mName);
        // For example, a fee of 9.9 is formatted by WUtil.getFloatStr and shown with the yuan
        // suffix.
        mMoneyTv.setText(WUtil.getFloatStr(mTotalFee) + "元");

    }

    private void doRequestBalance() {
        // The user id is part of the path rather than a form field, and the request carries the
        // login token.
        String url = Config.WEB_API_SERVER + "/user/balance/get/" + UserModule.Instance.getUserInfo().getUserId();
        OkHttpClientManager.getInstance(activity).getWithToken(url, new OkHttpClientManager.ResultCallback<String>() {
            @Override
            public void onResponse(String result) {
                showBalanceView(result);
            }
        });

    }

    /**
     * If the integer balance covers the fee, balance payment is preselected. Otherwise Alipay is
     * preselected and the balance is shown in red. Example: balance 5 and fee 9.9 gives 5 < 9.9,
     * so Alipay is checked and the text reads 账户余额：5元. mWxpayRb is left untouched in both cases.
     */
    private void showBalanceView(String result) {
        try {
            JSONObject json = new JSONObject(result);
            int balance = json.getInt("balance");
            if (balance >= mTotalFee) {
                rbBalance.setChecked(true);
                mAlipayRb.setChecked(false);
            } else {
                rbBalance.setChecked(false);
                mAlipayRb.setChecked(true);
                tvPayBalance.setTextColor(Color.parseColor("#e76040"));
                tvPayBalance.setText("账户余额："+balance+"元");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MsgHelper.getInstance().unRegistMsg(this);
    }

    /**
     * Listens for codes 203 (Alipay result), 204 (WeChat result) and 304 (close). With useLastMsg
     * false, a message sent before registration is not delivered.
     */
    @OnMsg(msg = {
            203,
            204,
            304
    }, useLastMsg = false)
    OnMsgCallback onMsgCallback = new OnMsgCallback() {

        @Override
        public boolean handleMsg(Message msg) {

            // This stays null unless payWay is 1, so the chat dialog opens only after a flow-1
            // payment.
            PayResult payResult = null;

            switch (msg.what) {
                case 203:
                    Toast.makeText(activity,R.string.pay_success,Toast.LENGTH_SHORT).show();
                    if (payWay == 1) {
                        // Builds the result from the Alipay order reply stored when the order was
                        // created, plus the question text.
                        payResult = SpecificJsonUtils.convert2PayResult(mAlipayRetVo, mQuestionDesc);
                    } else {
                        // For any payWay other than 1, doPaySuccess runs. It shows a second toast
                        // and navigates only when payWay is 2.
                        doPaySuccess();
                    }

                    break;
                case 204:
                    Toast.makeText(activity,R.string.pay_success,Toast.LENGTH_SHORT).show();
                    if (payWay == 1) {
                        // Same as the Alipay case, but built from the WeChat order reply stored in
                        // wxpayRetVo.
                        payResult = SpecificJsonUtils.convert2PayResult(wxpayRetVo, mQuestionDesc);
                    } else {
                        doPaySuccess();
                    }
                    break;
                case 304:
                    // Code 304 closes the screen without any payment handling.
                    finish();
                    break;
            }

            if (payResult != null) {
                UIHelper.gotoChatWithDlg(activity, payResult);
            }

            return false;
        }
    };

    /**
     * finish() removes the payment screen, so pressing back from the question view does not return
     * here.
     */
    private void gotoQaView() {
        Intent it = new Intent(activity, QaViewActivity.class);
        it.putExtra("com.talbeno.daniujia.extra.QUESTION_ID", questionId);
        startActivity(it);
        finish();
    }

    /**
     * Reached from the message handler and from doBalancePay. It leaves the screen only in flow 2.
     */
    private void doPaySuccess() {
        Toast.makeText(activity, "支付成功", Toast.LENGTH_SHORT).show();
        if (payWay == 2) {
            //成功后跳转到问答详情
            gotoQaView();
        }

    }

    @OnClick({
            R.id.back,
            R.id.alipay_layout,
            R.id.wxpay_layout,
            R.id.btn_pay_confirm,
            R.id.ll_pay_balance
    })
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.ll_pay_balance:
                //余额支付
                rbBalance.setChecked(true);
                mAlipayRb.setChecked(false);
                mWxpayRb.setChecked(false);
                break;
            case R.id.alipay_layout:
                //支付宝支付
                mAlipayRb.setChecked(true);
                mWxpayRb.setChecked(false);
                rbBalance.setChecked(false);
                break;
            case R.id.wxpay_layout:
                //微信支付
                mAlipayRb.setChecked(false);
                mWxpayRb.setChecked(true);
                rbBalance.setChecked(false);
                break;
            case R.id.btn_pay_confirm:

                // In flow 1 the balance row is hidden, so when neither Alipay nor WeChat is
                // checked the click does nothing.
                if (payWay == 1) {
                    //第一次发起支付
                    if (mAlipayRb.isChecked()) {
                        //支付宝
                        String url = Config.WEB_API_SERVER + "/user/alipay/order/create";
                        FormEncodingBuilder builder = new FormEncodingBuilder();
                        builder.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());
                        // Alipay gets the amount in yuan as a plain float string, for example 9.9
                        // becomes "9.9".
                        builder.add("total_fee", String.valueOf(mTotalFee));
                        builder.add("subject", mName);
                        builder.add("body", mName);
                        builder.add("servprod_id", String.valueOf(mServeProdId));
                        builder.add("servcnt", String.valueOf(mPayNum));
                        builder.add("servcontent", mQuestionDesc);
                        // The -1 markers for absent extras are replaced by 0 before sending, and
                        // the same applies to gift_id and balance below.
                        builder.add("ques_id", String.valueOf(mQuestionId != -1 ? mQuestionId : 0));
                        builder.add("gift_id", String.valueOf(mGiftId != -1 ? mGiftId : 0));
                        builder.add("balance", WUtil.getFloatStr(mPayBalance != -1f ? mPayBalance : 0f));
                        OkHttpClientManager.getInstance(activity).postWithToken(url, new OkHttpClientManager.ResultCallback<AliPayRetVo>() {

                            @Override
                            public void onResponse(AliPayRetVo result) {
                                // Stored so that message 203 can build the PayResult from it.
                                mAlipayRetVo = result;

                                ThreadWorker.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The Alipay call runs off the UI thread and takes the
                                        // query string returned by the server.
                                        mAlipayCtrl.pay(mAlipayRetVo.querystring);
                                    }
                                });

                            }
                        }, builder);
                    } else if (mWxpayRb.isChecked()) {
                        String url = Config.WEB_API_SERVER + "/user/wxpay/order/create";
                        FormEncodingBuilder builder = new FormEncodingBuilder();
                        builder.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());
                        builder.add("body", mName);
                        // WeChat gets the amount in fen: 9.9 × 100 gives about 990 before
                        // WUtil.getFloatStr formats it.
                        builder.add("total_fee", WUtil.getFloatStr(mTotalFee * 100));
                        builder.add("servprod_id", String.valueOf(mServeProdId));
                        builder.add("servcnt", String.valueOf(mPayNum));
                        builder.add("servcontent", mQuestionDesc);
                        builder.add("ques_id", String.valueOf(mQuestionId != -1 ? mQuestionId : 0));
                        builder.add("gift_id", String.valueOf(mGiftId != -1 ? mGiftId : 0));
                        builder.add("balance", WUtil.getFloatStr(mPayBalance != -1f ? mPayBalance : 0f));
                        OkHttpClientManager.getInstance(activity).postWithToken(url, new OkHttpClientManager.ResultCallback<WxPayRetVo>() {
                            @Override
                            public void onResponse(WxPayRetVo result) {
                                // Stored so that message 204 can build the PayResult from it.
                                wxpayRetVo = result;
                                IWXAPI wx_api = WXAPIFactory.createWXAPI(activity, null);
                                // The WeChat payment starts only if the app is installed and
                                // supports the API. Otherwise a toast asks the user to install it
                                // and no payment is made.
                                if(wx_api.isWXAppInstalled() && wx_api.isWXAppSupportAPI()){
                                    //再去发起微信支付
                                    ThreadWorker.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            mWxpayCtrl.pay(wxpayRetVo);
                                        }
                                    });

                                }else{
                                    Toast.makeText(activity, "请先安装微信", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, builder);

                    }
                } else if (payWay == 2) {
                    //继续提问，点击支付按钮
                    String product = SpecificJsonUtils.generateQaPayStr(questionId, payWay);
                    if (mAlipayRb.isChecked()) {
                        //支付宝
                        doAliPay(mName, mName, 0, product);

                    } else if (mWxpayRb.isChecked()) {
                        //微信
                        doWeixinPay(mName, 0, product);

                    } else if (rbBalance.isChecked()) {
                        //余额支付
                        doBalancePay(0, product);
                    }

                }
                break;
        }
    }

    /**
     * 余额支付
     *
     */
    private void doBalancePay(int giftId, String product) {
        //余额支付
        String url = Config.WEB_API_SERVER + "/user/directpay/buyproduct/create";
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());
        builder.add("giftid", String.valueOf(giftId));
        builder.add("product", product);
        builder.add("balance", String.valueOf(mTotalFee));
        OkHttpClientManager.getInstance(activity).postWithToken(url, new OkHttpClientManager.ResultCallback<String>() {
            @Override
            public void onResponse(String result) {
                doPaySuccess();
            }
        }, builder);
    }

    /**
     * 支付宝支付
     */
    private void doAliPay(String subject, String body, final int giftId, String product) {
        String url = Config.WEB_API_SERVER + "/user/alipay/buyproduct/create";
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());
        builder.add("total_fee", String.valueOf(mTotalFee));
        builder.add("subject", subject);
        builder.add("body", body);
        builder.add("giftid", String.valueOf(giftId));
        builder.add("product", product);
        builder.add("balance", String.valueOf(mPayBalance));
        OkHttpClientManager.getInstance(activity).postWithToken(url, new OkHttpClientManager.ResultCallback<String>() {

            @Override
            public void onResponse(String result) {
                try {
                    // The server's Alipay query string is read from the JSON reply. A parse
                    // failure is only logged and no payment starts.
                    JSONObject json = new JSONObject(result);
                    final String querystring = json.getString("querystring");
                    ThreadWorker.execute(new Runnable() {
                        @Override
                        public void run() {
                            mAlipayCtrl.pay(querystring);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Network errors are only logged, and onFail below ignores its message, so the user
            // sees no feedback on either path.
            @Override
            public void onError(Request request, Exception e) {
                e.printStackTrace();
            }

            @Override
            public void onFail(String errorMsg) {
            }
        }, builder);
    }

    /**
     * 微信支付
     */
    private void doWeixinPay(String body, int giftId, String product) {
        String url = Config.WEB_API_SERVER + "/user/wxpay/buyproduct/create";
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());
        builder.add("total_fee", WUtil.getFloatStr(mTotalFee * 100));
        builder.add("body", body);
        builder.add("giftid", String.valueOf(giftId));
        builder.add("product", product);
        builder.add("balance", WUtil.getFloatStr(mPayBalance * 100));
        // The reply is parsed into a WeixinOrderVo rather than WxPayRetVo and is not stored, so
        // message 204 in flow 2 only reaches doPaySuccess.
        OkHttpClientManager.getInstance(activity).postWithToken(url, new OkHttpClientManager.ResultCallback<WeixinOrderVo>() {
            @Override
            public void onResponse(WeixinOrderVo result) {
                // A final local copy is needed so the Runnable below can read the reply.
                final WeixinOrderVo payResult = result;

                IWXAPI wx_api = WXAPIFactory.createWXAPI(activity, null);
                // The same install and API check as in flow 1, with the same toast when it fails.
                if(wx_api.isWXAppInstalled() && wx_api.isWXAppSupportAPI()){
                    //再去发起微信支付
                    ThreadWorker.execute(new Runnable() {
                        @Override
                        public void run() {
                            mWxpayCtrl.pay(payResult);
                        }
                    });

                }else{
                    Toast.makeText(activity, "请先安装微信", Toast.LENGTH_SHORT).show();
                }

            }
        }, builder);
    }

}
