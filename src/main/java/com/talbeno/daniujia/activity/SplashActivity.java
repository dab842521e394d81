/*
 * Chooses the first screen at launch: the intro pages on the very first start and the login screen
 * on every later one, closing itself either way.
 */
package com.talbeno.daniujia.activity;

import android.content.Intent;
import android.os.Bundle;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.managers.UIHelper;
import com.talbeno.daniujia.utils.SysUtil;

/**
 * 首次进入时显示欢迎界面，否则直接跳转到登录界面并销毁本Activity
 */

public class SplashActivity extends AbsBaseActivity {
      @Override
      protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
  		
      		// The flag defaults to true, so a fresh install with no stored value counts as a first
      		// start.
      		boolean isFirstEntered = SysUtil.getBooleanPref("com.talbeno.daniujia.pref.IS_FIRST_ENTERED", true);
      		if (isFirstEntered) {
      			// The welcome pages lead on to the login screen; the next start skips them.
      			SysUtil.saveBooleanPref("com.talbeno.daniujia.pref.IS_FIRST_ENTERED", false);
      			startActivity(new Intent(activity, IntroduceActivity.class));
      			finish();
      		} else {
      			UIHelper.gotoLogin(activity);
      			finish();
      		}
      }
}
