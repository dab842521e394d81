/*
 * Hosts a two-page ViewPager, with page 0 for unsolved questions and page 1 for satisfied ones.
 * Two header labels switch pages and are recolored on selection, and an indicator follows the
 * scroll. The user identity is snapshotted when the view is built. On resume a changed identity
 * calls update(), which picks the page from login and expert status. update(from) forwards a
 * reload to both child pages.
 */
package com.talbeno.daniujia.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.ui.views.SpaceIndicator;
import com.talbeno.daniujia.utils.SysUtil;

import java.util.ArrayList;
import java.util.List;

public class QAFragment extends Fragment {
    /**
     * Set in onAttach, which runs before onCreateView, so initView can rely on it for the support
     * fragment manager.
     */
    private FragmentActivity            activity;
    private ViewPager                   mViewPager;
    private SpaceIndicator              mIndicator;
    private TextView                    mUnsolveTv;
    private TextView                    mSatisfyTv;
    private View                        contentView;
    private FragmentPagerAdapter        mAdapter;
    private QuestionUnsolvedFragment    mUnsolvedFrag;
    private QuestionSatisfiedFragment   mSatisfiedFrag;
    /**
     * Identity captured in onCreateView; onResume compares against it to detect a user switch.
     */
    private int                         identity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (FragmentActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root's XML layout parameters are not applied at
        // this point.
        contentView = inflater.inflate(R.layout.fg_qa, null);
        identity = UserModule.Instance.getUserInfo().getIdentity();
        initView();
        return contentView;
    }

    private void initView() {
        mUnsolveTv = (TextView) contentView.findViewById(R.id.unsolve_txt);
        mSatisfyTv = (TextView) contentView.findViewById(R.id.satisfy_txt);
        mViewPager = (ViewPager) contentView.findViewById(R.id.vp_qa_viewpager);
        mIndicator = (SpaceIndicator) contentView.findViewById(R.id.indicator);

        mUnsolveTv.setOnClickListener(onClickListener);
        mSatisfyTv.setOnClickListener(onClickListener);

        // List order fixes page positions: index 0 is unsolved and index 1 is satisfied, matching
        // the tab clicks and the onPageSelected branches.
        List<Fragment> fragments = new ArrayList<Fragment>();
        // ========== 添加Fragment ==========
        mUnsolvedFrag = new QuestionUnsolvedFragment();
        mSatisfiedFrag = new QuestionSatisfiedFragment();
        fragments.add(mUnsolvedFrag);
        fragments.add(mSatisfiedFrag);

        // ========== 实例化PagerAdapter ==========
        mAdapter = new FragmentPagerAdapter(activity.getSupportFragmentManager()) {

            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The fragment manager may hand back the page it kept from an earlier view, not
                // the new one; update(from) must reach the page that is shown.
                Object page = super.instantiateItem(container, position);
                // Only positions 0 and 1 exist, so the else branch always receives the satisfied
                // page.
                if (position == 0) {
                    mUnsolvedFrag = (QuestionUnsolvedFragment) page;
                } else {
                    mSatisfiedFrag = (QuestionSatisfiedFragment) page;
                }
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                super.destroyItem(container, position, object);
            }
        };
        mViewPager.setAdapter(mAdapter);
        // A limit equal to the page count, 2, keeps both pages alive, so neither is torn down
        // while the user switches tabs.
        mViewPager.setOffscreenPageLimit(fragments.size());
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Any position other than 0 is treated as the satisfied tab, so the blue highlight
                // moves to it and the other label is reset.
                switch (position) {
                    case 0:
                        mUnsolveTv.setTextColor(SysUtil.getColor(R.color.blue_text));
                        mSatisfyTv.setTextColor(SysUtil.getColor(R.color.first_text_color));
                        break;

                    default:
                        mSatisfyTv.setTextColor(SysUtil.getColor(R.color.blue_text));
                        mUnsolveTv.setTextColor(SysUtil.getColor(R.color.first_text_color));
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The indicator gets the left page index and the fraction scrolled; halfway from
                // page 0 to page 1 passes (0, 0.5).
                mIndicator.scroll(position, positionOffset);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * 头标点击监听 两个头标的点击监听一样
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the page changes here; the label recoloring follows from onPageSelected when
            // the pager switches.
            if (v == mUnsolveTv) {
                mViewPager.setCurrentItem(0);
            } else if (v == mSatisfyTv) {
                mViewPager.setCurrentItem(1);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // An ordinary resume with the same identity leaves the current page alone; only a change
        // re-snapshots the identity and reselects the page.
        if (identity != UserModule.Instance.getUserInfo().getIdentity()) {
            identity = UserModule.Instance.getUserInfo().getIdentity();
            update();
        }
    }

    public void update() {
        // Logged-in experts land on page 0 (unsolved); everyone else, including logged-out users,
        // lands on page 1 (satisfied).
        if (UserModule.Instance.isLogin() && UserModule.Instance.getIdentity() == UserModule.IDENTITY.IDENTITY_EXPERT) {
            mViewPager.setCurrentItem(0);
        } else {
            mViewPager.setCurrentItem(1);
        }

    }

    /**
     * Before initView runs both fields are null and nothing happens; afterward both children
     * receive the same from value, one after the other.
     */
    public void update(String from) {
        if (mUnsolvedFrag != null) {
            mUnsolvedFrag.initData(from);
        }
        if (mSatisfiedFrag != null) {
            mSatisfiedFrag.initData(from);
        }
    }
}
