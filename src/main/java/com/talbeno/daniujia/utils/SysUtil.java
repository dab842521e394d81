/*
 * Gives static access to the default SharedPreferences, resources, layouts, display metrics and
 * package info through the application context from App.get(), so callers need no Context. Writes
 * use commit, which finishes writing before it returns.
 */
package com.talbeno.daniujia.utils;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;

import com.talbeno.daniujia.base.App;

/**
 * 系统工具: preferences (the app's default SharedPreferences) and resources through the
 * application context.
 */
public class SysUtil {

	private static SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(App.get());
	}

	/**
	 * @return null when the key is absent
	 */
	public static String getPref(String key) {
		return getPrefs().getString(key, null);
	}

	public static void savePref(String key, String value) {
		getPrefs().edit().putString(key, value).commit();
	}

	public static void removePref(String key) {
		getPrefs().edit().remove(key).commit();
	}

	public static boolean getBooleanPref(String key) {
		// An absent key reads as false.
		return getBooleanPref(key, false);
	}

	public static boolean getBooleanPref(String key, boolean defValue) {
		return getPrefs().getBoolean(key, defValue);
	}

	public static void saveBooleanPref(String key, boolean value) {
		getPrefs().edit().putBoolean(key, value).commit();
	}

	public static String getString(int resId) {
		return App.get().getString(resId);
	}

	public static String getString(int resId, Object... formatArgs) {
		// formatArgs fill the string's placeholders, e.g. DateUtil passes the minute count for
		// R.string.minute_count.
		return App.get().getString(resId, formatArgs);
	}

	public static int getColor(int resId) {
		return App.get().getResources().getColor(resId);
	}

	/**
	 * Inflated without a parent.
	 */
	public static View inflate(int layoutId) {
		// With no parent, the layout_ attributes on the layout's root are not applied; the
		// container that later adds the view supplies its layout params.
		return View.inflate(App.get(), layoutId, null);
	}

	public static DisplayMetrics getDisplayMetrics() {
		return App.get().getResources().getDisplayMetrics();
	}

	public static PackageInfo getPkgInfo() {
		try {
			// Flags 0 ask only for the basic info, such as the version name and code.
			return App.get().getPackageManager().getPackageInfo(App.get().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// 自身的包总是存在
			throw new RuntimeException(e);
		}
	}
}
