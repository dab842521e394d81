/*
 * Shows the detail of one knowledge-base question. onCreate injects the views, sets the title and
 * then calls initData, which reads the question id from the launching intent, requests the detail
 * from the web API and fills the views in the asynchronous callback. Each of the four metadata
 * rows (come-from, answerer, quizzer, link) is hidden when its value is empty or the string "0".
 * The divider line is hidden only when all four are hidden.
 */
package com.talbeno.daniujia.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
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
import com.talbeno.daniujia.domain.resp.QuestionQAVo;
import com.talbeno.daniujia.managers.OkHttpClientManager;

@ContentView(R.layout.activity_kb_question_detail)
public class KBQuestionDetailActivity extends AbsBaseActivity {
	@ViewInject(R.id.come_from)
	private TextView mComeFromTv;

	@ViewInject(R.id.answerer)
	private TextView mAnswererTv;

	@ViewInject(R.id.quizzer)
	private TextView mQuizzerTv;

	@ViewInject(R.id.link)
	private TextView mLinkTv;

	@ViewInject(R.id.question)
	private TextView mQuestionTv;

	@ViewInject(R.id.answer)
	private TextView mAnswerTv;

	@ViewInject(R.id.come_from_layout)
	private LinearLayout mFromLayout;

	@ViewInject(R.id.answerer_layout)
	private LinearLayout mAnswererLayout;

	@ViewInject(R.id.quizzer_layout)
	private LinearLayout mQuizzerLayout;
	@ViewInject(R.id.h_line)
    private View mHorizontalLineView;

	@ViewInject(R.id.com_from_layout_top)
	private LinearLayout mFromLayout_top;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fills the @ViewInject fields. The initData callback writes to them, so this has to run
		// before initData.
		ViewUtils.inject(this);

		initTitle();

		initData();
	}

	private void initTitle() {
		((TextView)findViewById(R.id.title)).setText(R.string.consult_detail);
	}

	private void initData() {
		// The default -1 is used when the extra is absent, and the request still goes out. For
		// example, id 42 gives WEB_API_SERVER + "/kquesdetail/42".
		int questionId = getIntent().getIntExtra("com.talbeno.daniujia.extra.KB_QUESTION_ID", -1);

		String url = new StringBuilder(Config.WEB_API_SERVER).append("/kquesdetail/").append(questionId).toString();
		OkHttpClientManager.getInstance(activity).get(url, new OkHttpClientManager.ResultCallback<QuestionQAVo>() {
			@Override
			public void onResponse(QuestionQAVo result) {
				// The string "0" is treated the same as an empty value. The asker field fills the
				// come-from row, expertname fills the answerer row and source fills the quizzer
				// row.
				if (TextUtils.isEmpty(result.asker) || "0".equals(result.asker))
					mFromLayout.setVisibility(View.GONE);
				else
					mComeFromTv.setText(result.asker);

				if (TextUtils.isEmpty(result.expertname) || "0".equals(result.expertname))
					mAnswererLayout.setVisibility(View.GONE);
				else
					mAnswererTv.setText(result.expertname);

				if (TextUtils.isEmpty(result.source) || "0".equals(result.source))
					mQuizzerLayout.setVisibility(View.GONE);
				else
					mQuizzerTv.setText(result.source);

				if (TextUtils.isEmpty(result.linkurl) || "0".equals(result.linkurl)) {
					mLinkTv.setVisibility(View.GONE);
				} else {
					// Wraps linkurl in an anchor whose visible text is R.string.link.
					// Html.fromHtml turns it into a URL span, and LinkMovementMethod is what makes
					// the span respond to taps.
					String source = "<a href='" + result.linkurl + "'>" + getString(R.string.link) + "</a>";
					mLinkTv.setText(Html.fromHtml(source));
					mLinkTv.setMovementMethod(LinkMovementMethod.getInstance());
				}

				//都不显示的话，将此行线去除
				if((mFromLayout.getVisibility() == View.GONE)  &&  ( mAnswererLayout.getVisibility() == View.GONE) &&
						(mQuizzerLayout.getVisibility() == View.GONE) && (mLinkTv.getVisibility() == View.GONE)){
					mHorizontalLineView .setVisibility(View.GONE);
				}


				// The question and answer texts are set as they arrive, without the empty or "0"
				// check used for the rows above.
				mQuestionTv.setText(result.quesdesc);
				mAnswerTv.setText(result.answerdesc);
			}
		});
	}

	@OnClick(R.id.back)
	private void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		}
	}
}
