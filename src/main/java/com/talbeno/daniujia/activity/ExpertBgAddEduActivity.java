/*
 * Edits one education entry in one of two modes, chosen by whether the intent carries a parcelable
 * item. With an item, the fields are prefilled and saving updates that entry; without one, saving
 * adds a new entry. School dates come from bottom date-picker dialogs and the degree from a bottom
 * degree dialog, whose listeners write back into the text views and mDegreeId. Saving reads the
 * views, stops at the first empty field with a warning, then posts a form and closes the screen
 * from the success callback.
 */
package com.talbeno.daniujia.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.squareup.okhttp.FormEncodingBuilder;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.dlgs.BaseBottomDialog;
import com.talbeno.daniujia.dlgs.DatePickerBottomDlg;
import com.talbeno.daniujia.dlgs.DegreeBottomDlg;
import com.talbeno.daniujia.domain.resp.ExpertEduVo;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.utils.DateUtil;
import com.talbeno.daniujia.utils.WUtil;

/**
 * 我的专家背景 - 教育背景 添加 / 修改 Activity
 */
@ContentView(R.layout.activity_expert_bg_add_edu)
public class ExpertBgAddEduActivity extends AbsBaseActivity {

    @ViewInject(R.id.school_name)
    private EditText mSchoolNameTv;
    @ViewInject(R.id.school_start_date)
    private TextView mSchoolStartTv;
    @ViewInject(R.id.school_end_date)
    private TextView mSchoolEndTv;
    @ViewInject(R.id.degree)
    private TextView mDegreeTv;
    @ViewInject(R.id.major)
    private EditText mMajorTv;

    /**
     * Non-null only in edit mode; its presence selects the update URL and its id is sent as
     * education_id.
     */
    private ExpertEduVo.EduItem mEduItem;
    /**
     * Degree id sent to the server; it starts at 0 and is set either from the loaded item or from
     * the degree dialog.
     */
    private int mDegreeId;
    /**
     * Year and month parts of the loaded begin and end dates, used only to seed the pickers; they
     * stay null in add mode and are not changed by later picks, so reopening a picker starts from
     * the loaded date.
     */
    private String[] mBeginDateArr;
    private String[] mEndDateArr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);

        initTitle();
        initData();
    }

    private void initTitle() {
        ((TextView) findViewById(R.id.title)).setText(R.string.edu_bg_detail);
        ((TextView) findViewById(R.id.title_right_tv)).setText(R.string.save);
    }

    private void initData() {
        // The sending screen must put the item under this exact key, or the form opens in add
        // mode.
        mEduItem = getIntent().getParcelableExtra("com.talbeno.daniujia.extra.EXPERT_EXPERIENCES");
        if (mEduItem != null) {
            mSchoolNameTv.setText(mEduItem.schoolname);
            mSchoolStartTv.setText(DateUtil.formatWorkExpDate(mEduItem.begintime));
            // The same formatted text that is shown is split on "/"; for example "2015/09" yields
            // {"2015", "09"}, the two values handed to the picker.
            mBeginDateArr = DateUtil.formatWorkExpDate(mEduItem.begintime).split("/");
            mSchoolEndTv.setText(DateUtil.formatWorkExpDate(mEduItem.endtime));
            mEndDateArr = DateUtil.formatWorkExpDate(mEduItem.endtime).split("/");
            mDegreeTv.setText(mEduItem.getDegree());
            mDegreeId = mEduItem.degree;
            mMajorTv.setText(mEduItem.speciality);
        }
    }

    @OnClick({R.id.back, R.id.title_right_tv, R.id.school_start_layout, R.id.school_end_layout, R.id.degree_layout})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.school_start_layout:
                DatePickerBottomDlg pickerBeginDlg;
                if (mBeginDateArr != null) {
                    pickerBeginDlg = new DatePickerBottomDlg(this, mBeginDateArr[0], mBeginDateArr[1]);
                } else {
                    // With no loaded date, both initial parts are passed as null.
                    pickerBeginDlg = new DatePickerBottomDlg(this, null, null);
                }
                pickerBeginDlg.show();
                pickerBeginDlg.setOnDialogClickListener(new BaseBottomDialog.OnDialogClickListener() {
                    @Override
                    public void onOK(Bundle bundle) {
                        // The picker returns a two-part array under this key; parts 0 and 1 are
                        // joined with "/" to match the prefilled display form.
                        String[] date = bundle.getStringArray("com.talbeno.daniujia.extra.PROFILE_BIRTH");
                        mSchoolStartTv.setText(date[0] + "/" + date[1]);
                    }
                });
                break;
            case R.id.school_end_layout:
                DatePickerBottomDlg pickerEndDlg;
                if (mEndDateArr != null) {
                    pickerEndDlg = new DatePickerBottomDlg(this, mEndDateArr[0], mEndDateArr[1]);
                } else {
                    pickerEndDlg = new DatePickerBottomDlg(this, null, null);
                }
                pickerEndDlg.show();
                pickerEndDlg.setOnDialogClickListener(new BaseBottomDialog.OnDialogClickListener() {
                    @Override
                    public void onOK(Bundle bundle) {
                        String[] date = bundle.getStringArray("com.talbeno.daniujia.extra.PROFILE_BIRTH");
                        mSchoolEndTv.setText(date[0] + "/" + date[1]);
                    }
                });
                break;
            case R.id.degree_layout:
                DegreeBottomDlg degreeDlg = new DegreeBottomDlg(this);
                degreeDlg.show();
                degreeDlg.setOnDialogClickListener(new BaseBottomDialog.OnDialogClickListener() {
                    @Override
                    public void onOK(Bundle b) {
                        mDegreeTv.setText(b.getString("com.talbeno.daniujia.extra.DEGREE_NAME"));
                        // In edit mode mDegreeId starts as the loaded degree, shown until this
                        // listener picks another.
                        mDegreeId = b.getInt("com.talbeno.daniujia.extra.DEGREE_ID");
                    }
                });
                break;
            case R.id.title_right_tv:
                String schoolName = mSchoolNameTv.getText().toString();
                // Dates are shown with "/" but sent with "-", e.g. "2015/09" becomes "2015-09"; an
                // empty text stays empty and fails the check below.
                String schoolStart = mSchoolStartTv.getText().toString().replace("/", "-");
                String schoolEnd = mSchoolEndTv.getText().toString().replace("/", "-");
                String degree= mDegreeTv.getText().toString();
                String major = mMajorTv.getText().toString();

                // Checks run in form order and stop at the first empty field, so only one warning
                // shows and nothing is posted until all five fields have text.
                if (TextUtils.isEmpty(schoolName)) {
                    WUtil.setWarnText(mSchoolNameTv, R.string.input_school_name);
                    return;
                }

                if (TextUtils.isEmpty(schoolStart)) {
                    WUtil.setWarnText(mSchoolStartTv, R.string.input_school_year_start);
                    return;
                }

                if (TextUtils.isEmpty(schoolEnd)) {
                    WUtil.setWarnText(mSchoolEndTv, R.string.input_school_year_end);
                    return;
                }

                if (TextUtils.isEmpty(degree)) {
                    WUtil.setWarnText(mDegreeTv, R.string.input_degree);
                    return;
                }

                if (TextUtils.isEmpty(major)) {
                    WUtil.setWarnText(mMajorTv, R.string.input_major);
                    return;
                }

                String url = Config.WEB_API_SERVER;
                FormEncodingBuilder builder = new FormEncodingBuilder();
                // Add and update send the same fields except education_id, which only the update
                // endpoint receives.
                if (mEduItem == null) {
                    url += "/user/addeducation";
                } else {
                    url += "/user/expert/education/update";
                    builder.add("education_id", String.valueOf(mEduItem.id));
                }
                builder.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());
                // school_id is always sent as 0; the school is given only by its typed name.
                builder.add("school_id", String.valueOf(0));
                builder.add("schoolname", schoolName);
                builder.add("begindate", schoolStart);
                builder.add("enddate", schoolEnd);
                // Sends the stored numeric id, not the shown degree text; the text only serves the
                // empty check above.
                builder.add("degree", String.valueOf(mDegreeId));
                builder.add("speciality", major);

                OkHttpClientManager.getInstance(activity).postWithToken(url, new OkHttpClientManager.ResultCallback<String>() {
                    @Override
                    public void onResponse(String result) {
                        // The screen closes only from onResponse, returning the user to the screen
                        // that opened it.
                        finish();
                    }
                }, builder);

                break;
        }
    }

}
