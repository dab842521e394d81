/*
 * Hosts the settings menu: a title bar set up through TitleModule, and one click handler that
 * opens password change, the about page, help or contact web pages, or logs the user out. Logout
 * posts the current user id with the token. Only when the response succeeds is the saved password
 * removed, the in-memory user cleared and the screen closed.
 */
package com.talbeno.daniujia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.squareup.okhttp.FormEncodingBuilder;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.managers.UIHelper;
import com.talbeno.daniujia.module.TitleModule;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.utils.SysUtil;

@ContentView(R.layout.activity_setting)
public class SettingActivity extends AbsBaseActivity
{
	@ViewInject(R.id.layout_title)
	private View titleView;
	private TitleModule titleModule;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Injects the layout and views; titleView must be bound before TitleModule is built from
		// it.
		ViewUtils.inject(this);
		titleModule = new TitleModule(activity, titleView);
		titleModule.setTitle("设置");
	}

	/**
	 * Each id listed here needs a matching case below; an unlisted view never reaches this
	 * handler.
	 */
	@OnClick({ R.id.change_pwd, R.id.help_feedback, R.id.about_dnj, R.id.rl_connnect_us,
			R.id.logout })
	private void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.change_pwd:
			{
				startActivity(new Intent(this, ChangePwdActivity.class));
				break;
			}
			case R.id.help_feedback:// 帮助与反馈
			{
				Intent feedbackI = new Intent(this, WebActivity.class);
				feedbackI.putExtra("com.talbeno.daniujia.extra.WEB_TITLE", getString(R.string.help_feedback));
				feedbackI.putExtra("com.talbeno.daniujia.extra.WEB_URL", "https://www.app.example/mobile/help/feedback");
				startActivity(feedbackI);
				break;
			}
			case R.id.about_dnj:
			{
				startActivity(new Intent(this, AboutDnjActivity.class));
				break;
			}
			case R.id.rl_connnect_us:// 联系我们
			{
				Intent policyI = new Intent(this, WebActivity.class);
				policyI.putExtra("com.talbeno.daniujia.extra.WEB_TITLE", getString(R.string.connect_us));
				policyI.putExtra("com.talbeno.daniujia.extra.WEB_URL", "https://www.app.example/mobile/contactus");
				startActivity(policyI);
				break;
			}
			case R.id.logout:// 退出当前帐号
			{
				String url = Config.WEB_API_SERVER + "/user/logout";
				FormEncodingBuilder fb = new FormEncodingBuilder();
				// The current user's id is read here, so this branch expects someone to be logged
				// in.
				fb.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());
				OkHttpClientManager.getInstance(activity).postWithToken(url,
						new OkHttpClientManager.ResultCallback<String>()
						{
							@Override
							public void onResponse(String result)
							{
								// Only the saved password is removed; the account preference
								// written at registration stays.
								SysUtil.removePref("com.talbeno.daniujia.pref.PASSWORD");
								// User info is cleared before checkLogin is called with true, so
								// the check runs against the logged-out state.
								UserModule.Instance.setUserInfo(null);
								UIHelper.checkLogin(activity, true);
								finish();
							}
						}, fb);
				break;
			}
			default:
				break;
		}
	}

}
