/*
 * Collects a username and a password typed twice, checks them with PatternUtil, then posts them
 * with the phone number and verification code from the launching Intent to the server's /register
 * endpoint. A failed check shows its message in a dialog and sends nothing. On a successful
 * response the account name and an encrypted password are stored as preferences. The login screen
 * then opens, flagged as coming from registration, and this screen closes.
 */
package com.talbeno.daniujia.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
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
import com.talbeno.daniujia.dlgs.BaseMsgDlg;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.managers.UIHelper;
import com.talbeno.daniujia.utils.EncryptUtil;
import com.talbeno.daniujia.utils.PatternUtil;
import com.talbeno.daniujia.utils.SysUtil;

/**
 * 注册页面
 * 
 */
@ContentView(R.layout.activity_register)
public class RegisterActivity extends AbsBaseActivity
{

	@ViewInject(R.id.username)
	private EditText mUsernameEt;
	@ViewInject(R.id.pwd)
	private EditText mPwdEt;
	@ViewInject(R.id.re_pwd)
	private EditText mRePwdEt;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Sets the layout from @ContentView and fills the @ViewInject fields, so it has to run
		// before initTitle looks up the title view.
		ViewUtils.inject(this);
		initTitle();
	}

	private void initTitle()
	{
		TextView title_tv_txt = (TextView) findViewById(R.id.title);
		title_tv_txt.setText(R.string.register);
	}

	@OnClick({ R.id.back, R.id.register })
	private void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.back:
			{
				finish();

				break;
			}
			case R.id.register:
			{
				doRegister();
				break;
			}
		}
	}

	/**
	 * Username is checked first, then the password pair. Each check returns null when valid or a
	 * message to show, and the first message stops the method.
	 */
	private void doRegister()
	{
		final String username = mUsernameEt.getText().toString();
		final String pwd = mPwdEt.getText().toString();
		final String rePwd = mRePwdEt.getText().toString();

		String checkUserRet = PatternUtil.checkUser(username);
		if (checkUserRet != null)
		{
			showIllegalDlg(checkUserRet);
			return;
		}
		checkUserRet = PatternUtil.checkPwd(pwd, rePwd);
		if (checkUserRet != null)
		{
			showIllegalDlg(checkUserRet);
			return;
		}

		// Phone number and code come from the Intent that opened this screen, not from fields
		// here; a missing extra comes back as null.
		final String phoneNO = getIntent().getStringExtra("com.talbeno.daniujia.extra.PHONE_NO");
		final String vercode = getIntent().getStringExtra("com.talbeno.daniujia.extra.VER_CODE");

		String url = Config.WEB_API_SERVER + "/register";
		FormEncodingBuilder fb = new FormEncodingBuilder();
		fb.add("username", username).add("password", pwd)
				.add("mobile",phoneNO+"").add("verifycode", vercode)
				.add("source", "2");

		OkHttpClientManager.getInstance(activity).postWithPlatform(url, new OkHttpClientManager.ResultCallback<String>()
		{

			@Override
			public void onResponse(String result)
			{
				// The stored password is the encrypted confirmation field.
				SysUtil.savePref("com.talbeno.daniujia.pref.ACCOUNT", username);
				String encryptPwd = EncryptUtil.encryptLocalPwd(rePwd);
				SysUtil.savePref("com.talbeno.daniujia.pref.PASSWORD", encryptPwd);
				Toast.makeText(activity, R.string.register_success, Toast.LENGTH_SHORT).show();

				// fromRegister goes to the login screen as a flag, and finish drops the
				// registration screen from the back stack.
				LoginActivity.LoginParam param = new LoginActivity.LoginParam();
				param.fromRegister = true;
				UIHelper.gotoLogin(activity, 0, param);
				finish();
			}
		}, fb);
	}

	/**
	 * Shows a validation message in a one-button dialog with a fixed title.
	 */
	private void showIllegalDlg(String illegalInfo)
	{
		BaseMsgDlg dlg = new BaseMsgDlg(activity);
		dlg.setBtnName(DialogInterface.BUTTON_POSITIVE, R.string.confirm);
		dlg.setTitle("系统消息");
		dlg.setMsg(illegalInfo);
		dlg.show();
	}
}
