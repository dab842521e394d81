/*
 * Shows the signed-in user's expert background, fetched from the server by the user's id: a
 * profile text, a list of work experiences and a list of education entries. The data is requested
 * in onResume, not onCreate, so coming back from any of the three edit screens reloads it. The
 * click handler only navigates. It either closes the screen or opens an edit screen, and it hands
 * the edit-profile screen the profile text as currently shown.
 */
package com.talbeno.daniujia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.domain.resp.ExpertPersonBgVo;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.ui.views.ExpandableTextView;
import com.talbeno.daniujia.utils.DateUtil;
import com.talbeno.daniujia.utils.SysUtil;

/**
 * 我的专家背景 Activity
 */
@ContentView(R.layout.activity_expert_bg)
public class ExpertBgActivity extends AbsBaseActivity {

    @ViewInject(R.id.profile_detail)
    private ExpandableTextView mProfileTv;
    @ViewInject(R.id.experiences_detail)
    private LinearLayout mExpLayout;
    @ViewInject(R.id.edu_bg_detail)
    private LinearLayout mEduLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the @ContentView layout and fills the @ViewInject fields, so it must come before
        // initTitle, which looks up a view in that layout.
        ViewUtils.inject(this);

        initTitle();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including the first, so changes made in the child edit screens
        // appear once the user comes back here.
        initData();
    }

    private void initTitle() {
        ((TextView) findViewById(R.id.title)).setText(R.string.person_bg);
    }

    @OnClick({R.id.back, R.id.edit_profile_layout, R.id.edit_exp_layout, R.id.edit_edu_layout})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.edit_profile_layout:
                Intent profileI = new Intent(this, ExpertBgEditProfileActivity.class);
                // The edit screen gets the profile as the text view holds it at click time; before
                // the first response arrives, that is whatever text the layout starts with.
                profileI.putExtra("com.talbeno.daniujia.extra.PROFILE", mProfileTv.getText().toString());
                startActivity(profileI);
                break;
            case R.id.edit_exp_layout:
                Intent expI = new Intent(this, ExpertBgEditExpActivity.class);
                startActivity(expI);
                break;
            case R.id.edit_edu_layout:
                Intent eduI = new Intent(this, ExpertBgEditEduActivity.class);
                startActivity(eduI);
                break;
        }
    }

    private void initData() {
        // The request path ends with the current user's id, so getUserInfo must already hold a
        // signed-in user whenever this screen resumes.
        String baseUrl = Config.WEB_API_SERVER + "/user/expert/background/" + UserModule.Instance.getUserInfo().getUserId();
        OkHttpClientManager.getInstance(activity).getWithToken(baseUrl, new OkHttpClientManager.ResultCallback<ExpertPersonBgVo>() {
            @Override
            public void onResponse(ExpertPersonBgVo result) {
                mProfileTv.setText(result.profile);
                // Clearing first keeps rows from piling up, since every resume appends a fresh set
                // of inflated rows.
                mExpLayout.removeAllViews();
                for (ExpertPersonBgVo.CareerInfoItem info : result.careerinfo) {
                    View view = SysUtil.inflate(R.layout.view_expert_bg_exp_item);
                    TextView dateTv = (TextView) view.findViewById(R.id.date);
                    TextView cmpTv = (TextView) view.findViewById(R.id.cmp);
                    TextView positionTv = (TextView) view.findViewById(R.id.position);

                    // Each row's date is a range of two separately formatted dates joined by " -
                    // ".
                    dateTv.setText(DateUtil.formatWorkExpDate(info.entrytime) + " - " + DateUtil.formatWorkExpDate(info.turnovertime));
                    cmpTv.setText(info.companyname);
                    positionTv.setText(info.position);

                    mExpLayout.addView(view);
                }

                // Cleared for the same reason as the experience list, before the education rows
                // are rebuilt.
                mEduLayout.removeAllViews();
                for (ExpertPersonBgVo.EduBgItem info : result.educationinfo) {
                    View view = SysUtil.inflate(R.layout.view_expert_bg_edu_item);
                    TextView dateTv = (TextView) view.findViewById(R.id.date);
                    TextView schoolTv = (TextView) view.findViewById(R.id.school);
                    TextView degreeTv = (TextView) view.findViewById(R.id.degree);
                    TextView majorTv = (TextView) view.findViewById(R.id.major);

                    dateTv.setText(DateUtil.formatWorkExpDate(info.begintime) + " - " + DateUtil.formatWorkExpDate(info.endtime));
                    schoolTv.setText(info.schoolname);
                    // The degree label comes from getDegree on the item rather than from a raw
                    // field.
                    degreeTv.setText(info.getDegree());
                    majorTv.setText(info.speciality);

                    mEduLayout.addView(view);
                }
            }
        });
    }

}
