/*
 * First registration step: the user enters a phone number, requests a verification code, enters it
 * and moves on to RegisterActivity with both values. A code request posts the number with flag 1;
 * a response marking the number as registered opens a dialog that leads to password reset,
 * otherwise a 60-second countdown locks the resend button. The Next button is enabled only while
 * the checkbox is checked. A received code is filled in automatically by a listener registered in
 * onCreate and removed in onDestroy.
 */
package com.talbeno.daniujia.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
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
import com.talbeno.daniujia.base.App;
import com.talbeno.daniujia.dlgs.BaseDialog;
import com.talbeno.daniujia.dlgs.BaseMsgDlg;
import com.talbeno.daniujia.listeners.VerCodeReceivedListener;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.utils.PatternUtil;

import org.json.JSONException;
import org.json.JSONObject;

@ContentView(R.layout.activity_reg_vercode)
public class RegVercodeActivity extends AbsBaseActivity {
	
	@ViewInject(R.id.phone)
	private EditText mPhoneEt;
	
	@ViewInject(R.id.ver_code)
	private EditText mVercodeEt;
	
	@ViewInject(R.id.get_ver_code)
	private Button mVercodeBtn;
	
	@ViewInject(R.id.cb)
	private CheckBox mCb;
	
	@ViewInject(R.id.next)
	private Button mNextBtn;
	
	
	private String mPhoneNO;
	
	/**
	 * 60000 ms with 1000 ms ticks; started only when the server reports the number as not
	 * registered.
	 */
	private TimeCount mTimeCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		initTitle();
		mTimeCount = new TimeCount(60000, 1000);
		// Ties the code listener to this activity; onDestroy removes it before the activity is
		// destroyed.
		VerCodeReceivedListener.get().setOnVerCodeReceivedListener(this, mOnVerCodeReceivedListener);
	}

	private void initTitle() {
		((TextView) findViewById(R.id.title)).setText(R.string.register);
	}
	
	@OnClick({R.id.back, R.id.get_ver_code, R.id.next, R.id.cb, R.id.disclaimer})
	private void onClick(View v) {
		switch (v.getId()) {
			case R.id.back: 
				finish();
				break;
			//下一步
			case R.id.next: 
				String vercode = mVercodeEt.getText().toString();
				mPhoneNO = mPhoneEt.getText().toString();
				// Only emptiness is checked here; the phone pattern is checked only when a code is
				// requested.
				if (TextUtils.isEmpty(vercode) || TextUtils.isEmpty(mPhoneNO)) {
					Toast.makeText(activity, R.string.wrong_no, Toast.LENGTH_SHORT).show();
					break;
				}
				Intent i = new Intent(this, RegisterActivity.class);
				i.putExtra("com.talbeno.daniujia.extra.PHONE_NO", mPhoneNO);
				i.putExtra("com.talbeno.daniujia.extra.VER_CODE", vercode);
				startActivity(i);
				break;
			case R.id.get_ver_code:
				mPhoneNO = mPhoneEt.getText().toString();
				// An invalid number shows a toast and sends no request.
				if (PatternUtil.isPhoneNum(mPhoneNO)) {
					String url = Config.WEB_API_SERVER + "/getverifycode";
					FormEncodingBuilder param = new FormEncodingBuilder();
					param.add("mobile", mPhoneNO);
					param.add("flag", "1");
					OkHttpClientManager.getInstance(activity).postWithPlatform(url, new OkHttpClientManager.ResultCallback<String>() {

						@Override
						public void onResponse(String response) {
							try {
								JSONObject jsonObject = new JSONObject(response);
								System.out.println(jsonObject.toString() + "toString");
								// A value other than 0 or 1 does nothing, and a missing field
								// throws JSONException, which is only printed.
								int code = jsonObject.getInt("mobileisregist");
								if ("1".equals(String.valueOf(code))) {
									String msg = jsonObject.optString("message");
									showDlg(msg);
								} else if ("0".equals(String.valueOf(code))) {
									mTimeCount.start();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}, param);
				} else {
					Toast.makeText(activity, "手机号不正确", Toast.LENGTH_SHORT).show();
				}
				break;
			// The checkbox gates Next: checked gives a blue enabled button, unchecked a grey
			// disabled one.
			case R.id.cb:
				if (mCb.isChecked()) {
					mNextBtn.setBackgroundResource(R.drawable.selector_blue_btn);
					mNextBtn.setEnabled(true);
				} else {
					mNextBtn.setBackgroundResource(R.drawable.btn_grey);
					mNextBtn.setEnabled(false);
				}
				break;
			case R.id.disclaimer:
				Intent disclaimerI = new Intent(this, WebActivity.class);
				disclaimerI.putExtra("com.talbeno.daniujia.extra.WEB_TITLE", getString(R.string.dnj_disclaimer));
				disclaimerI.putExtra("com.talbeno.daniujia.extra.WEB_URL", "https://service.example/mobile/agreement");
				startActivity(disclaimerI);
				break;
			default:
				break;
		}
	}

	/**
	 *  显示对话框
	 * @param content
	 */
	protected void showDlg(String content) {
		// Only the confirm button has an action, opening PasswordRestActivity for an already
		// registered number.
		BaseMsgDlg msgDlg = new BaseMsgDlg(activity);
		msgDlg.setBtnName(DialogInterface.BUTTON_POSITIVE, R.string.confirm);
		msgDlg.setBtnName(DialogInterface.BUTTON_NEGATIVE, R.string.cancel);
		msgDlg.setMsg(content);
		msgDlg.setTitle("系统消息");
		msgDlg.setOnClickListener(new BaseDialog.DialogClickListener() {
			@Override
			public void onOK() {
				Intent i = new Intent(activity, PasswordRestActivity.class);
				startActivity(i);
			}
		});
		msgDlg.show();
	}
	
	@Override
	protected void onDestroy() {
		VerCodeReceivedListener.get().removeOnVerCodeReceivedListener();
		super.onDestroy();
	}
	
	/**
	 * Writes an automatically received code into the code field.
	 */
	private VerCodeReceivedListener.OnVerCodeReceivedListener mOnVerCodeReceivedListener = new VerCodeReceivedListener.OnVerCodeReceivedListener() {
		@Override
		public void onVerCodeReceived(String vercode) {
			mVercodeEt.setText(vercode);
		}
	};
	
	/**
	 * Locks the code button during the countdown and restores it when time runs out.
	 */
	private class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// The remaining seconds use integer division, so 42500 ms shows (42).
			mVercodeBtn.setClickable(false);
			mVercodeBtn.setBackgroundResource(R.drawable.btn_grey);
			mVercodeBtn.setText(App.get().getString(R.string.resend_ver_code) + "("
					+ millisUntilFinished / 1000 + ")");
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			mVercodeBtn.setClickable(true);
			mVercodeBtn.setText(R.string.resend_ver_code);
			mVercodeBtn.setBackgroundResource(R.drawable.selector_blue_btn);
		}
	}

}
