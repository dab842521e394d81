/*
 * Shows one question's details and lets an expert start answering it. On create, the question id
 * is read from the launching intent and the detail is fetched from the web API. When the response
 * arrives, the detail fills the text views and is kept in a field that the share button depends
 * on. The answer button first requires login. An expert then posts a want-answer request, and the
 * JSON reply describes the other party, so a chat opens seeded with the displayed question text.
 * Anyone else gets a dialog offering to open the profile screen.
 */
package com.talbeno.daniujia.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.squareup.okhttp.FormEncodingBuilder;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.dlgs.BaseDialog;
import com.talbeno.daniujia.dlgs.BaseMsgDlg;
import com.talbeno.daniujia.domain.OtherInfo;
import com.talbeno.daniujia.domain.resp.QuestionDetailVo;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.managers.UIHelper;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.utils.DateUtil;
import com.talbeno.daniujia.utils.ShareSDKUtil;
import com.talbeno.daniujia.utils.SysUtil;

import org.json.JSONObject;

@ContentView(R.layout.activity_unsolved_detail)
public class UnsolvedDetailActivity extends AbsBaseActivity {
	@ViewInject(R.id.catname)
	private TextView mCatnameTv;
	@ViewInject(R.id.subcatname)
	private TextView mSubcatnameTv;
	@ViewInject(R.id.time)
	private TextView mTimeTv;
	@ViewInject(R.id.question)
	private TextView mQuestionTv;
	@ViewInject(R.id.industry_belong)
	private TextView mIndustryBelongTv;
	@ViewInject(R.id.cmp_scale)
	private TextView mCmpScaleTv;

	private QuestionDetailVo mQuestionInfoVo;
	private int questionId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Binds the annotated layout, views and click handler; this must happen before initData,
		// because the response callback writes into the injected views.
		ViewUtils.inject(this);
		initTitle();
		initData();
	}

	private void initTitle() {
		((TextView) findViewById(R.id.title)).setText(R.string.question_details);
		((ImageView) findViewById(R.id.title_right_icon)).setImageResource(R.drawable.selector_share_dark);
	}

	private void initData() {
		// Kept in a field because doGetOtherInfoByQuestion posts it later; for example, id 42
		// requests WEB_API_SERVER + "/questiondetailnew/42".
		questionId = getIntent().getIntExtra("com.talbeno.daniujia.extra.QUESTION_ID", -1);
		String url = Config.WEB_API_SERVER + "/questiondetailnew/" + questionId;
		OkHttpClientManager.getInstance(activity).get(url, new OkHttpClientManager.ResultCallback<QuestionDetailVo>() {
			@Override
			public void onResponse(QuestionDetailVo result) {
				// Storing the result first is what allows the share branch in onClick to proceed.
				mQuestionInfoVo = result;
				mCatnameTv.setText(mQuestionInfoVo.catname);
				mSubcatnameTv.setText(mQuestionInfoVo.subcatname);
				mTimeTv.setText(DateUtil.formatQuestionDetailDate(mQuestionInfoVo.createtime));
				mQuestionTv.setText(mQuestionInfoVo.quesdesc);
				// Industry and scale names are inserted into formatted string resources rather
				// than shown raw.
				mIndustryBelongTv.setText(SysUtil.getString(R.string.instry_belong, mQuestionInfoVo.industryname));
				mCmpScaleTv.setText(SysUtil.getString(R.string.cmp_scale, mQuestionInfoVo.scaletitle));
			}
		});
	}

	@OnClick({ R.id.back, R.id.answer, R.id.title_right_layout })
	private void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.title_right_layout:
			// nothing to share until the question detail has loaded
			if (mQuestionInfoVo == null) {
				break;
			}
			// The share link is built from the loaded detail's own id, not from the questionId
			// read from the intent.
			ShareSDKUtil.share("用户提问", mQuestionInfoVo.quesdesc, "https://cdn.example/logo%28108%29.png", String.format("https://web.example/mobile/question/detail/%s", mQuestionInfoVo.id));
			break;
		case R.id.answer:
			// When checkLogin returns false, neither the expert request nor the dialog is shown.
			if (UIHelper.checkLogin(activity, true)) {
				// Only the expert identity posts the want-answer request; every other identity
				// sees the dialog.
				if (UserModule.Instance.getIdentity() == UserModule.IDENTITY.IDENTITY_EXPERT) {
					doGetOtherInfoByQuestion();
				} else {
					BaseMsgDlg dlg = new BaseMsgDlg(activity);
					dlg.setBtnName(DialogInterface.BUTTON_POSITIVE, R.string.confirm);
					dlg.setBtnName(DialogInterface.BUTTON_NEGATIVE, R.string.cancel);
					dlg.setTitle("系统消息");
					dlg.setMsg("成为顾问才可以给用户发送我要回答消息，是否要成为顾问？");
					// Only onOK is overridden here, so confirming opens the profile screen.
					dlg.setOnClickListener(new BaseDialog.DialogClickListener() {

						@Override
						public void onOK() {
							Intent it = new Intent(activity, AddProfileActivity.class);
							startActivity(it);
						}
					});
					dlg.show();
				}
			}
			break;
		}
	}

	void doGetOtherInfoByQuestion() {
		String url = Config.WEB_API_SERVER + "/user/wantanswer";
		FormEncodingBuilder builder = new FormEncodingBuilder();
		// The current user's id and the question id are sent as form strings through the
		// token-bearing post.
		builder.add("userid", String.valueOf(UserModule.Instance.getUserInfo().getUserId()));
		builder.add("question_id", String.valueOf(questionId));
		OkHttpClientManager.getInstance(activity).postWithToken(url, new OkHttpClientManager.ResultCallback<String>() {
			@Override
			public void onResponse(String result) {
				try {
					JSONObject json = new JSONObject(result);
					// Each field is read with a strict getter, so a reply missing any key throws,
					// is caught below, and no chat opens.
					int chatId = json.getInt("chatid");
					int id = json.getInt("obj_id");
					String head = json.getString("obj_imgurl");
					String username = json.getString("obj_username");
					String name = json.getString("obj_name");
					int identity = json.getInt("obj_identity");
					// The question text is taken from the view, so it is the loaded quesdesc, or
					// whatever the layout holds if the detail never arrived.
					String question = mQuestionTv.getText().toString();
					OtherInfo otherInfo = new OtherInfo(chatId, id, username, name, head, identity);
					UIHelper.gotoChat(activity, otherInfo, question);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, builder);
	}
}
