package com.talbeno.daniujia.utils;

import android.text.TextUtils;

import com.talbeno.daniujia.R;

/**
 * 输入格式校验; the check methods return null when the input passes, otherwise the message to
 * show.
 */
public class PatternUtil {

	/**
	 * 用户名: 4-20 位字母、数字或下划线 (it also names the MQTT topic and the local db).
	 */
	public static String checkUser(String username) {
		if (TextUtils.isEmpty(username)) {
			return SysUtil.getString(R.string.input_username);
		}
		// matches needs the whole string to fit: 4 to 20 characters, no spaces or other symbols.
		if (!username.matches("[a-zA-Z0-9_]{4,20}")) {
			return "用户名为4-20位字母、数字或下划线";
		}
		return null;
	}

	/**
	 * 密码: 6-16 位, 两次输入一致.
	 */
	public static String checkPwd(String pwd, String rePwd) {
		if (TextUtils.isEmpty(pwd)) {
			return SysUtil.getString(R.string.input_pwd);
		}
		// Only the length is checked; any characters pass. A null rePwd fails equals and gives the
		// not-equal message.
		if (pwd.length() < 6 || pwd.length() > 16) {
			return SysUtil.getString(R.string.password_rule);
		}
		if (!pwd.equals(rePwd)) {
			return SysUtil.getString(R.string.twice_pwd_not_equal);
		}
		return null;
	}

	/**
	 * 手机号: 1 开头的 11 位数字.
	 */
	public static boolean isPhoneNum(String phone) {
		// The whole string must match; null gives false.
		return phone != null && phone.matches("1\\d{10}");
	}
}
