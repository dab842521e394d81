/*
 * Runs the app's entry and login screen, which either logs in automatically with stored
 * credentials, plays a one-second welcome fade and opens MainActivity, or shows the login form,
 * depending on the LoginParam extra. Password login posts to /login, and QQ, Weibo and WeChat
 * login go through ShareSDK and then /api/social/user/register, with unknown users sent to a
 * binding screen. Every successful path stores the account and encrypted password, selects a
 * per-user LitePal database, connects MQTT and posts finishStart. The flags needWelcome,
 * isAnimStop and isLoginSuccess are shared so that finishStart leaves the screen only once login
 * and, when shown, the welcome animation have both ended.
 */
package com.talbeno.daniujia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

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
import com.talbeno.daniujia.dlgs.LoadingDlg;
import com.talbeno.daniujia.domain.UserInfo;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.managers.UIHelper;
import com.talbeno.daniujia.module.TitleModule;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.mqtt.MqttUtils;
import com.talbeno.daniujia.utils.EncryptUtil;
import com.talbeno.daniujia.utils.JsonUtil;
import com.talbeno.daniujia.utils.LogUtil;
import com.talbeno.daniujia.utils.SysUtil;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.tablemanager.Connector;

@ContentView(R.layout.act_login)
public class LoginActivity extends AbsBaseActivity {
	/**
	 * Request code used to start PersonInfoBindActivity, and matched again in onActivityResult.
	 */
	private static final int REQ_BIND_USER = 0x01;//绑定用户
	@ViewInject(R.id.iv_welcome)
	private ImageView ivWelcome;//欢迎界面
	@ViewInject(R.id.vf_start)
	private ViewFlipper vfStart;//登录界面
	@ViewInject(R.id.username)
	private EditText mUsernameEt;//用户输入框
	@ViewInject(R.id.password)
	private EditText mPwdEt;//密码输入框
	@ViewInject(R.id.layout_title)
	private View titleView;//标题

	private TitleModule titleModule;//标题Module

	/**
	 * Built during construction, so it uses the looper of the thread that creates the activity;
	 * finishStart and the third-party request are posted through it.
	 */
	private Handler mHandler = new Handler();
	/**
	 * When true, a successful login must also wait for the welcome animation, and no loading
	 * dialog is shown.
	 */
	private boolean needWelcome = false;//是否需要显示欢迎界面
	private LoginParam loginParam = null;//登录参数
	/**
	 * Set only by the welcome animation started in doLogin.
	 */
	private boolean isAnimStop;//动画停止
	private boolean isLoginSuccess;//登录完成
	private LoadingDlg loadingDlg;//进度条
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		//设置标题
		titleModule = new TitleModule(activity, titleView);
		titleModule.setTitle("登录");
		//获取登录参数
		if (getIntent() != null)
			loginParam = (LoginParam) getIntent().getSerializableExtra("com.talbeno.daniujia.extra.LOGIN_PARAM");
		prepare2Login();
		//初始化第三方登录
		ShareSDK.initSDK(activity);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// An intent without the extra resets loginParam to null, so a reused activity falls back
		// to automatic login.
		if (intent != null)
			loginParam = (LoginParam) intent.getSerializableExtra("com.talbeno.daniujia.extra.LOGIN_PARAM");
		prepare2Login();
	}
	
	private void prepare2Login() {
		String account = SysUtil.getPref("com.talbeno.daniujia.pref.ACCOUNT");
		String pwd = SysUtil.getPref("com.talbeno.daniujia.pref.PASSWORD");
		//登录参数为空
		if (loginParam == null)
		{
			//保存了用户名、密码，直接登录
			if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(pwd)) {
				needWelcome = true;
				// Passwords are stored encrypted by encryptLocalPwd and must be decrypted before
				// sending.
				pwd = EncryptUtil.decryptLocalPwd(pwd);
				// isPositive is false, so a failure shows no toast and simply switches to the
				// login form.
				doLogin(account, pwd, false);
			} else {
				//显示欢迎界面后进入主界面
				vfStart.setDisplayedChild(1);
				AlphaAnimation animation = new AlphaAnimation(0.3f, 1.0f);
				animation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// No login is tried here; the user reaches MainActivity as a guest.
						Intent it = new Intent(activity, MainActivity.class);
						startActivity(it);
						finish();
					}
				});
				animation.setDuration(1000);
				ivWelcome.clearAnimation();
				ivWelcome.startAnimation(animation);
			}
		} else {
			//注册后进入，自动登录
			if (loginParam.fromRegister) {
				needWelcome=true;
				pwd = EncryptUtil.decryptLocalPwd(pwd);
				doLogin(account, pwd, false);
			} else {//显示登录界面
				needWelcome = false;
				vfStart.setDisplayedChild(0);
			}
		}
	}
	
	/**
	 * 点击事件
	 */
	@OnClick( {
			R.id.btn_login, R.id.tv_user_register, R.id.tv_forget_pwd,R.id.iv_weibo_login, R.id.iv_weixin_login, R.id.iv_qq_login})
	private void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login://正常登录
			String username = mUsernameEt.getText().toString();
			String pwd = mPwdEt.getText().toString();
			// isPositive is true, so the server's error message is shown to the user.
			doLogin(username, pwd, true);
			break;
		case R.id.tv_user_register://用户注册
			startActivity(new Intent(this, RegVercodeActivity.class));
			break;
		case R.id.tv_forget_pwd://忘记密码
			startActivity(new Intent(activity, PasswordRestActivity.class));
			break;
		case R.id.iv_weibo_login://微博登录
			Platform sinaWeibo = ShareSDK.getPlatform(SinaWeibo.NAME);
			authorize(sinaWeibo);
			break;
		case R.id.iv_weixin_login://微信登录
			IWXAPI wxApi = WXAPIFactory.createWXAPI(activity, null);
			// WeChat authorization is attempted only if the app is installed and supports the API.
			if (wxApi.isWXAppInstalled() && wxApi.isWXAppSupportAPI())
			{
				Platform weixin = ShareSDK.getPlatform(Wechat.NAME);
				authorize(weixin);
			} else
				Toast.makeText(activity,"请先安装微信", Toast.LENGTH_SHORT).show();
			break;
		case R.id.iv_qq_login://qq登录
			Platform qq = ShareSDK.getPlatform(QQ.NAME);
			authorize(qq);
			break;
		default:
			break;
		}
	}
	// 第三方登录
	PlatformActionListener platformActionListener = new PlatformActionListener() {
		
		@Override
		public void onError(Platform platform, int action, Throwable t) {
			System.out.println("throwable"+t+action);
			t.printStackTrace();
		}
		
		@Override
		public void onComplete(final Platform platform, int action,
				HashMap<String, Object> res) {
			System.out.println("complete");
			final  String userId = platform.getDb().getUserId();
			final String head = platform.getDb().getUserIcon();
			String weixinId = "";
			// Only the user-info action started by showUser continues; for WeChat the unionid
			// comes from the result map, and for other platforms it stays empty.
			if (action == Platform.ACTION_USER_INFOR)
			{
				if(platform.getName().equals(Wechat.NAME))
				{
					weixinId = res.get("unionid").toString();
				}
				final String unionId = weixinId;
				// Posting moves the server request onto mHandler's looper thread, away from the
				// thread that called the listener.
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						doRequestThirdInfo(platform,userId,head,unionId);
					}
				});
				
			}
		}
		
		@Override
		public void onCancel(Platform platform, int action) {
		}
	};
	
	/**
	 * 第三方登录授权
	 * @param plat
	 */
	private void authorize(Platform plat) {
		plat.setPlatformActionListener(platformActionListener);
		plat.SSOSetting(true);
		// Asks the platform for user info; the result arrives in
		// platformActionListener.onComplete.
		plat.showUser(null);
	}

	/**
	 * 第三方登录发送信息
	 * @param platform
	 * @param userId
	 * @param head
	 */
	private void doRequestThirdInfo(final Platform platform,final String userId,final String head,final String unionId)
	{
		System.out.println("third info");
		String url=Config.WEB_API_SERVER+"/api/social/user/register";
		FormEncodingBuilder builder = new FormEncodingBuilder();
		// The unionId is not sent here; it only reaches the binding screen.
		builder.add("signal", userId);
		builder.add("socialimage", head);//用户头像
	
	    OkHttpClientManager okHttpClientManager=OkHttpClientManager.getInstance(activity);
	    okHttpClientManager.postWithPlatform(url, new OkHttpClientManager.ResultCallback<String>() {
			@Override
			public void onResponse(String result) {
				try {
					JSONObject jsonObj = new JSONObject(result);
					// A missing key gives -1 and nothing happens, 1 opens the binding screen, and
					// any other value is read as a logged-in user.
					int unregisted = jsonObj.optInt("redirectToRegister", -1);
					if (unregisted != -1)
					{
						if (unregisted == 1) //未注册，跳到个人信息绑定界面
						{
							Intent it = new Intent(activity, PersonInfoBindActivity.class);
							// The extra key depends on the platform: qquid, weibouid, or wxopenid
							// together with unionid.
							if(platform.getName().equals(QQ.NAME))
							     it.putExtra("qquid", userId);
							else if(platform.getName().equals(SinaWeibo.NAME))
							{
								 it.putExtra("weibouid", userId);
							}else if(platform.getName().equals(Wechat.NAME))
							{
								 it.putExtra("wxopenid", userId);
								 it.putExtra("unionid", unionId);
							}
							it.putExtra("socialimage", head);
							startActivityForResult(it, REQ_BIND_USER);
						} else { //返回登录成功信息
							UserInfo userInfo = JsonUtil.getCorrectJsonResult(result, UserInfo.class)
									.getData();
							// 设置用户信息到Module
							UserModule.Instance.setUserInfo(userInfo);
							// 本地保存用户名、密码
							SysUtil.savePref("com.talbeno.daniujia.pref.ACCOUNT", userInfo.getUsername());
							// Saving the server's username and password lets the next launch log
							// in automatically through /login.
							String encryptPwd = EncryptUtil.encryptLocalPwd(userInfo
									.getPassword());
							SysUtil.savePref("com.talbeno.daniujia.pref.PASSWORD", encryptPwd);
							// 为登陆的用户创建db
							Connector.setDBName("dnj_"
									+ UserModule.Instance.getUserInfo().getUsername());
							Connector.getDatabase();
							isLoginSuccess = true;
							// With needWelcome false, finishStart only checks isLoginSuccess.
							needWelcome = false;
							//连接MQTT
							MqttUtils.connect();
							mHandler.post(finishStart);
						}
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}, builder); 
	}
	
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		// Only RESULT_OK is handled, and the user is taken from UserModule rather than from the
		// result intent.
		if (resultCode == RESULT_OK) {
			switch (reqCode) {
			case REQ_BIND_USER:
				//为登陆的用户创建db
				Connector.setDBName("dnj_"
						+ UserModule.Instance.getUserInfo().getUsername());
				Connector.getDatabase();
				//连接MQTT
				MqttUtils.connect();
				isLoginSuccess = true;
				needWelcome =false;
				mHandler.post(finishStart);
				break;
			}
		}
	}
	
	/**
	 * 用户名、密码不为空
	 * @param username
	 * @param password
	 * @return
	 */
	private boolean validate(String username, String password) {
		// Both values must be non-empty; TextUtils.isEmpty treats null and "" alike.
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password))
			return false;
		return true;
	}
	
	/**
	 * 登录
	 * @param account
	 * @param password
	 * @param isPositive 正常登录
	 */
	private void doLogin(final String account, final String password,final boolean isPositive) {
		// Invalid input returns before any dialog, request or animation starts.
		if (!validate(account, password)) {
			Toast.makeText(this, R.string.login_illeagal, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		// The welcome image covers the wait, so the dialog is shown only without it.
		if(!needWelcome)
		{
			loadingDlg = new LoadingDlg(activity);
			loadingDlg.show();
		}

		// 登录网络请求构建
		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("username", account);
		builder.add("password", password);
		
		String url=Config.WEB_API_SERVER+"/login";
	
		// 请求登录
		OkHttpClientManager okHttpClientManager = OkHttpClientManager.getInstance(activity);
		okHttpClientManager.postWithPlatform(false,url, new OkHttpClientManager.ResultCallback<UserInfo>() {
			@Override
			public void onError(Request request, Exception e) {
				e.printStackTrace();
				loginFail();
			}
		
			@Override
			public void onResponse(UserInfo userInfo) {
					isLoginSuccess = true;
					// The returned UserInfo is given the password that was sent, so UserModule
					// keeps the plaintext and only the stored copy is encrypted.
					userInfo.setPassword(password);
					// 设置用户信息到Module
					UserModule.Instance.setUserInfo(userInfo);
					// 本地保存用户名、密码
					SysUtil.savePref("com.talbeno.daniujia.pref.ACCOUNT", account);
					String encryptPwd = EncryptUtil.encryptLocalPwd(password);
					SysUtil.savePref("com.talbeno.daniujia.pref.PASSWORD", encryptPwd);
					// 为登陆的用户创建db
					Connector.setDBName("dnj_"
							+ UserModule.Instance.getUserInfo().getUsername());
					Connector.getDatabase();
					//连接MQTT
					MqttUtils.connect();
					mHandler.post(finishStart);
			}
		
			@Override
			public void onFail(String errorMsg) {
				LogUtil.e("login", errorMsg);
				// For manual login the error body is parsed as JSON and its errmsg is shown, with
				// 登录失败 as the default; a body that is not JSON shows no toast.
				if(isPositive)
				{
					JSONObject errJson;
					try {
						errJson = new JSONObject(errorMsg);
						String errMsg = "登录失败";
						if (!TextUtils.isEmpty(errJson.optString("errmsg")))
						{
							errMsg = errJson.getString("errmsg");
						}
						Toast.makeText(activity, errMsg,Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					
					if(loginParam==null)
					{
						// After a failed automatic login with no LoginParam, the title back button
						// is rebound to open MainActivity, since this screen may be the first one.
						titleView.findViewById(R.id.iv_title_back).setOnClickListener(new View.OnClickListener() {
						
							@Override
							public void onClick(View v) {
								 Intent it =  new Intent(activity,MainActivity.class);
								 startActivity(it);
								 UIHelper.doBackAnim(activity);
								 finish();
							}
						});
					}
				}
				// Runs after either branch, switching to the form and dropping the welcome state.
				loginFail();
			}
		}, builder);
		
		// The animation starts after the request is sent, so the two run at the same time.
		if (needWelcome) {
			vfStart.setDisplayedChild(1);
			// 渐变展示启动屏
			AlphaAnimation animation = new AlphaAnimation(0.3f, 1.0f);
			animation.setAnimationListener(new Animation.AnimationListener() {
	
				@Override
				public void onAnimationStart(Animation animation) {
				}
	
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
	
				@Override
				public void onAnimationEnd(Animation animation) {
					isAnimStop = true;
					mHandler.post(finishStart);
				}
			});
			animation.setDuration(1000);
			ivWelcome.clearAnimation();
			ivWelcome.startAnimation(animation);
		}
	}
	
	private Runnable finishStart = new Runnable() {
		
		@Override
		public void run() {
			// Called both when login succeeds and when the animation ends, and only the later of
			// the two proceeds. For example, if login answers at 400 ms, nothing happens until the
			// fade ends at 1000 ms, and then loginSuccess runs.
			if (needWelcome)
			{
				if (isAnimStop && isLoginSuccess)
				{
					loginSuccess();
				}
			} else {
	
				if (isLoginSuccess)
				{
					loginSuccess();
				}
			}
		}
	};
	
	/**
	 * 登录成功，返回或进入主界面
	 */
	private void loginSuccess() {
		if (loadingDlg != null && loadingDlg.isShowing()) 
		{
			loadingDlg.dismiss();
			loadingDlg = null;
		}
	
		// isBackToOld finishes back to the earlier screen, fromRegister together with
		// isRegisterDirect2UI also just finishes, and any other case opens MainActivity with a
		// slide transition.
		if (loginParam != null && loginParam.isBackToOld)
		{
			finish();
		} else if (loginParam != null && loginParam.fromRegister && UserModule.Instance.isRegisterDirect2UI()) {
			//登录界面参数不为空，且是从注册界面过来，且只允许访问部分界面，标识完成
			finish();
		}else {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			finish();
		}
	}
	
	/**
	 * 登录失败
	 */
	private void loginFail() {
		if (loadingDlg != null && loadingDlg.isShowing()) {
			loadingDlg.dismiss();
			loadingDlg = null;
		}
		//登录界面显示后，手动登录不再显示欢迎界面
		needWelcome = false;
		ivWelcome.clearAnimation();
		vfStart.setDisplayedChild(0);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// ShareSDK is stopped here to match initSDK in onCreate.
		loginParam = null;
		ShareSDK.stopSDK(activity);
	}
	
	/**
	 * 登录参数
	 */
	public static class LoginParam implements Serializable {
		private static final long serialVersionUID = 1L;
		// 是否登出后进入
		public boolean isLogout = false;
		// 是否注册后进入
		public boolean fromRegister = false;
		// 是否退回登录前页面
		public boolean isBackToOld = false;
	}
}
