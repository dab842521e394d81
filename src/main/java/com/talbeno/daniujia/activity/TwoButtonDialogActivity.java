/*
 * Shows a fixed message with a re-login choice and an exit choice. Confirm opens the login screen
 * with isLogout set and closes this screen. Cancel posts message 303 through MsgHelper for other
 * screens to act on, then closes.
 */
package com.talbeno.daniujia.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.managers.UIHelper;
import com.talbeno.daniujia.msg.MsgHelper;

/**
 * 帐号在其他设备登录后弹出(MqttCallbackHandler按类名启动, 用户和保存的帐号已清除)：重新登录, 或退出登录以游客身份继续
 */
@ContentView(R.layout.dlg_two_button)
public class TwoButtonDialogActivity extends AbsBaseActivity {
	@ViewInject(R.id.content)
	private TextView mContentTv;
	@ViewInject(R.id.confirm)
	private TextView mConfirmTv;
	@ViewInject(R.id.cancel)
	private TextView mCancelTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		// Keeps the choice mandatory: tapping outside the dialog-styled window does not finish it.
		setFinishOnTouchOutside(false);
		mContentTv.setText(R.string.multiport);
		mConfirmTv.setText(R.string.relogin);
		mCancelTv.setText(R.string.exit);
	}

	@OnClick({R.id.confirm, R.id.cancel})
	private void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirm://重新登录，显示登录界面
			LoginActivity.LoginParam param = new LoginActivity.LoginParam();
			param.isLogout = true;
			UIHelper.gotoLogin(activity, param);
			finish();
			break;
		case R.id.cancel://退出登录, 主界面回到首页
			MsgHelper.getInstance().sendMsg(303);
			finish();
			break;
		}
	}
}
