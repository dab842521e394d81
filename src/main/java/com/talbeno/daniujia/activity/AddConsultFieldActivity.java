/*
 * Lists the consulting fields the current user has registered and lets them add, edit or delete
 * fields before moving on to choosing service types. The list is fetched from the server in
 * onResume, so it is rebuilt each time the screen comes back into view, for example after
 * returning from AddExperenceActivity or ChooseFieldActivity. The fetched count, kept in
 * mFieldNum, decides whether "next" is allowed (at least one field) and whether "add" is allowed
 * (not at the limit of 3). A listener registered with BeConsultantSuccessListener in onCreate and
 * removed in onDestroy closes this screen when told the flow has succeeded.
 */
package com.talbeno.daniujia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.lidroid.xutils.view.annotation.event.OnItemLongClick;
import com.squareup.okhttp.FormEncodingBuilder;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.domain.resp.BeConsultantFieldVo;
import com.talbeno.daniujia.listeners.BeConsultantSuccessListener;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.mqtt.MqttUtils;
import com.talbeno.daniujia.ui.adapters.BeConsultantFieldListAdapter;
import com.talbeno.daniujia.ui.views.DeletePopView;

@ContentView(R.layout.activity_add_consult_field)
public class AddConsultFieldActivity extends AbsBaseActivity {

	@ViewInject(R.id.num)
	private TextView mNumTv;
	@ViewInject(R.id.list)
	private ListView mListView;

	private BeConsultantFieldListAdapter mAdapter;
	/**
	 * Count of fields from the last fetch; it stays 0 until the first response arrives, so "next"
	 * is refused before then.
	 */
	private int mFieldNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);

		initTitle();
		BeConsultantSuccessListener.get().addOnBeConsultantSuccessListener(mOnBeConsultantSuccessListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here rather than in onCreate picks up fields added, edited or deleted on other
		// screens.
		initData();
	}

	private void initTitle() {
		((TextView) findViewById(R.id.title)).setText(R.string.consult_field);

		boolean isExpert = getIntent().getBooleanExtra("com.talbeno.daniujia.extra.IS_EXPERT", false);
		// Without the expert flag the title's right text becomes "next", which the click handler
		// uses to move to AddConsultTypeActivity.
		if (!isExpert) {
			((TextView) findViewById(R.id.title_right_tv)).setText(R.string.next);
		} else {
			ImageView ivSet = (ImageView) findViewById(R.id.iv_title_set);
			ivSet.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});
		}
	}

	private void initData() {
		// Builds a GET path ending in the user id, for example ".../user/consultinfos/42" for user
		// 42.
		String url = new StringBuilder(Config.WEB_API_SERVER).append("/user/consultinfos/")
				.append(UserModule.Instance.getUserInfo().getUserId()).toString();
		OkHttpClientManager.getInstance(activity).getWithToken(url, new OkHttpClientManager.ResultCallback<BeConsultantFieldVo>() {

			@Override
			public void onResponse(BeConsultantFieldVo result) {
				// A new adapter replaces the old one on each response, so mAdapter always matches
				// the list currently shown.
				mAdapter = new BeConsultantFieldListAdapter(AddConsultFieldActivity.this, result.consultinfos);
				mFieldNum = result.consultinfos.size();
				mNumTv.setText(new StringBuilder().append(mFieldNum).toString());
				mListView.setAdapter(mAdapter);
			}
		});
	}

	@OnItemClick(R.id.list)
	private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Sends the row's fields, including its consult id, so AddExperenceActivity opens in edit
		// mode and prefills the description.
		Intent intent = new Intent(this, AddExperenceActivity.class);
		BeConsultantFieldVo.ConsultantFieldItem item = (BeConsultantFieldVo.ConsultantFieldItem) mAdapter.getItem(position);
		intent.putExtra("com.talbeno.daniujia.extra.CATE_NAME", item.catname);
		intent.putExtra("com.talbeno.daniujia.extra.SUB_CATNAME", item.subcatname);
		intent.putExtra("com.talbeno.daniujia.extra.SUB_CATCODE", item.subcatcode);
		intent.putExtra("com.talbeno.daniujia.extra.CONSULT_ID", item.id);
		intent.putExtra("com.talbeno.daniujia.extra.CONSULT_FIELD_DESC", item.servicedesc);
		startActivity(intent);
	}

	@OnItemLongClick(R.id.list)
	private boolean onItemLongClick(AdapterView<?> parent, View view, final int pos, final long id) {
		DeletePopView popView = new DeletePopView(this, view);
		popView.setClickListener(new DeletePopView.ClickListener() {

			@Override
			public void onClick() {
				// Deletion happens only after the user confirms in the popup; the request carries
				// the user id and the row id the list passed in.
				String url = new StringBuilder(Config.WEB_API_SERVER).append("/user/delconsultinfo").toString();
				FormEncodingBuilder builder = new FormEncodingBuilder();
				builder.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());
				builder.add("consult_id", String.valueOf(id));

				OkHttpClientManager.getInstance(activity).postWithToken(url, new OkHttpClientManager.ResultCallback<String>() {

					@Override
					public void onResponse(String result) {
						// The row is read before initData replaces the adapter, so the subcategory
						// code still belongs to the deleted row; its MQTT topic is then
						// unsubscribed.
						BeConsultantFieldVo.ConsultantFieldItem item = (BeConsultantFieldVo.ConsultantFieldItem) mAdapter.getItem(pos);
						MqttUtils.unsubscribe(new StringBuilder(Config.PREFIX_SUBSCRIBE_CONSULT).append(item.subcatcode)
								.toString());
						initData();
					}
				}, builder);
			}
		});
		popView.show();
		// Returning true marks the long press as handled.
		return true;
	}

	@OnClick({ R.id.back, R.id.add, R.id.title_right_tv })
	private void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.title_right_tv:
			// Moving on needs at least one registered field.
			if (mFieldNum == 0) {
				Toast.makeText(activity, R.string.add_consult_field_first, Toast.LENGTH_SHORT).show();
				break;
			}
			startActivity(new Intent(this, AddConsultTypeActivity.class));
			break;
		case R.id.add:
			// Adding stops once the fetched count equals 3.
			if (mFieldNum == 3) {
				Toast.makeText(activity, R.string.already_reach_most_fields, Toast.LENGTH_SHORT).show();
				break;
			}

			startActivity(new Intent(this, ChooseFieldActivity.class));
			break;

		default:
			break;
		}
	}

	/**
	 * Finishes this screen when a success is reported, so it does not stay on the back stack once
	 * the flow completes.
	 */
	private BeConsultantSuccessListener.OnBeConsultantSuccessListener mOnBeConsultantSuccessListener = new BeConsultantSuccessListener.OnBeConsultantSuccessListener() {

		@Override
		public void onSuccess() {
			finish();
		}
	};

	@Override
	protected void onDestroy() {
		// Unregistering stops the shared listener registry from keeping a reference to this
		// destroyed activity.
		BeConsultantSuccessListener.get().removeOnBeConsultantSuccessListener(mOnBeConsultantSuccessListener);
		super.onDestroy();
	}
}
