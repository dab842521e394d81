/*
 * Shows the intro images as full-screen pages in a ViewPager. It creates one ImageView for each
 * entry of INTRODUCE_IMGS, in order, so the last image is the one that closes the screen.
 */
package com.talbeno.daniujia.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.managers.UIHelper;
import com.talbeno.daniujia.ui.adapters.RecommendExpertPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 欢迎页：左右滑动的介绍图，点最后一张返回（首次启动时进入登录）
 */
public class IntroduceActivity extends AbsBaseActivity {
	private static final int[] INTRODUCE_IMGS = { R.drawable.introduce1, R.drawable.introduce2, R.drawable.introduce3 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_first_enter);

		List<View> pages = new ArrayList<View>();
		for (int resId : INTRODUCE_IMGS) {
			ImageView iv = new ImageView(activity);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			iv.setImageResource(resId);
			pages.add(iv);
		}
		// Only the last page listens for clicks; earlier pages are left by swiping. The index is
		// size minus 1, so the image array needs at least one entry.
		pages.get(pages.size() - 1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 首次启动时欢迎页是唯一的界面, 之后进入登录
				if (isTaskRoot()) {
					UIHelper.gotoLogin(activity);
				}
				finish();
			}
		});
		ViewPager viewPager = (ViewPager) findViewById(R.id.introduces);
		viewPager.setAdapter(new RecommendExpertPagerAdapter(pages));
	}
}
