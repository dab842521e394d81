/*
 * Completes a social login by binding a user name and phone number to the platform ids in the
 * starting intent. The verify-code button posts the phone number and starts a countdown only once
 * the server accepts. The finish button posts the form with the code and the ids. On success it
 * stores the returned user in UserModule and in preferences and returns RESULT_OK. Failures show
 * the server's errmsg as a toast.
 */
package com.talbeno.daniujia.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.squareup.okhttp.FormEncodingBuilder;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.domain.UserInfo;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.TitleModule;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.utils.EncryptUtil;
import com.talbeno.daniujia.utils.PatternUtil;
import com.talbeno.daniujia.utils.SysUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第三方登录的个人信息绑定：填写用户名、手机号和验证码，服务端注册并绑定后即登录，返回RESULT_OK
 */
@ContentView(R.layout.act_person_info_bind)
public class PersonInfoBindActivity extends AbsBaseActivity {
	@ViewInject(R.id.layout_title)
	private View titleView;//标题
	@ViewInject(R.id.et_bind_username)
	private EditText mUsernameEt;//用户名
	@ViewInject(R.id.et_bind_phone)
	private EditText mPhoneEt;//手机号
	@ViewInject(R.id.et_bind_verifycode)
	private EditText mVerCodeEt;//验证码
	@ViewInject(R.id.btn_bind_vercode)
	private Button mVerCodeBtn;//获取验证码

	private TitleModule titleModule;
	private TimeCount mTimeCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		titleModule = new TitleModule(activity, titleView);
		titleModule.setTitle("绑定信息");
		// Sixty seconds in one-second ticks, started from the verify-code success callback.
		mTimeCount = new TimeCount(60000, 1000);
	}

	@OnClick({R.id.btn_bind_vercode, R.id.btn_bind_complete})
	private void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_bind_vercode://获取验证码
			doGetVerifyCode();
			break;
		case R.id.btn_bind_complete://完成绑定
			doBind();
			break;
		}
	}

	private void doGetVerifyCode() {
		String phone = mPhoneEt.getText().toString();
		// An invalid number is rejected locally with a toast, and no request is made.
		if (PatternUtil.isPhoneNum(phone)) {
			String url = Config.WEB_API_SERVER + "/getverifycode";
			FormEncodingBuilder builder = new FormEncodingBuilder();
			builder.add("mobile", phone);
			builder.add("flag", "1");
			OkHttpClientManager.getInstance(activity).postWithPlatform(url, new OkHttpClientManager.ResultCallback<String>() {
				@Override
				public void onResponse(String result) {
					// The countdown starts only after the server accepts, so a failed request
					// leaves the button usable.
					mTimeCount.start();
				}
			}, builder);
		} else {
			Toast.makeText(activity, R.string.phone_format_error, Toast.LENGTH_SHORT).show();
		}
	}

	private void doBind() {
		// The fields are sent as typed, with no local check before the request.
		String url = Config.WEB_API_SERVER + "/api/social/user/bind";
		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("username", mUsernameEt.getText().toString());
		builder.add("mobile", mPhoneEt.getText().toString());
		builder.add("verifycode", mVerCodeEt.getText().toString());
		// 只带上登录平台给出的那几个id
		for (String key : new String[] { "qquid", "weibouid", "wxopenid", "unionid" }) {
			// A key missing from the intent is left out of the form rather than sent empty.
			String value = getIntent().getStringExtra(key);
			if (value != null)
				builder.add(key, value);
		}
		builder.add("socialimage", getIntent().getStringExtra("socialimage"));

		OkHttpClientManager.getInstance(activity).postWithPlatform(url, new OkHttpClientManager.ResultCallback<UserInfo>() {
			@Override
			public void onResponse(UserInfo userInfo) {
				// 设置用户信息到Module
				UserModule.Instance.setUserInfo(userInfo);
				// 本地保存用户名、密码
				SysUtil.savePref("com.talbeno.daniujia.pref.ACCOUNT", userInfo.getUsername());
				// The saved password is the one the server returns for the bound account,
				// encrypted the same way as a typed password so the stored login can be reused.
				SysUtil.savePref("com.talbeno.daniujia.pref.PASSWORD", EncryptUtil.encryptLocalPwd(userInfo.getPassword()));
				// 登录界面负责建库和连接MQTT
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void onFail(String errorMsg) {
				try {
					// A failure body that is not JSON is only logged; an absent errmsg is empty
					// and shows nothing.
					String errMsg = new JSONObject(errorMsg).optString("errmsg");
					if (!TextUtils.isEmpty(errMsg))
						Toast.makeText(activity, errMsg, Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, builder);
	}

	/**
	 * 验证码倒计时，计时中按钮不可点
	 */
	private class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Re-enables the button with the resend label once the full minute has passed.
			mVerCodeBtn.setClickable(true);
			mVerCodeBtn.setText(R.string.resend_ver_code);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// The button is disabled on every tick, and the label shows the remaining whole
			// seconds, e.g. 45300 ms reads 45.
			mVerCodeBtn.setClickable(false);
			mVerCodeBtn.setText(getString(R.string.resend_ver_code) + "(" + millisUntilFinished / 1000 + ")");
		}
	}
}
