/*
 * Final screen of the become-consultant flow: it fires the consultant-success event as soon as it
 * is created, so registered earlier screens close, then lets the user choose a preferred contact
 * time. The interval starts at a default, is replaced by the time dialog's choice, and on confirm
 * is posted with the user id through the token-carrying POST; the screen finishes only when that
 * post answers.
 */
package com.talbeno.daniujia.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.squareup.okhttp.FormEncodingBuilder;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.dlgs.BaseBottomDialog;
import com.talbeno.daniujia.dlgs.TimeIntervalBottomDlg;
import com.talbeno.daniujia.listeners.BeConsultantSuccessListener;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.UserModule;

@ContentView(R.layout.activity_be_consultant_success)
public class BeConsultantSuccessActivity extends AbsBaseActivity {
    @ViewInject(R.id.time)
    private TextView mTimeIntervalTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);

        // Field initializers run before onCreate, so the default interval is already set when
        // shown here.
        mTimeIntervalTv.setText(mTimeIntervalStr);

        mTimeIntervalBottomDlg = new TimeIntervalBottomDlg(this);
        mTimeIntervalBottomDlg.setOnDialogClickListener(new BaseBottomDialog.OnDialogClickListener() {
            @Override
            public void onOK(String value) {
                mTimeIntervalStr = value;
                mTimeIntervalTv.setText(mTimeIntervalStr);
            }
        });

        // Fired on creation rather than on confirm, so listening screens close even if the user
        // leaves without saving a contact time.
        BeConsultantSuccessListener.get().triggerOnBeConsultantSuccessListener();
    }

    /**
     * Default interval, replaced by each value the time dialog returns.
     */
    private String mTimeIntervalStr = "12:00-13:00";
    private TimeIntervalBottomDlg mTimeIntervalBottomDlg;

    @OnClick({R.id.back, R.id.contact_time_layout, R.id.confirm})
    private void onClick(View view){
        switch (view.getId()){
            case R.id.back:
                finish();
                break;
            case R.id.contact_time_layout:
                mTimeIntervalBottomDlg.show();
                break;
            case R.id.confirm:
                // A null interval shows a prompt instead of posting; otherwise the current value
                // is sent.
                if (mTimeIntervalStr == null) {
                    Toast.makeText(activity, R.string.please_choose_time_to_contact_you, Toast.LENGTH_SHORT).show();
                } else {
                    String url = Config.WEB_API_SERVER + "/user/contacttime/add";
                    FormEncodingBuilder builder = new FormEncodingBuilder();
                    builder.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());
                    builder.add("timeinterval", mTimeIntervalStr);

                    OkHttpClientManager.getInstance(activity).postWithToken(url, new OkHttpClientManager.ResultCallback<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Finishes only on a response, so the screen stays open while the post
                            // is pending.
                            finish();
                        }
                    }, builder);
                }

                break;
        }
    }
}
