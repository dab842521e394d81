/*
 * Shows the Q&A organising screen as two swipeable tabs, each a QaArrangedFragment created with
 * argument 0 (unissued) or 1 (issued). Paging keeps the sliding indicator and the two tab labels
 * in step, and tapping a label moves the pager. The title's right button opens QaEditActivity with
 * question id 0 for a new entry, and its QA_ISSUED result picks the tab to show. An optional
 * QA_ARRANGE_SOURCE extra chooses the first tab shown.
 */
package com.talbeno.daniujia.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.fragments.QaArrangedFragment;
import com.talbeno.daniujia.module.TitleModule;
import com.talbeno.daniujia.ui.views.SpaceIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Use:整理问答页面
 */
public class QAArrangedActivity extends AbsBaseActivity {
    /**
     * Request code for the new-entry editor, matched in onActivityResult.
     */
    private static final int REQ_EDIT_QA = 1;
    private View titleView;
    private TitleModule titleModule;
    private TextView tvUnIssued;
    private TextView tvIssued;
    private SpaceIndicator siQaArranged;
    private QaArrangedFragment unIssuedFragment;
    private QaArrangedFragment issuedFragment;
    private ViewPager vpQaArranged;
    private FragmentPagerAdapter mAdapter;
    /**
     * Stays -1 when the extra is absent, which selects the first tab.
     */
    private int source = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_qa_arranged);
        if(getIntent()!=null)
            source = getIntent().getIntExtra("QA_ARRANGE_SOURCE", -1);
        // The views must be found before the title module, adapter and listeners below use them.
        initView();

        titleModule = new TitleModule(activity, titleView, true, R.drawable.img_title_add);
        titleModule.setTitle("问答整理");

        titleModule.setTitleCallback(new TitleModule.TitleCallback() {
            @Override
            public void onRight() {
                Intent it = new Intent(activity, QaEditActivity.class);
                // Question id 0 opens the editor for a new Q&A rather than an existing one.
                it.putExtra("com.talbeno.daniujia.extra.QUESTION_ID", 0);
                startActivityForResult(it, REQ_EDIT_QA);
            }

            @Override
            public void onMore() {

            }
        });

        unIssuedFragment = QaArrangedFragment.newInstance(0);
        issuedFragment = QaArrangedFragment.newInstance(1);

        // Both fragments are created up front and reused, so getItem always hands back the same
        // two instances.
        final List<Fragment> qaFragments = new ArrayList<>();
        qaFragments.add(unIssuedFragment);
        qaFragments.add(issuedFragment);

        mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return qaFragments.size();
            }

            @Override
            public Fragment getItem(int position) {
                return qaFragments.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                super.destroyItem(container, position, object);
            }
            
        };
        vpQaArranged.setAdapter(mAdapter);
        // The limit equals the page count (2), so both tabs stay alive and neither reloads when
        // swiped away from.
        vpQaArranged.setOffscreenPageLimit(qaFragments.size());
        vpQaArranged.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The indicator follows the swipe fraction, e.g. halfway from page 0 to 1 gives
                // position 0 and offset 0.5.
                siQaArranged.scroll(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 highlights the unissued label, and every other page highlights the issued
                // label.
                if (position == 0) {
                    tvUnIssued.setTextColor(Color.parseColor("#2594e9"));
                    tvIssued.setTextColor(Color.parseColor("#333333"));
                } else {
                    tvUnIssued.setTextColor(Color.parseColor("#333333"));
                    tvIssued.setTextColor(Color.parseColor("#2594e9"));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });
        // A source value is used as the page index, e.g. 1 opens on the issued tab.
        if(source == -1){
            vpQaArranged.setCurrentItem(0);
        }else{
            vpQaArranged.setCurrentItem(source);
        }

    }

    private void initView() {
        titleView = findViewById(R.id.layout_title);
        siQaArranged = (SpaceIndicator) findViewById(R.id.si_qa_arranged);
        tvUnIssued = (TextView) findViewById(R.id.tv_qa_unissued);
        tvIssued = (TextView) findViewById(R.id.tv_qa_issued);
        vpQaArranged = (ViewPager) findViewById(R.id.vp_qa_arranged);
        tvIssued.setOnClickListener(onClickListener);
        tvUnIssued.setOnClickListener(onClickListener);
    }

    /**
     * Labels are told apart by reference, so a label tap goes to the page it names.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == tvIssued) {
                vpQaArranged.setCurrentItem(1);
            } else if (v == tvUnIssued) {
                vpQaArranged.setCurrentItem(0);
            }
        }
    };

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent result) {
        super.onActivityResult(reqCode, resultCode, result);
        if (resultCode != RESULT_OK) return;
        if (reqCode == REQ_EDIT_QA) {
            // The editor's QA_ISSUED flag doubles as the page index; a missing flag gives 0, the
            // unissued tab.
            int flag = result.getIntExtra("com.talbeno.daniujia.extra.QA_ISSUED", 0);
            vpQaArranged.setCurrentItem(flag);

        }
    }
}
