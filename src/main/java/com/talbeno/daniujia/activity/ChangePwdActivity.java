/*
 * Changes the signed-in user's password. The click handler checks the new password and its
 * confirmation locally, then posts the user id and the old and new passwords with the token. On
 * success it stores the new password encrypted, so the saved login stays valid, and closes the
 * screen. On failure it reads the response as JSON and shows its errmsg, when present, as a toast.
 */
package com.talbeno.daniujia.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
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
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.TitleModule;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.utils.EncryptUtil;
import com.talbeno.daniujia.utils.PatternUtil;
import com.talbeno.daniujia.utils.SysUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码
 */
@ContentView(R.layout.activity_change_pwd)
public class ChangePwdActivity extends AbsBaseActivity {
	@ViewInject(R.id.layout_title)
	private View titleView;
	@ViewInject(R.id.old_pwd)
	private EditText mOldPwdEt;//原密码
	@ViewInject(R.id.new_pwd)
	private EditText mNewPwdEt;//新密码
	@ViewInject(R.id.re_pwd)
	private EditText mRePwdEt;//确认新密码
	private TitleModule titleModule;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		titleModule = new TitleModule(activity, titleView);
		titleModule.setTitle(getString(R.string.change_pwd));
	}

	@OnClick({R.id.btn_change_complete})
	private void onClick(View v) {
		// Final so the success callback saves exactly the value that was sent.
		final String newPwd = mNewPwdEt.getText().toString();
		// 新密码规则与注册相同，返回null表示通过
		String checkRet = PatternUtil.checkPwd(newPwd, mRePwdEt.getText().toString());
		// A non-null result is the message to show, so it goes straight into a toast and nothing
		// is sent.
		if (checkRet != null) {
			Toast.makeText(activity, checkRet, Toast.LENGTH_SHORT).show();
			return;
		}

		String url = Config.WEB_API_SERVER + "/user/password/change";
		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());
		// The old password is sent as typed, with no local check; the server decides whether it
		// matches.
		builder.add("oldpassword", mOldPwdEt.getText().toString());
		builder.add("newpassword", newPwd);
		OkHttpClientManager.getInstance(activity).postWithToken(url, new OkHttpClientManager.ResultCallback<String>() {
			@Override
			public void onResponse(String result) {
				// 自动登录用的是本地保存的密码，改成新密码
				SysUtil.savePref("com.talbeno.daniujia.pref.PASSWORD", EncryptUtil.encryptLocalPwd(newPwd));
				Toast.makeText(activity, R.string.pwd_change_success, Toast.LENGTH_SHORT).show();
				finish();
			}

			@Override
			public void onFail(String errorMsg) {
				try {
					// A body that is not JSON lands in the catch and shows nothing; a missing
					// errmsg yields an empty string and is skipped too.
					String errMsg = new JSONObject(errorMsg).optString("errmsg");
					if (!TextUtils.isEmpty(errMsg))
						Toast.makeText(activity, errMsg, Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, builder);
	}
}
