/*
 * Lets an expert set a new price and description for one service product and sends them to the
 * server. The consult type from the intent picks the labels for the type and the price unit, and
 * the product id from another extra goes into the request. Submitting checks that the price field
 * holds a number, then posts the user id, product id, price and description. When the post
 * answers, a success dialog shows and this screen stays open.
 */
package com.talbeno.daniujia.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.squareup.okhttp.FormEncodingBuilder;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.dlgs.ChangePriceSuccessDlg;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.utils.WUtil;

import cz.msebera.android.httpclient.util.TextUtils;

/**
 * 专家后台服务设置页面
 */
@ContentView(R.layout.activity_expert_change_price)
public class ExpertChangePriceActivity extends AbsBaseActivity {

    @ViewInject(R.id.desc)
    private EditText mDescEt;

    @ViewInject(R.id.price)
    private EditText mPriceEt;

    @ViewInject(R.id.consult_type)
    private TextView mTypeTv;

    @ViewInject(R.id.price_unit)
    private TextView mPriceUnitTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        initTitle();
        initData();
    }

    private void initTitle() {
        ((TextView)findViewById(R.id.title)).setText(R.string.service_setting);
    }

    private void initData() {
        // Types 1, 2 and 3 choose per-count, per-minute and per-hour units. The default of -1,
        // used when the extra is missing, or any other value matches no case and leaves both
        // labels as the layout set them.
        int serviceType = getIntent().getIntExtra("com.talbeno.daniujia.extra.CONSULT_TYPE", -1);
        switch (serviceType) {
            case 1:
                mTypeTv.setText(R.string.graphics_consult);
                mPriceUnitTv.setText(R.string.rmb_per_count);
                break;
            case 2:
                mTypeTv.setText(R.string.network_chat);
                mPriceUnitTv.setText(R.string.rmb_per_minute);
                break;
            case 3:
                mTypeTv.setText(R.string.offline_consult);
                mPriceUnitTv.setText(R.string.rmb_per_hour);
                break;
        }
    }

    @OnClick({R.id.back, R.id.submit})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.submit:
                // The 0 is only a starting value; every path that reaches the request has replaced
                // it with the parsed input.
                float price = 0;
                String priceStr = mPriceEt.getText().toString();
                // This TextUtils comes from the httpclient package and not from android.text. An
                // empty field is flagged on the field itself and nothing is sent.
                if (TextUtils.isEmpty(priceStr)) {
                    WUtil.setWarnText(mPriceEt, R.string.input_price);
                    return;
                } else {
                    // The price text is parsed as a float; text that is not a number is cleared
                    // and asked for again, as an empty one.
                    try {
                        price = Float.valueOf(priceStr);
                    } catch (NumberFormatException e) {
                        mPriceEt.setText("");
                        WUtil.setWarnText(mPriceEt, R.string.input_price);
                        return;
                    }
                }
                final String desc = mDescEt.getText().toString();
                // If the extra is missing, -1 is used and sent unchanged as servprod_id.
                final int productId = getIntent().getIntExtra("com.talbeno.daniujia.extra.SERVE_PROD_ID", -1);
                String url = new StringBuilder()
                        .append(Config.WEB_API_SERVER)
                        .append("/user/expert/serviceproduct/price/modify").toString();
                FormEncodingBuilder builder = new FormEncodingBuilder();
                builder.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());
                builder.add("servprod_id", String.valueOf(productId));
                // String.valueOf on a float always gives a decimal form. For example, input 12 is
                // sent as 12.0 and 12.50 as 12.5.
                builder.add("newprice", String.valueOf(price));
                builder.add("desc", desc);
                OkHttpClientManager
                        .getInstance(activity)
                        .postWithToken(url,
                                new OkHttpClientManager.ResultCallback<String>() {
                                    @Override
                                    public void onResponse(String result) {
                                        // The dialog is built on this activity, and the screen is
                                        // not finished here.
                                        new ChangePriceSuccessDlg(ExpertChangePriceActivity.this).show();
                                    }
                                }, builder);
                break;
            default:
                break;
        }
    }
}
