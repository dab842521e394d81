/*
 * Static helpers that start screens. checkLogin can send the user to the login screen and come
 * back afterwards. The gotoLogin overloads all end in one Intent that carries an optional
 * LoginParam. gotoChat first fetches the chat service details over HTTP and only then opens
 * ChatActivity. gotoChatWithDlg shows a purchase dialog and, once it is dismissed, goes into the
 * same chat path carrying the payment's order fields.
 */
package com.talbeno.daniujia.managers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.activity.ChatActivity;
import com.talbeno.daniujia.activity.LoginActivity;
import com.talbeno.daniujia.dlgs.BuySuccessDlg;
import com.talbeno.daniujia.domain.ChatServerDetail;
import com.talbeno.daniujia.domain.OtherInfo;
import com.talbeno.daniujia.domain.PayResult;
import com.talbeno.daniujia.module.UserModule;

/**
 * 界面跳转
 */
public class UIHelper {

	/**
	 * 是否已登录
	 *
	 * @param gotoLogin 未登录时是否跳到登录界面(登录后回到当前界面)
	 */
	public static boolean checkLogin(Context context, boolean gotoLogin) {
		if (UserModule.Instance.isLogin()) {
			return true;
		}
		if (gotoLogin) {
			LoginActivity.LoginParam param = new LoginActivity.LoginParam();
			// Asks LoginActivity to return to the calling screen after login instead of going on
			// elsewhere.
			param.isBackToOld = true;
			Intent intent = new Intent(context, LoginActivity.class);
			intent.putExtra("com.talbeno.daniujia.extra.LOGIN_PARAM", param);
			context.startActivity(intent);
		}
		return false;
	}

	/**
	 * 登录界面, 没有登录参数: 有保存的账号时自动登录, 否则进入主界面
	 */
	public static void gotoLogin(Activity activity) {
		// A null param is still put as an extra, so LoginActivity sees no login parameters.
		gotoLogin(activity, null);
	}

	public static void gotoLogin(Activity activity, LoginActivity.LoginParam param) {
		gotoLogin(activity, 0, param);
	}

	/**
	 * @param flags Intent的flags
	 */
	public static void gotoLogin(Activity activity, int flags, LoginActivity.LoginParam param) {
		Intent intent = new Intent(activity, LoginActivity.class);
		// With flags 0, as passed by the two-argument overload, no flags are added.
		intent.addFlags(flags);
		intent.putExtra("com.talbeno.daniujia.extra.LOGIN_PARAM", param);
		activity.startActivity(intent);
	}

	/**
	 * 返回的动画
	 */
	public static void doBackAnim(Activity activity) {
		activity.overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	public static void gotoChat(Activity activity, OtherInfo otherInfo, String question) {
		gotoChat(activity, otherInfo, 0, question);
	}

	/**
	 * 先取聊天服务信息, 再进入聊天界面
	 *
	 * @param unReadCount 该会话的未读消息数, 有未读时进入后发送已读确认
	 * @param question 提问内容, 可为null
	 */
	public static void gotoChat(Activity activity, OtherInfo otherInfo, int unReadCount, String question) {
		gotoChat(activity, otherInfo, unReadCount, question, null);
	}

	/**
	 * @param payResult 刚支付的订单, 它的cur*字段带进聊天服务信息, 可为null
	 */
	private static void gotoChat(final Activity activity, final OtherInfo otherInfo, int unReadCount, final String question,
			final PayResult payResult) {
		// The badge count goes down before the request is made, so it has already dropped even if
		// the chat details never arrive.
		UserModule.Instance.decreaseUnReadMsg(unReadCount);
		// For example, opening a chat with 3 unread gives true, so the chat screen sends a read
		// receipt, while 0 gives false.
		final boolean needSendCheckMsg = unReadCount > 0;
		// The path ends with the current user's id and then the chat id.
		String url = String.format(Config.WEB_API_SERVER + "/user/chat/needinfo/%s/%s",
				UserModule.Instance.getUserInfo().getUserId(), otherInfo.chatId);
		OkHttpClientManager.getInstance(activity).getWithToken(url,
				new OkHttpClientManager.ResultCallback<ChatServerDetail>() {

					@Override
					public void onResponse(ChatServerDetail result) {
						// The cur* fields from a fresh payment replace whatever the server
						// returned, so the chat opens with the order just paid for.
						if (payResult != null) {
							result.curServType = payResult.curServType;
							result.curOrderPrice = payResult.curOrderPrice;
							result.curOrderId = payResult.curOrderId;
							result.curExpertId = payResult.curExpertId;
						}
						// The activity starts only inside onResponse, so nothing opens unless the
						// request succeeds.
						Intent intent = new Intent(activity, ChatActivity.class);
						intent.putExtra("com.talbeno.daniujia.extra.CHAT_INFO", otherInfo);
						intent.putExtra("com.talbeno.daniujia.extra.SERVER_DETAIL", result);
						intent.putExtra("com.talbeno.daniujia.extra.QUESTION", question);
						intent.putExtra("com.talbeno.daniujia.extra.NEED_SEND_CHECK_MSG", needSendCheckMsg);
						activity.startActivity(intent);
					}
				});
	}

	/**
	 * 购买成功: 先提示购买成功, 关闭提示后进入和顾问的聊天
	 */
	public static void gotoChatWithDlg(final Activity activity, final PayResult payResult) {
		BuySuccessDlg dlg = new BuySuccessDlg(activity);
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// The chat partner is built from the payment result, with curExpertId as the
				// partner's expert id.
				OtherInfo otherInfo = new OtherInfo(payResult.chatId, payResult.curExpertId, payResult.username,
						payResult.name, payResult.head, payResult.identity);
				// Passing 0 unread means no badge change and no read receipt for a chat reached
				// through a purchase.
				gotoChat(activity, otherInfo, 0, payResult.question, payResult);
			}
		});
		dlg.show();
	}
}
