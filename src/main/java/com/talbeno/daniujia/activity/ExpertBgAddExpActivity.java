/*
 * Edits one work-experience entry: add mode when the intent carries no item, edit mode when it
 * does, in which case the fields are prefilled from it. Whether the position is current is kept as
 * an Integer tag on mCurPositionTv (1 yes, 0 no). The yes/no dialog updates that tag, its label
 * and whether the leave-date row shows. The three bottom dialogs are built once in onCreate after
 * initData, because their initial dates come from the loaded item. Saving requires company name,
 * position and entry date, then posts to an add or update endpoint and closes the screen on
 * response.
 */
package com.talbeno.daniujia.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import com.talbeno.daniujia.dlgs.YesNoBottomDlg;
import com.talbeno.daniujia.domain.resp.ExpertExpVo;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.utils.DateUtil;
import com.talbeno.daniujia.utils.WUtil;

/**
 * 专家背景 - 工作经历添加界面
 */
@ContentView(R.layout.activity_expert_bg_add_exp)
public class ExpertBgAddExpActivity extends AbsBaseActivity {

    @ViewInject(R.id.cmp_name)
    private EditText mCmpNameEt;
    @ViewInject(R.id.position)
    private EditText mPositionEt;
    @ViewInject(R.id.cur_position)
    private TextView mCurPositionTv;
    @ViewInject(R.id.leave_layout)
    private LinearLayout mLeaveLayout;
    @ViewInject(R.id.begin_date)
    private TextView mBeginDateEt;
    @ViewInject(R.id.end_date)
    private TextView mEndDateEt;
    @ViewInject(R.id.current_addr)
    private EditText mCurAddrEt;
    @ViewInject(R.id.position_desc)
    private EditText mPositionDescEt;

    /**
     * Null in add mode; when present, its id is sent as career_id and it selects the update
     * endpoint.
     */
    private ExpertExpVo.ExpItem mExpItem;

    /**
     * Built once in initDialogs and simply reshown on each click, unlike the education form, which
     * creates a new picker per click.
     */
    private DatePickerBottomDlg mEnterDateDlg;
    private DatePickerBottomDlg mLeaveDateDlg;
    private YesNoBottomDlg mYesNoDlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);

        initTitle();
        // initData must run first, because initDialogs reads mExpItem to seed the pickers.
        initData();
        initDialogs();
    }

    private void initTitle() {
        ((TextView) findViewById(R.id.title)).setText(R.string.work_detail);
        ((TextView) findViewById(R.id.title_right_tv)).setText(R.string.save);
    }

    private void initData() {
        // Add-mode default: the entry counts as the current position until the dialog says
        // otherwise. Save unboxes this tag, so it must be set before any click.
        mCurPositionTv.setTag(Integer.valueOf(1));
        mExpItem = getIntent().getParcelableExtra("com.talbeno.daniujia.extra.EXPERT_EXPERIENCES");
        if (mExpItem != null) {
            // Uses name, falling back to companyname when name is null.
            mCmpNameEt.setText(mExpItem.name == null ? mExpItem.companyname : mExpItem.name);
            mPositionEt.setText(mExpItem.position);
            // current == 1 hides the leave-date row and any other value shows it, while the tag
            // below keeps the raw value.
            if (mExpItem.current == 1) {
                mCurPositionTv.setText(R.string.yes);
                mLeaveLayout.setVisibility(View.GONE);
            } else {
                mCurPositionTv.setText(R.string.no);
                mLeaveLayout.setVisibility(View.VISIBLE);
            }
            mCurPositionTv.setTag(Integer.valueOf(mExpItem.current));
            mBeginDateEt.setText(DateUtil.formatWorkExpDate(mExpItem.entrytime));
            mEndDateEt.setText(DateUtil.formatWorkExpDate(mExpItem.turnovertime));
            mCurAddrEt.setText(mExpItem.city == null ? "" : mExpItem.city);
            mPositionDescEt.setText(mExpItem.positiondesc == null ? "" : mExpItem.positiondesc);
        }
    }

    private void initDialogs() {

        // Two-element arrays of nulls by default, so in add mode the pickers receive null for both
        // parts.
        String[] entryTimeArr = new String[2];
        String[] leaveTimeArr = new String[2];

        if (mExpItem != null) {
            entryTimeArr = DateUtil.formatWorkExpDate(mExpItem.entrytime).split("/");
            leaveTimeArr = DateUtil.formatWorkExpDate(mExpItem.turnovertime).split("/");
        }

        // A formatted date with no "/" splits into one element, e.g. "" gives {""}. Resetting it
        // to two nulls keeps index 1 below in range and seeds the leave picker with nothing.
        if (leaveTimeArr.length == 1) {
            leaveTimeArr = new String[2];
        }

        mEnterDateDlg = new DatePickerBottomDlg(this, entryTimeArr[0], entryTimeArr[1]);
        mLeaveDateDlg = new DatePickerBottomDlg(this, leaveTimeArr[0], leaveTimeArr[1]);
        mYesNoDlg = new YesNoBottomDlg(this);

        // mOnDialogClickListener is set by a field initializer, so it already exists when onCreate
        // reaches this point.
        mYesNoDlg.setOnDialogClickListener(mOnDialogClickListener);
        mEnterDateDlg.setOnDialogClickListener(mOnDialogClickListener);

        mEnterDateDlg.setOnDialogClickListener(new BaseBottomDialog.OnDialogClickListener() {
            @Override
            public void onOK(Bundle bundle) {
                String[] date = bundle.getStringArray("com.talbeno.daniujia.extra.PROFILE_BIRTH");
                // Joins the two picked parts with "/" to match the prefilled display form; save
                // turns "/" back into "-".
                mBeginDateEt.setText(date[0] + "/" + date[1]);
            }
        });

        mLeaveDateDlg.setOnDialogClickListener(new BaseBottomDialog.OnDialogClickListener() {
            @Override
            public void onOK(Bundle bundle) {
                String[] date = bundle.getStringArray("com.talbeno.daniujia.extra.PROFILE_BIRTH");
                mEndDateEt.setText(date[0] + "/" + date[1]);
            }
        });

    }

    /**
     * Handles the string form of onOK. "Y" and "N" each set the label, the leave-row visibility
     * and the 1/0 tag together, keeping them in step, and any other string changes nothing.
     */
    private BaseBottomDialog.OnDialogClickListener mOnDialogClickListener = new BaseBottomDialog.OnDialogClickListener() {
        @Override
        public void onOK(String s) {
            if ("Y".equals(s)) {
                mCurPositionTv.setText(R.string.yes);
                mLeaveLayout.setVisibility(View.GONE);
                mCurPositionTv.setTag(Integer.valueOf(1));
            } else if ("N".equals(s)) {
                mCurPositionTv.setText(R.string.no);
                mLeaveLayout.setVisibility(View.VISIBLE);
                mCurPositionTv.setTag(Integer.valueOf(0));
            }
        }
    };

    @OnClick({R.id.back, R.id.cur_position_layout, R.id.begin_date_layout, R.id.cur_date_layout, R.id.title_right_tv})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.cur_position_layout:
                mYesNoDlg.show();
                break;
            case R.id.begin_date_layout:
                mEnterDateDlg.show();
                break;
            case R.id.cur_date_layout:
                mLeaveDateDlg.show();
                break;
            case R.id.title_right_tv:
                String cmpName = mCmpNameEt.getText().toString();
                String position = mPositionEt.getText().toString();
                // Unboxes the tag set in initData or by the yes/no dialog; in edit mode it may
                // hold the loaded item's raw current value.
                int positionStatus = (Integer) mCurPositionTv.getTag();
                // Shown text is converted to "-" separators for the server, e.g. "2015/09" becomes
                // "2015-09"; an empty text stays empty.
                String beginDate = mBeginDateEt.getText().toString().replace("/", "-");
                String endDate = mEndDateEt.getText().toString().replace("/", "-");

                if (TextUtils.isEmpty(cmpName)) {
                    WUtil.setWarnText(mCmpNameEt, R.string.input_cmp_name);
                    return;
                }

                if (TextUtils.isEmpty(position)) {
                    WUtil.setWarnText(mPositionEt, R.string.input_position);
                    return;
                }

                // Only company, position and entry date are required; end date, city and
                // description may be empty and are still sent.
                if (TextUtils.isEmpty(beginDate)) {
                    WUtil.setWarnText(mBeginDateEt, R.string.input_date);
                    return;
                }

                String city = mCurAddrEt.getText().toString();
                String positionDesc = mPositionDescEt.getText().toString();

                String url = Config.WEB_API_SERVER;
                FormEncodingBuilder builder = new FormEncodingBuilder();
                // In add mode the end date is sent exactly as shown, even for a current position;
                // only the update path blanks it below.
                if (mExpItem == null) {
                    url += "/user/addcareerforexpert";
                    builder.add("trunoverdate", endDate);
                } else {
                    url += "/user/expert/careerinfo/update";
                    builder.add("career_id", String.valueOf(mExpItem.id));
                    // On update, a current position sends an empty end date in place of the shown
                    // text (FormEncodingBuilder takes no null value).
                    if (positionStatus == 1) {
                        endDate = "";
                    }
                    builder.add("turnoverdate", endDate);
                }
                builder.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());
                builder.add("position", position);
                // current carries the tag value as text.
                builder.add("current", String.valueOf(positionStatus));
                // company_id is always sent as 0; the company is given only by its typed name.
                builder.add("company_id", String.valueOf(0));
                builder.add("companyname", cmpName);
                builder.add("entrydate", beginDate);
                builder.add("cityname", city);
                builder.add("positiondesc", positionDesc);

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
