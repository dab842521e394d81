/*
 * Lets the logged-in expert add one question-and-answer pair. The save button in the title bar
 * checks both fields and posts them with the user id to the expert question endpoint. The screen
 * closes when the request succeeds.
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
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.utils.WUtil;

@ContentView(R.layout.activity_add_q_a)
public class ExpertAddQAActivity extends AbsBaseActivity {

    @ViewInject(R.id.answer)
    private EditText mAnswerEt;
    @ViewInject(R.id.question)
    private EditText mQuestionEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);

        initTitle();
    }

    private void initTitle() {
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.add_q_a);
        TextView save = (TextView) findViewById(R.id.title_right_tv);
        save.setText(R.string.save);
    }

    @OnClick({R.id.back, R.id.title_right_tv})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            // The question is checked before the answer, so only the first empty field gets a
            // warning. TextUtils.isEmpty accepts text made only of spaces.
            case R.id.title_right_tv:
                String question = mQuestionEt.getText().toString();
                String answer = mAnswerEt.getText().toString();
                if (TextUtils.isEmpty(question)) {
                    WUtil.setWarnText(mQuestionEt, R.string.input_q_a_title);
                } else if (TextUtils.isEmpty(answer)) {
                    WUtil.setWarnText(mAnswerEt, R.string.input_q_a_content);
                } else {
                    String url = Config.WEB_API_SERVER + "/user/expertques/add";
                    FormEncodingBuilder builder = new FormEncodingBuilder();
                    builder.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());
                    builder.add("quesdesc", question);
                    builder.add("answerdesc", answer);

                    // Only onResponse is overridden, so the screen closes only on success. On
                    // failure the typed text stays for another try.
                    OkHttpClientManager.getInstance(activity).postWithToken(url, new OkHttpClientManager.ResultCallback<String>() {
                        @Override
                        public void onResponse(String result) {
                            finish();
                        }
                    }, builder);
                }
                break;
        }
    }

}
