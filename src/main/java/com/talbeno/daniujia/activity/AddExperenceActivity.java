/*
 * Edits the experience text for one consulting field, either adding a new field or updating an
 * existing one. All input comes from intent extras: the category and subcategory names, the
 * subcategory code, the consult id and the current description. A consult id of -1, the default
 * when the extra is missing, means a new entry; any other id means an edit and prefills the text
 * box. Saving posts to the add or update endpoint, subscribes to the subcategory's MQTT topic for
 * new entries, and then opens AddConsultFieldActivity.
 */
package com.talbeno.daniujia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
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
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.mqtt.MqttUtils;
import com.talbeno.daniujia.utils.WUtil;

@ContentView(R.layout.activity_add_experence)
public class AddExperenceActivity extends AbsBaseActivity {

	@ViewInject(R.id.catname)
	private TextView mCatnameTv;
	@ViewInject(R.id.subcatname)
	private TextView mSubcatnameTv;
	@ViewInject(R.id.experences)
	private EditText mExpEt;

	private String mCatname;
	private String mSubcatname;
	private String mSubcatcode;
	/**
	 * -1 marks a new entry; any other value is the server id of an existing field to update.
	 */
	private int mConsultId;
	private String mConsultDesc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);

		initTitle();
		initData();
	}

	private void initTitle() {
		((TextView) findViewById(R.id.title)).setText(R.string.input_experences);
		((TextView) findViewById(R.id.title_right_tv)).setText(R.string.save);
	}

	private void initData() {
		mCatname = getIntent().getStringExtra("com.talbeno.daniujia.extra.CATE_NAME");
		mSubcatname = getIntent().getStringExtra("com.talbeno.daniujia.extra.SUB_CATNAME");
		mSubcatcode = getIntent().getStringExtra("com.talbeno.daniujia.extra.SUB_CATCODE");
		mConsultId = getIntent().getIntExtra("com.talbeno.daniujia.extra.CONSULT_ID", -1);
		mConsultDesc = getIntent().getStringExtra("com.talbeno.daniujia.extra.CONSULT_FIELD_DESC");

		mCatnameTv.setText(mCatname);
		mSubcatnameTv.setText(mSubcatname);

		// Only an existing entry has a saved description to show, with the cursor placed after it.
		if (mConsultId != -1) {
			WUtil.setTextEndCursor(mExpEt, mConsultDesc);
		}
	}

	@OnClick({ R.id.back, R.id.title_right_tv })
	private void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.title_right_tv:
			final String experience = mExpEt.getText().toString();
			// Empty text is refused with a prompt, and no request is sent.
			if (TextUtils.isEmpty(experience)) {
				Toast.makeText(activity, R.string.input_experence_detail, Toast.LENGTH_SHORT).show();
				break;
			}
			String url = Config.WEB_API_SERVER;
			FormEncodingBuilder builder = new FormEncodingBuilder();
			// An update names the record by consult_id only; a new entry must send the subcategory
			// code and both names instead.
			if (mConsultId != -1) {
				url = new StringBuilder(url).append("/user/updateconsultinfo").toString();
				builder.add("consult_id", String.valueOf(mConsultId));
			} else {
				url = new StringBuilder(url).append("/user/addconsultinfo").toString();
				builder.add("subcatcode", mSubcatcode);
				builder.add("subcatname", mSubcatname);
				builder.add("catname", mCatname);
			}
			// Both paths send the user id and the description text.
			builder.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());
			builder.add("servicedesc", experience);

			OkHttpClientManager.getInstance(activity).postWithToken(url, new OkHttpClientManager.ResultCallback<String>() {

				@Override
				public void onResponse(String result) {
					// The confirmation toast is shown only for updates.
					if (mConsultId != -1) {
						Toast.makeText(activity, R.string.profile_update_success, Toast.LENGTH_SHORT).show();
					}

					// New entries subscribe to a topic made of the consult prefix plus the
					// subcategory code, the same topic AddConsultFieldActivity unsubscribes when
					// the field is deleted.
					if (mConsultId == -1) {
						String[] topics = { new StringBuilder(Config.PREFIX_SUBSCRIBE_CONSULT).append(mSubcatcode)
								.toString() };
						MqttUtils.subscribe(topics);
					}

					// Returning to the field list, whose onResume fetches the list again so the
					// saved change appears.
					startActivity(new Intent(AddExperenceActivity.this, AddConsultFieldActivity.class));
				}
			}, builder);
			break;

		default:
			break;
		}
	}
}
