package com.talbeno.daniujia.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.App;
import com.talbeno.daniujia.module.UserModule;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

/**
 * 通用工具
 */
public class WUtil {

	/**
	 * 金额文本: a plain number rounded to 2 decimals without trailing zeros, e.g. 12.5f gives
	 * "12.5", 12f gives "12" and 0.1f gives "0.1". Also posted as a form value.
	 */
	public static String getFloatStr(float value) {
		// Float.toString gives the short decimal, so 0.1f stays 0.1 rather than its binary value.
		// toPlainString keeps 10f as "10" where stripTrailingZeros alone prints "1E+1". HALF_UP:
		// 1.005f gives "1.01".
		return new BigDecimal(Float.toString(value)).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros()
				.toPlainString();
	}

	/**
	 * 头像上传的文件名 (七牛 key), unique per user and time.
	 */
	public static String genAvatarFileName() {
		// Needs a logged-in user.
		return "avatar_" + UserModule.Instance.getUserInfo().getUserId() + "_" + System.currentTimeMillis() + ".jpg";
	}

	/**
	 * @return {x, y} on screen
	 */
	public static int[] getAbsolutePosition(View view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		return location;
	}

	/**
	 * Measures the view unconstrained.
	 * @return {width, height}
	 */
	public static int[] getViewMeasure(View view) {
		// UNSPECIFIED lets a view that is not yet laid out pick its own size.
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(spec, spec);
		return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
	}

	/**
	 * 显示或隐藏软键盘
	 */
	public static void handleSoftInputWindow(EditText et, boolean show) {
		InputMethodManager imm = (InputMethodManager) App.get().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (show) {
			imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
		} else {
			imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
		}
	}

	/**
	 * 应用是否在前台: the app's process has foreground importance.
	 */
	public static boolean isTopActivity() {
		ActivityManager am = (ActivityManager) App.get().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		// getRunningAppProcesses may return null.
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				// Only the process named like the package counts, i.e. the main process.
				if (process.processName.equals(App.get().getPackageName())) {
					return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return false;
	}

	/**
	 * 应用市场评分页
	 */
	public static void launchAppCommentPage() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + App.get().getPackageName()));
		// Needed when starting from the application context rather than an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		App.get().startActivity(intent);
	}

	/**
	 * 设置文本并把光标移到末尾
	 */
	public static void setTextEndCursor(EditText et, String text) {
		et.setText(text);
		// Length of the text just set, so the cursor lands after it.
		et.setSelection(et.getText().length());
	}

	/**
	 * 输入提示: the empty field shows resId as a red hint.
	 */
	public static void setWarnText(TextView tv, int resId) {
		// A hint shows only while the field is empty.
		tv.setHint(resId);
		tv.setHintTextColor(SysUtil.getColor(R.color.red));
	}
}
