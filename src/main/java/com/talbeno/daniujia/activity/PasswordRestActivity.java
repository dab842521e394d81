/*
 * Resets a password in two steps: ask the server to send a verification code to a phone number,
 * then submit that code with the new password entered twice. A code request first checks the
 * number with PatternUtil, and on a server reply starts a 60-second TimeCount that disables and
 * greys the code button, shows the seconds left, and re-enables it at the end. Submission posts
 * all four fields with no local checks and reads the JSON returncode; on success it opens the
 * login screen and closes this one, otherwise it toasts the server message.
 */
package com.talbeno.daniujia.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.squareup.okhttp.FormEncodingBuilder;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.base.App;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.managers.UIHelper;
import com.talbeno.daniujia.module.TitleModule;
import com.talbeno.daniujia.utils.PatternUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordRestActivity extends AbsBaseActivity {

    private TitleModule titleModule;
    private View titleView;
    private EditText etPhone;
    private EditText etVerifyCode;
    private EditText etNewPwd;
    private EditText etNewPwdConfirm;
    private Button btnGetVerifyCode;
    private Button btnSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because findViewById returns views only from the
        // current content.
        setContentView(R.layout.act_password_reset);
        initView();
        titleModule = new TitleModule(activity, titleView);
        titleModule.setTitle("重置密码");
        // 60000 ms with 1000 ms ticks gives a 60-second countdown; it is created here so
        // doGetVerifyCode can start it.
        mTimeCount = new TimeCount(60000, 1000);
    }

    private void initView() {
        titleView = findViewById(R.id.layout_title);
        etPhone = (EditText) findViewById(R.id.et_reset_way);
        etVerifyCode = (EditText) findViewById(R.id.et_verify_code);
        etNewPwd = (EditText) findViewById(R.id.et_new_pwd);
        etNewPwdConfirm = (EditText) findViewById(R.id.et_new_pwd_confirm);
        btnGetVerifyCode = (Button) findViewById(R.id.btn_get_verify_code);
        btnSubmit = (Button) findViewById(R.id.btn_submit);
        btnGetVerifyCode.setOnClickListener(onClickListener);
        btnSubmit.setOnClickListener(onClickListener);
    }

    private TimeCount mTimeCount;
    private class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            // Restores the clickable state and the blue style that onTick replaced.
            btnGetVerifyCode.setClickable(true);
            btnGetVerifyCode.setText(R.string.resend_ver_code);
            btnGetVerifyCode.setBackgroundResource(R.drawable.selector_blue_btn);
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
            // Each tick reapplies the disabled state and the countdown text; integer division
            // turns 45999 ms into "(45)".
            btnGetVerifyCode.setClickable(false);
            btnGetVerifyCode.setBackgroundResource(R.drawable.btn_grey);
            btnGetVerifyCode.setText(App.get().getString(R.string.resend_ver_code) + "(" + millisUntilFinished / 1000 + ")");
        }
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves both buttons and tells them apart by view identity.
            if (v == btnGetVerifyCode){
                doGetVerifyCode();
            } else if (v == btnSubmit){
                doSubmit();
            }
        }
    };

    private void doGetVerifyCode() {
        String phone = etPhone.getText().toString();
        // An invalid number only shows a toast, so no request is sent and the timer does not
        // start.
        if (PatternUtil.isPhoneNum(phone)) {
            String url = Config.WEB_API_SERVER + "/getverifycode";
            FormEncodingBuilder builder = new FormEncodingBuilder();
            builder.add("mobile", phone);
            builder.add("flag", "2");
            OkHttpClientManager.getInstance(activity).postWithPlatform(url, new OkHttpClientManager.ResultCallback<String>() {
                @Override
                public void onResponse(String result) {
                    // The countdown starts only after the server replies, so the button stays
                    // active while the request is in flight.
                    mTimeCount.start();
                }
            }, builder);
        } else {
            Toast.makeText(activity, "手机号不正确", Toast.LENGTH_SHORT).show();
        }
    }

    private void doSubmit() {
        // Whether the two passwords match and whether the code is valid is left to the server,
        // which reports problems through returnmsg.
        String url = Config.WEB_API_SERVER + "/password/reset";
        String verifyCode = etVerifyCode.getText().toString();
        String newPassword = etNewPwd.getText().toString();
        String newPasswordConfirm = etNewPwdConfirm.getText().toString();
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("mobile", etPhone.getText().toString());
        builder.add("verifycode", verifyCode);
        builder.add("newpassword", newPassword);
        builder.add("repeatpassword", newPasswordConfirm);
        OkHttpClientManager.getInstance(activity).postWithPlatform(url, new OkHttpClientManager.ResultCallback<String>() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    // optString returns an empty string for a missing key, so a reply without
                    // returncode falls through to the else branch rather than throwing.
                    String code = object.optString("returncode");
                    String msg = object.optString("returnmsg");
                    if (code.equalsIgnoreCase("success")) {
                        Toast.makeText(activity, "密码重置成功", Toast.LENGTH_SHORT).show();
                        LoginActivity.LoginParam param = new LoginActivity.LoginParam();
                        // Marks the login screen as not reached from registration.
                        param.fromRegister = false;
                        UIHelper.gotoLogin(activity, param);
                        finish();
                    } else {
                        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, builder);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
