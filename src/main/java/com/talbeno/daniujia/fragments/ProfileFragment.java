/*
 * Renders a consultant's detail into an inflated profile layout. It fills three price labels and a
 * profile text, then builds one row view per consult field, career entry and education entry,
 * adding each to its container. initData is the single entry point. It uses the views injected in
 * onCreateView, so it must be called after that.
 */
package com.talbeno.daniujia.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.domain.resp.ConsultantDetailVo;
import com.talbeno.daniujia.ui.views.ExpandableTextView;
import com.talbeno.daniujia.utils.DateUtil;
import com.talbeno.daniujia.utils.SysUtil;

public class ProfileFragment extends Fragment {
    @ViewInject(R.id.graphics_consult_price)
    private TextView       mGraphicConsultPriceTv;
    @ViewInject(R.id.net_consult_price)
    private TextView       mNetConsultPriceTv;
    @ViewInject(R.id.offline_consult_price)
    private TextView       mOfflineConsultPriceTv;
    @ViewInject(R.id.person_background)
    private TextView       mPersonBgTv;
    @ViewInject(R.id.edu_bg_layout)
    private LinearLayout   mEduBgLayout;
    @ViewInject(R.id.work_exp_layout)
    private LinearLayout   mWorkExpLayout;
    @ViewInject(R.id.edu_bg_tag_layout)
    private LinearLayout   mEduBgTagLayout;
    @ViewInject(R.id.consult_field_layout)
    private LinearLayout   mFieldLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_profile, container, false);
        ViewUtils.inject(this, rootView);
        return rootView;

    }

    /**
     * Precondition: consultinfo, careerinfo and educationinfo are non-null, since each is iterated
     * or sized directly. Each call adds rows to the containers without removing any already there.
     */
    public void initData(ConsultantDetailVo counselor) {
        // service types: 1 graphic, 2 online, 3 offline
        mGraphicConsultPriceTv.setText(counselor.getServicePrice(1));
        mNetConsultPriceTv.setText(counselor.getServicePrice(2));
        mOfflineConsultPriceTv.setText(counselor.getServicePrice(3));
        mPersonBgTv.setText(counselor.profile);
        for (ConsultantDetailVo.ConsultInfoItem item : counselor.consultinfo) {
            // Each field row is inflated unattached, and its child views are looked up inside that
            // row before it is added, so rows never share widgets.
            View fieldItemView = SysUtil.inflate(R.layout.view_consult_field);
            TextView catNameTv = (TextView) fieldItemView.findViewById(R.id.catname);
            TextView subCatNameTv = (TextView) fieldItemView.findViewById(R.id.subcatname);
            ExpandableTextView servDescTv = (ExpandableTextView) fieldItemView.findViewById(R.id.desc);
            // The size is given in scaled pixels, so 17 grows or shrinks with the user's system
            // font-scale setting.
            servDescTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            catNameTv.setText(item.catname);
            subCatNameTv.setText(item.subcatname);
            servDescTv.setText(item.servicedesc);
            mFieldLayout.addView(fieldItemView);
        }

        // Rows are added in list order, so the on-screen order of work experience matches
        // careerinfo.
        for (int i = 0; i < counselor.careerinfo.size(); i++) {
            ConsultantDetailVo.CareerInfoItem workExp = counselor.careerinfo.get(i);

            View workExpView = SysUtil.inflate(R.layout.view_work_exp);
            TextView dateTv = (TextView) workExpView.findViewById(R.id.date);
            TextView cmpTv = (TextView) workExpView.findViewById(R.id.cmp);
            TextView positionTv = (TextView) workExpView.findViewById(R.id.position);
            // The range is two formatted dates joined by " - "; if the entry time formats as A and
            // the turnover time as B, the label reads "A - B".
            dateTv.setText(DateUtil.formatWorkExpDate(workExp.entrytime) + " - "
                    + DateUtil.formatWorkExpDate(workExp.turnovertime));
            cmpTv.setText(workExp.companyname);
            positionTv.setText(workExp.position);
            mWorkExpLayout.addView(workExpView);
        }
        // With no education entries the tag layout is hidden and no rows are built; otherwise its
        // visibility is left untouched.
        if (counselor.educationinfo.size() == 0) {
            mEduBgTagLayout.setVisibility(View.GONE);
        } else {
            for (int i = 0; i < counselor.educationinfo.size(); i++) {
                ConsultantDetailVo.EduInfoItem eduInfo = counselor.educationinfo.get(i);

                View eduBgView = SysUtil.inflate(R.layout.view_edu_bg);
                TextView dateTv = (TextView) eduBgView.findViewById(R.id.date);
                TextView schoolTv = (TextView) eduBgView.findViewById(R.id.school);
                TextView degreeTv = (TextView) eduBgView.findViewById(R.id.degree);
                TextView majorTv = (TextView) eduBgView.findViewById(R.id.major);
                // The same "start - end" format is used as for work experience, built from
                // begintime and endtime.
                dateTv.setText(DateUtil.formatWorkExpDate(eduInfo.begintime) + " - "
                        + DateUtil.formatWorkExpDate(eduInfo.endtime));
                schoolTv.setText(eduInfo.schoolname);
                degreeTv.setText(eduInfo.getDegree());
                majorTv.setText(eduInfo.speciality);
                mEduBgLayout.addView(eduBgView);
            }
        }
    }
}
