/*
 * Shows the user's saved items on two swipeable pages, consultants first and knowledge second,
 * each held by its own fragment. A FragmentPagerAdapter serves both fragments from mFragments, and
 * the page listener keeps the two tab labels and the Indicator in step with the pager. Tapping a
 * tab sets the pager's current item, which in turn goes through the same listener.
 */
package com.talbeno.daniujia.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.fragments.FavorConsultantFragment;
import com.talbeno.daniujia.fragments.FavorKnowledgeFragment;
import com.talbeno.daniujia.ui.views.Indicator;
import com.talbeno.daniujia.utils.SysUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 收藏：顾问与知识
 *
 */
@ContentView(R.layout.activity_favor)
public class FavorActivity extends AbsBaseActivity {

	@ViewInject(R.id.indicator)
	private Indicator mIndicator;
	@ViewInject(R.id.viewpager)
	private ViewPager mViewPager;
	@ViewInject(R.id.consulant_icon)
	private ImageView mConsulantIcon;
	@ViewInject(R.id.consulant_txt)
	private TextView mConsultantTv;
	@ViewInject(R.id.knowledge_icon)
	private ImageView mKnowledgeIcon;
	@ViewInject(R.id.knowledge_txt)
	private TextView mKnowledgeTv;
	
	/**
	 * The order here fixes the page indices: 0 is the consultant fragment and 1 is the knowledge
	 * fragment, as the click handler and onPageSelected assume.
	 */
	private List<Fragment> mFragments = new ArrayList<Fragment>();
	private FragmentPagerAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ViewUtils.inject(this);
		
		initTitle();
		
		mFragments.add(new FavorConsultantFragment());
		mFragments.add(new FavorKnowledgeFragment());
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
			}
		};
		
		mViewPager.setAdapter(mAdapter);
		// The limit equals the page count, so the pager keeps both fragments alive.
		mViewPager.setOffscreenPageLimit(mFragments.size());
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Page 0 highlights the consultant tab in theme blue with its checked icon and
				// greys the knowledge tab; any other position does the reverse.
				if (position == 0) {
					mConsultantTv.setTextColor(SysUtil.getColor(R.color.theme_blue));
					mConsulantIcon.setImageResource(R.drawable.favor_consultant_chk);
					mKnowledgeTv.setTextColor(SysUtil.getColor(R.color.grey_darker));
					mKnowledgeIcon.setImageResource(R.drawable.favor_knowledge);
				}
				else {
					mConsultantTv.setTextColor(SysUtil.getColor(R.color.grey_darker));
					mConsulantIcon.setImageResource(R.drawable.favor_consultant);
					mKnowledgeTv.setTextColor(SysUtil.getColor(R.color.theme_blue));
					mKnowledgeIcon.setImageResource(R.drawable.favor_knowledge_chk);
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Passing the fractional offset lets the indicator follow the finger during a
				// swipe; for example, halfway from page 0 to 1 gives position 0 and offset 0.5.
				mIndicator.scroll(position, positionOffset);
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		
		mViewPager.setCurrentItem(0);
	}

	private void initTitle() {
		TextView titleTv = (TextView) findViewById(R.id.title);
		titleTv.setText(R.string.store);
	}

	@OnClick({R.id.back, R.id.consulant, R.id.knowledge})
	private void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.consulant:
			// Index 0 is the consultant page and index 1 the knowledge page, following the order
			// of mFragments.
			mViewPager.setCurrentItem(0);
			break;
		case R.id.knowledge:
			mViewPager.setCurrentItem(1);
			break;
		default:
			break;
		}
	}
}
