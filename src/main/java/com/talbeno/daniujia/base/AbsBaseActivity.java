/*
 * Base for the app's screens. Each subclass adds itself to a shared static list on create and
 * removes itself on destroy, so exitAll can finish every live screen.
 */
package com.talbeno.daniujia.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;

/**
 * 所有界面的基类: 无系统标题栏(界面自己画标题), 记录存活的界面以便一次全部退出
 */
public abstract class AbsBaseActivity extends FragmentActivity {
	/** 存活的界面 */
	private static List<Activity> activities = new ArrayList<Activity>();

	protected Activity activity = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Requested before any content is set, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		activities.add(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		activities.remove(this);
	}

	/**
	 * 关闭所有界面
	 */
	public void exitAll() {
		for (Activity act : new ArrayList<Activity>(activities)) {
			act.finish();
		}
	}
}
