/*
 * Stores the application object in a static field on creation, so code without a Context, such as
 * FileStorage, can reach it; the field is null before onCreate.
 */
package com.talbeno.daniujia.base;

import android.content.Context;

import org.litepal.LitePalApplication;

/**
 * 应用入口, 提供全局的 Application 实例
 */
public class App extends LitePalApplication {
	private static App instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static App get() {
		return instance;
	}

	public static Context getContext() {
		return instance;
	}
}
