/*
 * Shows the consultant's orders as two swipeable pages, unfinished and finished, each a fragment
 * held in a ViewPager. Page swipes drive the indicator and recolor the two tab labels, and tapping
 * a label moves the pager. The order of the fragment list fixes the page numbers 0 and 1 that the
 * tabs and the color logic rely on.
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
import com.talbeno.daniujia.fragments.OrderFinishedFragment;
import com.talbeno.daniujia.fragments.OrderUnfinishedFragment;
import com.talbeno.daniujia.ui.views.SpaceIndicator;
import com.talbeno.daniujia.utils.SysUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 顾问订单 Activity
 */
@ContentView(R.layout.activity_order)
public class OrderActivity extends AbsBaseActivity {

    @ViewInject(R.id.indicator)
    private SpaceIndicator mIndicator;
    @ViewInject(R.id.tab_unfinished)
    private TextView mUnfinishedTv;
    @ViewInject(R.id.tab_finished)
    private TextView mFinishedTv;
    @ViewInject(R.id.viewpager)
    private ViewPager mViewPager;


    /**
     * Built once in onCreate and returned as-is by the adapter, so the same two fragment instances
     * serve every request for a page.
     */
    private List<Fragment> mFragments;
    private FragmentPagerAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        initTitle();

        // Order matters: index 0 must be the unfinished page and index 1 the finished page,
        // matching tab_unfinished and tab_finished in onClick and the position test in
        // onPageSelected.
        mFragments = new ArrayList<>();
        mFragments.add(new OrderUnfinishedFragment());
        mFragments.add(new OrderFinishedFragment());

        mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public int getCount() {
                return mFragments.size();
            }

            @Override
            public Fragment getItem(int position) {
                return mFragments.get(position);
            }

            // Only delegates to the superclass, so page destruction behaves as in a plain
            // FragmentPagerAdapter.
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                super.destroyItem(container, position, object);
            }
        };

        mViewPager.setAdapter(mAdapter);
        // With a limit equal to the page count (2), the pager keeps both fragments alive, so
        // switching tabs does not recreate them.
        mViewPager.setOffscreenPageLimit(mFragments.size());
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The indicator gets the page and the fraction of the swipe, e.g. halfway from
                // unfinished to finished gives scroll(0, 0.5f).
                mIndicator.scroll(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                // Any page other than 0 is treated as the finished tab, which holds because there
                // are exactly two pages.
                if (position == 0) {
                    mUnfinishedTv.setTextColor(SysUtil.getColor(R.color.theme_blue));
                    mFinishedTv.setTextColor(SysUtil.getColor(R.color.grey_darker));
                } else {
                    mFinishedTv.setTextColor(SysUtil.getColor(R.color.theme_blue));
                    mUnfinishedTv.setTextColor(SysUtil.getColor(R.color.grey_darker));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Opens on the unfinished page.
        mViewPager.setCurrentItem(0);
    }

    private void initTitle() {
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.consult_order);
    }

    /**
     * Tab taps only change the page; the recolor then comes from onPageSelected, so the tab colors
     * and the indicator stay in one place.
     */
    @OnClick({R.id.back, R.id.tab_unfinished, R.id.tab_finished})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.tab_unfinished:
                mViewPager.setCurrentItem(0);
                break;
            case R.id.tab_finished:
                mViewPager.setCurrentItem(1);
                break;
        }
    }
}
