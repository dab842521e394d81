/*
 * Shows text as a long toast using the application context from App.
 */
package com.zalmevel.utils;

import android.widget.Toast;

import com.talbeno.daniujia.base.App;

/**
 * Toast 工具
 */
public class ToastUtil {

	public static void makeLongToast(String text) {
		Toast.makeText(App.getContext(), text, Toast.LENGTH_LONG).show();
	}
}
