/*
 * Shows the wallet screen: the current balance, fetched from the server each time the screen comes
 * to the front, and rows leading to deposit, income and expense history, and coupons. The balance
 * request lives in onResume rather than onCreate, so the figure refreshes on returning from
 * another screen such as a deposit.
 */
package com.talbeno.daniujia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.UserModule;

import org.json.JSONException;
import org.json.JSONObject;

@ContentView(R.layout.activity_account_balance)
public class AccountBalanceActivity extends AbsBaseActivity {
    @ViewInject(R.id.deposit)
    private RelativeLayout mDepositLayout;
    @ViewInject(R.id.balance)
    private TextView mBalanceTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection fills the views before initTitle and before any onResume fetch writes to
        // mBalanceTv.
        ViewUtils.inject(this);

        initTitle();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // The URL is the API server, the balance endpoint and the numeric user id, e.g.
        // ".../user/balance/get/42" for user 42.
        String url = new StringBuilder(Config.WEB_API_SERVER).append("/user/balance/get/")
                .append(UserModule.Instance.getUserInfo().getUserId()).toString();
        OkHttpClientManager.getInstance(activity).getWithToken(url, new OkHttpClientManager.ResultCallback<String>() {
            @Override
            public void onResponse(String result) {
                try {
                    // The response is JSON whose "balance" string is shown as it stands; if
                    // parsing fails the trace is printed and the previous text stays.
                    String balance = new JSONObject(result).getString("balance");
                    mBalanceTv.setText(balance);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    private void initTitle(){
        ((TextView)findViewById(R.id.title)).setText(R.string.my_wallet);
    }
    
    @OnClick({R.id.back, R.id.deposit, R.id.acc_balance, R.id.coupon
    })
    private void onClick(View v){
        switch(v.getId()){
            case R.id.back:
                finish();
                break;
            case R.id.deposit:
                startActivity(new Intent(this, AccountDepositActivity.class));
                break;
            case R.id.acc_balance:
                startActivity(new Intent(this, IncomeExpensesActivity.class));
                break;
            case R.id.coupon:
                startActivity(new Intent(this, CouponActivity.class));
                break;
            default:
                break;
        }
    }
}
