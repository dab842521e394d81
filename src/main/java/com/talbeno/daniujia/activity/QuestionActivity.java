/*
 * Lets the user type and submit a question of 10 to 300 characters. The watcher keeps the
 * remaining-count label current and trims input past the limit. The submit button checks login,
 * then doSubmitQuestion checks the minimum length and posts the question. When the reply carries a
 * chat id, the user is taken to that chat and message 301 is sent. This screen itself finishes on
 * message 304, for which it registers in onCreate and unregisters in onDestroy.
 */
package com.talbeno.daniujia.activity;

import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.FormEncodingBuilder;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.domain.OtherInfo;
import com.talbeno.daniujia.domain.resp.QuestionAskVo;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.managers.UIHelper;
import com.talbeno.daniujia.module.TitleModule;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.msg.MsgHelper;
import com.talbeno.daniujia.msg.OnMsgCallback;
import com.talbeno.daniujia.msg.annotation.OnMsg;
import com.talbeno.daniujia.utils.SysUtil;

/**
 * 提问界面
 * 
 */
public class QuestionActivity extends AbsBaseActivity {

	private View titleView;
	private TitleModule titleModule;

	private EditText etQuesContent;
	private TextView tvLeftWords;
	private Button btnSubmit;

	/** 字数上限 */
	private final static int MAX_WORDS_NUM = 300;
	/** 字数下限 */
	private final static int MIN_WORDS_NUM = 10;

	/**
	 * The annotation binds this callback to message 304 once registMsg(this) runs in onCreate; it
	 * finishes the activity and returns false.
	 */
	@OnMsg(msg = 304)
	OnMsgCallback onMsgCallback = new OnMsgCallback() {

		@Override
		public boolean handleMsg(Message msg) {
			finish();
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_question);

		initView();

		titleModule = new TitleModule(activity, titleView);
		titleModule.setTitle("提问");

		MsgHelper.getInstance().registMsg(this);
	}

	private void initView() {
		titleView = findViewById(R.id.ll_layout);
		etQuesContent = (EditText) findViewById(R.id.et_question_content);
		tvLeftWords = (TextView) findViewById(R.id.tv_left_words);
		btnSubmit = (Button) findViewById(R.id.btn_submit_question);

		// The counter starts at the full 300 allowance, and the watcher lowers it as text is
		// typed.
		tvLeftWords.setText(String.valueOf(MAX_WORDS_NUM));

		etQuesContent.addTextChangedListener(mTextWatcher);
		btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// checkLogin runs before anything is sent; doSubmitQuestion is reached only when
				// it returns true.
				if (UIHelper.checkLogin(activity, true)) {
					doSubmitQuestion();
				}
			}
		});
	}

	private void doSubmitQuestion() {
		String content = etQuesContent.getText().toString();
		// A 9-character question gets the minimum-length toast, formatted with 10, and is not
		// sent.
		if (content.length() < MIN_WORDS_NUM) {
			Toast.makeText(activity, SysUtil.getString(R.string.lower_than_words_limit, MIN_WORDS_NUM), Toast.LENGTH_SHORT).show();
			return;
		}

		String url = Config.WEB_API_SERVER + "/user/askquestion";

		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());
		builder.add("quesdesc", content);
		builder.add("source", "0");

		OkHttpClientManager.getInstance(activity).postWithToken(url, new OkHttpClientManager.ResultCallback<QuestionAskVo>() {

			@Override
			public void onResponse(QuestionAskVo result) {
				Toast.makeText(activity, R.string.ask_question_success, Toast.LENGTH_SHORT).show();
				// The field is cleared on every success, whether or not a chat follows.
				etQuesContent.setText("");
				// A chatid of 0 ends at the toast. Otherwise an OtherInfo built from the reply's
				// counterpart fields opens the chat with the question text, and message 301 is
				// broadcast.
				if (result.chatid != 0) {
					OtherInfo otherInfo = new OtherInfo(result.chatid, result.obj_id, result.obj_username, result.obj_name,
							result.obj_imgurl, result.obj_identity, result.questionid);

					UIHelper.gotoChat(activity, otherInfo, result.quesdesc);
					MsgHelper.getInstance().sendMsg(301);
				}
			}
		}, builder);
	}

	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Typing the 301st character gives left = -1: a toast is shown and the character
			// before the cursor is removed. That deletion re-enters this method with 300
			// characters, giving left = 0, so the counter shows 0.
			int left = MAX_WORDS_NUM - s.length();
			if (left < 0) {
				Toast.makeText(activity, R.string.beyond_words_limit, Toast.LENGTH_SHORT).show();
				int index = etQuesContent.getSelectionStart();
				s.delete(index - 1, index);
			} else {
				tvLeftWords.setText(String.valueOf(left));
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registMsg call in onCreate, so the message 304 callback is unregistered
		// when the screen is destroyed.
		MsgHelper.getInstance().unRegistMsg(this);
	}

}
