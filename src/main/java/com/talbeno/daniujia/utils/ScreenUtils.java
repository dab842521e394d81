package com.talbeno.daniujia.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.talbeno.daniujia.base.App;

/**
 * 屏幕工具
 */
public class ScreenUtils {

	/**
	 * dp 转 px, rounded, e.g. 40 dp at density 3 gives 120 px.
	 */
	public static int dip2px(float dp) {
		// Adding 0.5f before truncating rounds to nearest: 13 dp at density 1.5 is 19.5, giving 20
		// px.
		return (int) (dp * App.get().getResources().getDisplayMetrics().density + 0.5f);
	}

	public static DisplayMetrics getDisplayMetrics(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		// Real size of the activity's display, not the resources' metrics.
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
	}
}
