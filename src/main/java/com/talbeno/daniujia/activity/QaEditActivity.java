/*
 * Edits a paid question-and-answer entry: creating or updating it, and publishing or withdrawing
 * it. onCreate reads the question and service ids from the intent, then requestChargeInfo loads
 * the price list. fillSpinner builds the spinner from that list and only then calls requestQaInfo,
 * whose reply goes to fillQuestions, so the adapter already exists when fillQuestions searches it.
 * The title-bar save action runs doSaveQa, which validates through checkContent and posts add or
 * update. The bottom button runs doHandleQa, which posts publish or unpublish depending on the
 * state held in qdv, and each successful path ends by opening QAArrangedActivity or by close,
 * which hands a published flag back to the caller.
 */
package com.talbeno.daniujia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.domain.resp.QaDetailVos;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.TitleModule;
import com.talbeno.daniujia.module.UserModule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付问答编辑
 * 
 */
public class QaEditActivity extends AbsBaseActivity {

	private View titleView;
	private TitleModule titleModule;

	private Button btnIssue;
	private EditText etQuesTitle, etQuesAnswer, etAnswerSummary;
	private Spinner spCharge;

	/**
	 * questionId 0 means a new entry: no details are fetched, and saving posts to add instead of
	 * update.
	 */
	private int questionId;
	private int serviceId;
	/**
	 * Gets a value only when a service id is present; initView then prefills the title with it.
	 */
	private String question;
	/**
	 * Starts as an empty QaDetailVos and is replaced by the server copy in fillQuestions; its
	 * issued() state chooses between publish and unpublish and sets the button label.
	 */
	private QaDetailVos qdv;

	private ArrayAdapter<Float> spinnerAdapter;
	/**
	 * Set only by the spinner listener; until a selection fires it stays 0.0f, which
	 * String.valueOf sends as 0.0.
	 */
	private float price;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_qa_add);

		if (getIntent() != null) {
			questionId = getIntent().getIntExtra("com.talbeno.daniujia.extra.QUESTION_ID", 0);
			serviceId = getIntent().getIntExtra("com.talbeno.daniujia.extra.SERVICE_ID", 0);
			if (serviceId != 0) {
				question = getIntent().getStringExtra("com.talbeno.daniujia.extra.QUESTION");
			}
		}

		qdv = new QaDetailVos();

		// initView has to run before TitleModule is built, because initView is what looks up
		// titleView.
		initView();
		titleModule = new TitleModule(activity, titleView);
		titleModule.setTitle("问答编辑");
		titleModule.showRightText("保存");
		titleModule.setTitleCallback(new TitleModule.TitleCallback() {

			@Override
			public void onRight() {
				doSaveQa();
			}

			@Override
			public void onMore() {

			}
		});

		// Starts the chain price list, then spinner, then question details; see fillSpinner.
		requestChargeInfo();
	}

	private void initView() {
		titleView = findViewById(R.id.layout_title);

		etQuesTitle = (EditText) findViewById(R.id.et_input_title);
		etAnswerSummary = (EditText) findViewById(R.id.et_answer_summary);
		etQuesAnswer = (EditText) findViewById(R.id.et_qa_answer);
		spCharge = (Spinner) findViewById(R.id.sp_qa_charge);
		btnIssue = (Button) findViewById(R.id.btn_qa_issue);

		btnIssue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doHandleQa();
			}
		});

		// One watcher serves all three fields; afterTextChanged tells them apart only by whether
		// the summary field has focus.
		etQuesTitle.addTextChangedListener(contentWatcher);
		etQuesAnswer.addTextChangedListener(contentWatcher);
		etAnswerSummary.addTextChangedListener(contentWatcher);

		// The watcher is attached before this prefill, so the prefilled title passes through it
		// too.
		if (!TextUtils.isEmpty(question)) {
			etQuesTitle.setText(question);
		}
	}

	private void requestQaInfo() {
		// A new entry has nothing to fetch.
		if (questionId == 0) return;
		String url = Config.WEB_API_SERVER + "/user/mypayquestion/detail/" + UserModule.Instance.getUserInfo().getUserId() + "/"
				+ questionId;
		OkHttpClientManager.getInstance(activity).getWithToken(url, new OkHttpClientManager.ResultCallback<QaDetailVos>() {

			@Override
			public void onResponse(QaDetailVos result) {
				fillQuestions(result);
			}
		});
	}

	private void fillQuestions(QaDetailVos result) {
		qdv = result; // 把服务器获取的详细信息记住
		etQuesTitle.setText(result.quesdesc);
		etAnswerSummary.setText(result.answeroverview);
		etQuesAnswer.setText(result.answerdesc);

		if (result.issued()) {
			btnIssue.setText("取 消 发 布");
		} else {
			btnIssue.setText("发 布");
		}

		// Selects the entry equal to the saved price; if none matches, the default chosen in
		// fillSpinner stays, and so does price.
		for (int i = 0; i < spinnerAdapter.getCount(); i++) {
			if (result.price == spinnerAdapter.getItem(i)) {
				spCharge.setSelection(i, true);
				break;
			}
		}
	}

	private void requestChargeInfo() {
		String url = Config.WEB_API_SERVER + "/user/pricelist/payquestion/" + UserModule.Instance.getUserInfo().getUserId();
		OkHttpClientManager.getInstance(activity).getWithToken(url, new OkHttpClientManager.ResultCallback<String>() {

			@Override
			public void onResponse(String result) {
				try {
					// Expects an object whose pricelist array holds objects with a numeric price.
					// On a JSONException the trace is printed and fillSpinner is not reached, so
					// the question details are not requested either.
					JSONArray jsonArray = new JSONObject(result).getJSONArray("pricelist");

					final List<Float> priceList = new ArrayList<Float>();
					for (int i = 0; i < jsonArray.length(); i++) {
						priceList.add((float) jsonArray.getJSONObject(i).getDouble("price"));
					}

					fillSpinner(priceList);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});
	}

	private void fillSpinner(final List<Float> priceList) {
		spinnerAdapter = new ArrayAdapter<Float>(this, android.R.layout.simple_spinner_item, priceList);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spCharge.setAdapter(spinnerAdapter);

		spCharge.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Keeps price in step with the spinner; doSaveQa and doHandleQa read it from here.
				price = priceList.get(pos);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// Preselects the first nonzero price: for the list 0.0, 5.0, 10.0, index 1 is chosen. If
		// every price is 0, no selection is forced here.
		for (int i = 0; i < spinnerAdapter.getCount(); i++) {
			if (spinnerAdapter.getItem(i) != 0) {
				spCharge.setSelection(i, true);
				break;
			}
		}

		// Called only now, after the adapter is set, so fillQuestions can match the saved price
		// against it.
		requestQaInfo(); // 发布状态请求
	}

	/**
	 * Returns null and enables the issue button when the title has at least 5 characters and the
	 * answer at least 10. Otherwise it disables the button and returns the message for the first
	 * rule that fails. A 4-character title returns the title message even if the answer is long; a
	 * 5-character title with a 9-character answer returns the answer message.
	 */
	private String checkContent() {
		etAnswerSummary.setMinLines(1);
		String question = etQuesTitle.getText().toString();
		String quesAnswer = etQuesAnswer.getText().toString();
		String result = null;

		if (TextUtils.isEmpty(question)) {
			btnIssue.setEnabled(false);
			result = "问题描述不能少于5个字";
		} else if (question.length() < 5) {
			btnIssue.setEnabled(false);
			result = "问题描述不能少于5个字";
		} else if (TextUtils.isEmpty(quesAnswer)) {
			btnIssue.setEnabled(false);
			result = "回答不能少于10个字";
		} else if (quesAnswer.length() < 10) {
			btnIssue.setEnabled(false);
			result = "回答不能少于10个字";
		} else {
			// The label follows the publish state, as in fillQuestions.
			btnIssue.setText(qdv.issued() ? "取 消 发 布" : getString(R.string.qa_issue));
			btnIssue.setEnabled(true);
		}

		return result;
	}

	private TextWatcher contentWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (etAnswerSummary.hasFocus()) {
				// Caps the summary at 30 characters. Typing the 31st gives left = -1 and removes
				// the character before the cursor; that edit re-enters this method with 30
				// characters and left = 0, so it stops there. While the summary has focus,
				// checkContent is skipped.
				int left = 30 - s.length();
				if (left < 0) {
					int index = etAnswerSummary.getSelectionStart();
					s.delete(index - 1, index);
				}
			} else {
				checkContent();
			}
		}
	};

	private void doHandleQa() {
		String url = Config.WEB_API_SERVER;
		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());

		// A qdv that is not issued leads to publish with every field; otherwise only ques_id is
		// sent, to unpublish.
		if (qdv != null && qdv.issued() == false) { // 发布问答
			url += "/user/payquestion/publish";

			builder.add("ques_id", String.valueOf(questionId));
			builder.add("service_id", String.valueOf(serviceId));

			builder.add("quesdesc", etQuesTitle.getText().toString());
			builder.add("price", String.valueOf(price));
			builder.add("answeroverview", etAnswerSummary.getText().toString());
			builder.add("answerdesc", etQuesAnswer.getText().toString());

			OkHttpClientManager.getInstance(activity).postWithToken(url, new OkHttpClientManager.ResultCallback<String>() {

				@Override
				public void onResponse(String result) {
					Toast.makeText(activity, "发布成功", Toast.LENGTH_SHORT).show();

					// With a service id the user goes to QAArrangedActivity with source 1;
					// otherwise the caller gets flag 1.
					if (serviceId != 0) {
						Intent it = new Intent(activity, QAArrangedActivity.class);
						it.putExtra("QA_ARRANGE_SOURCE", 1);
						startActivity(it);
						finish();
					} else {
						close(1);
					}
				}

				@Override
				public void onError(Request request, Exception e) {
					Toast.makeText(activity, "发布失败", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onFail(String errorMsg) {
					Toast.makeText(activity, "发布失败", Toast.LENGTH_SHORT).show();
				}

			}, builder);

		} else { // 取消发布
			url += "/user/payquestion/unpublish";

			builder.add("ques_id", String.valueOf(questionId));

			OkHttpClientManager.getInstance(activity).postWithToken(url, new OkHttpClientManager.ResultCallback<String>() {

				@Override
				public void onResponse(String result) {
					Toast.makeText(activity, "取消发布成功", Toast.LENGTH_SHORT).show();
					// Flag 0 tells the caller that the entry is no longer published.
					close(0);
				}

				@Override
				public void onError(Request request, Exception e) {
					Toast.makeText(activity, "取消发布失败", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onFail(String errorMsg) {
					Toast.makeText(activity, "取消发布失败", Toast.LENGTH_SHORT).show();
				}

			}, builder);
		}
	}

	private void doSaveQa() {
		// Validation runs first; when it returns a message, that message is shown and nothing is
		// sent.
		String content = checkContent();

		if (content != null) {
			Toast.makeText(activity, content, Toast.LENGTH_SHORT).show();
			return;
		}

		String url = Config.WEB_API_SERVER;
		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());

		builder.add("quesdesc", etQuesTitle.getText().toString());
		builder.add("price", String.valueOf(price));
		builder.add("answerdesc", etQuesAnswer.getText().toString());

		builder.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());
		builder.add("answeroverview", etAnswerSummary.getText().toString());

		// questionId 0 adds a new entry carrying the service id; any other value updates that
		// entry by ques_id.
		if (questionId == 0) { // 添加问答
			url += "/user/payquestion/add";
			builder.add("service_id", String.valueOf(serviceId));
			OkHttpClientManager.getInstance(activity).postWithToken(url, new OkHttpClientManager.ResultCallback<String>() {

				@Override
				public void onResponse(String result) {
					Toast.makeText(activity, "添加成功", Toast.LENGTH_SHORT).show();

					// Source 0 here, against source 1 after publishing.
					if (serviceId != 0) {
						Intent it = new Intent(activity, QAArrangedActivity.class);
						it.putExtra("QA_ARRANGE_SOURCE", 0);
						startActivity(it);
						finish();
					} else {
						close(0);
					}
				}
			}, builder);
		} else { // 更新问答
			url += "/user/payquestion/update";
			builder.add("ques_id", String.valueOf(questionId));
			OkHttpClientManager.getInstance(activity).postWithToken(url, new OkHttpClientManager.ResultCallback<String>() {

				@Override
				public void onResponse(String result) {
					Toast.makeText(activity, "更新成功", Toast.LENGTH_SHORT).show();

					// The flag reports the publish state last loaded into qdv, not a change made
					// by this save.
					if (qdv != null && qdv.issued()) {
						close(1);
					} else {
						close(0);
					}
				}
			}, builder);
		}
	}

	/**
	 * Returns RESULT_OK with the QA_ISSUED extra set to flag (1 after a publish, 0 after an add or
	 * unpublish, as used above) and finishes the screen.
	 */
	private void close(int flag) {
		Intent result = new Intent();
		result.putExtra("com.talbeno.daniujia.extra.QA_ISSUED", flag);
		setResult(RESULT_OK, result);
		finish();
	}

}
