/*
 * Hosts a two-page deposit screen that swipes between an Alipay page and a bank card page. A
 * ViewPager is filled from a fixed list of two fragments built in onCreate. Two tab labels and an
 * Indicator follow the pager: the labels change colour when a page is selected, and the indicator
 * is moved on every scroll step. Tapping a label jumps the pager to the matching page.
 */
package com.talbeno.daniujia.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.fragments.DepositAlipayFragment;
import com.talbeno.daniujia.fragments.DepositBankFragment;
import com.talbeno.daniujia.ui.views.Indicator;
import com.talbeno.daniujia.utils.SysUtil;

import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.activity_account_deposit)
public class AccountDepositActivity extends AbsBaseActivity {

	@ViewInject(R.id.indicator)
	private Indicator mIndicator;
	@ViewInject(R.id.viewpager)
	private ViewPager mViewPager;
	@ViewInject(R.id.deposit_alipay)
	private TextView mAlipayTv;
	@ViewInject(R.id.deposit_card)
	private TextView mCardTv;

	/**
	 * Page order is fixed by the add order in onCreate: index 0 is the Alipay page and index 1 is
	 * the bank card page, and the tab clicks and colour switch rely on that order.
	 */
	private List<Fragment> mFragments = new ArrayList<Fragment>();
	private FragmentPagerAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);

		initTitle();
		mFragments.add(new DepositAlipayFragment());
		mFragments.add(new DepositBankFragment());
		// getItem hands back the prebuilt fragment instead of creating a new one, so each page
		// keeps the same fragment instance.
		mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public int getCount() {
				return mFragments.size();
			}

			@Override
			public Fragment getItem(int position) {
				return mFragments.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				super.destroyItem(container, position, object);
			};
		};
		mViewPager.setAdapter(mAdapter);
		// The limit equals the page count (2), so neither page's view is torn down while the other
		// is showing.
		mViewPager.setOffscreenPageLimit(mFragments.size());
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Position 0 lights up the Alipay label; every other position, which here can only
				// be 1, lights up the card label.
				if (position == 0) {
					mAlipayTv.setTextColor(SysUtil.getColor(R.color.theme_blue));
					mCardTv.setTextColor(SysUtil.getColor(R.color.grey_darker));
				} else {
					mAlipayTv.setTextColor(SysUtil.getColor(R.color.grey_darker));
					mCardTv.setTextColor(SysUtil.getColor(R.color.theme_blue));
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Passes the left page index and the fraction scrolled, so halfway from page 0 to
				// page 1 arrives as (0, 0.5).
				mIndicator.scroll(position, positionOffset);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// Opens on the Alipay page.
		mViewPager.setCurrentItem(0);

	}

	private void initTitle() {
		((TextView) findViewById(R.id.title)).setText(R.string.deposit);
	}

	@OnClick({ R.id.back, R.id.deposit_alipay, R.id.deposit_card })
	private void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.deposit_alipay:
			mViewPager.setCurrentItem(0);
			break;
		case R.id.deposit_card:
			mViewPager.setCurrentItem(1);
			break;
		default:
			break;
		}
	}
}
