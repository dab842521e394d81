/*
 * Lets an expert edit one question and its answer and save them to the server. initData fills both
 * fields from intent extras and keeps the QA id in mQAId. The save button checks that neither
 * field is empty, then posts the form. The screen closes only from the update call's response
 * callback.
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

/**
 * 专家编辑问答界面
 * 
 */
@ContentView(R.layout.activity_expert_edit_qa)
public class ExpertEditQAActivity extends AbsBaseActivity {
	@ViewInject(R.id.question)
	private EditText mQuestionEt;
	@ViewInject(R.id.answer)
	private EditText mAnswerEt;

	private int mQAId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		initTitle();
		initData();
	}

	private void initTitle() {
		((TextView) findViewById(R.id.title)).setText(R.string.edit_q_a);
		((TextView) findViewById(R.id.title_right_tv)).setText(R.string.save);
	}

	private void initData() {
		// Defaults to -1 when the extra is absent, and that value is then sent as id "-1" on save.
		mQAId = getIntent().getIntExtra("com.talbeno.daniujia.extra.QA_ID", -1);
		String questionDesc = getIntent().getStringExtra("com.talbeno.daniujia.extra.QUESTION_DESC");
		String answerDesc = getIntent().getStringExtra("com.talbeno.daniujia.extra.ANSWER_DESC");
		mQuestionEt.setText(questionDesc);
		mAnswerEt.setText(answerDesc);
	}

	@OnClick({ R.id.back, R.id.title_right_tv })
	private void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.title_right_tv: { // 保存问答
			String question = mQuestionEt.getText().toString();
			String answer = mAnswerEt.getText().toString();
			
			// The question is checked first, so when both are empty only the question field gets
			// the warning. Each break leaves the switch without posting. TextUtils.isEmpty does
			// not trim, so text made only of spaces passes.
			if (TextUtils.isEmpty(question)) {
				WUtil.setWarnText(mQuestionEt, R.string.input_q_a_title);
				break;
			} else if (TextUtils.isEmpty(answer)) {
				WUtil.setWarnText(mAnswerEt, R.string.input_q_a_content);
				break;
			}

			String url = new StringBuilder(Config.WEB_API_SERVER)
					.append("/user/expertques/update").toString();
			// Form fields are userid, id (the QA id from the intent), quesdesc and answerdesc.
			FormEncodingBuilder builder = new FormEncodingBuilder();
			builder.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());
			builder.add("id", String.valueOf(mQAId));
			builder.add("quesdesc", question);
			builder.add("answerdesc", answer);
			OkHttpClientManager.getInstance(activity).postWithToken(url,
					new OkHttpClientManager.ResultCallback<String>() {
						@Override
						public void onResponse(String result) {
							// finish is tied to the response callback, so the screen and its edits
							// stay until the server answers.
							finish();
						}
					}, builder);
		}
		}
	}
}
