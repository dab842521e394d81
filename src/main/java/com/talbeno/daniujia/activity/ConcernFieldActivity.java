/*
 * Shows the current user's concern fields as deletable tags and keeps them matched to the server.
 * onCreate injects the views, hooks the tag-delete callback, loads the list and registers with the
 * shared ConcernFieldChangedListener. initData is the single path that fills the view, and each
 * call rebuilds the whole tag set. A tag delete posts a removal and then calls initData again, and
 * onDestroy unregisters from the shared listener.
 */
package com.talbeno.daniujia.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.squareup.okhttp.FormEncodingBuilder;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.domain.resp.ConcernFieldVo;
import com.talbeno.daniujia.listeners.ConcernFieldChangedListener;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.ui.views.tagview.OnTagDeleteListener;
import com.talbeno.daniujia.ui.views.tagview.Tag;
import com.talbeno.daniujia.ui.views.tagview.TagView;

import java.util.ArrayList;
import java.util.List;

/**
 * 关注领域
 */
@ContentView(R.layout.activity_concern_field)
public class ConcernFieldActivity extends AbsBaseActivity implements OnTagDeleteListener {
	@ViewInject(R.id.tagview) private TagView mTagView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		initTitle();
		mTagView.setOnTagDeleteListener(this);
		initData();
		// Re-fetches the list whenever another screen reports a concern-field change, so fields
		// added from FieldSortActivity appear on return. This replaces any listener set earlier on
		// the shared instance, and onDestroy clears it.
		ConcernFieldChangedListener.get().setOnConcernFieldChangedListener(new ConcernFieldChangedListener.OnConcernFieldChangedListener() {
			@Override
			public void onConcernFieldChange() {
				initData();
			}
		});
	}
	
	private void initTitle() {
		((TextView) findViewById(R.id.title)).setText(R.string.care_field);
	}

	private void initData() {
		// The user id is appended to the path, so a user with id 42 requests
		// ".../user/concernfields/42"; getUserInfo() must return a non-null object here.
		String url  = Config.WEB_API_SERVER + "/user/concernfields/" + UserModule.Instance.getUserInfo().getUserId();
		OkHttpClientManager.getInstance(activity).getWithToken(url, new OkHttpClientManager.ResultCallback<ConcernFieldVo>() {
			@Override
			public void onResponse(ConcernFieldVo result) {
				List<ConcernFieldVo.ConcernFieldItem> concernfields = result.concernfields;
				List<Tag> tags = new ArrayList<Tag>();
				// A null concernfields in the response would throw here; an empty list just clears
				// the view.
				for(ConcernFieldVo.ConcernFieldItem cf : concernfields){
					Tag tag = new Tag(cf.subcatname);
					// The server id is kept on the tag so onTagDeleted can send it back as the
					// "id" form field.
					tag.id = cf.id;
					tag.radius = 10.0f;
					tag.tagTextColor = Color.parseColor("#FFFFFF");
					tag.layoutColor =  Color.parseColor("#92A9B2");
					tag.isDeletable = true;
					tags.add(tag);
				}
				// Clearing before adding is what lets repeated reloads (from deletes or change
				// notifications) replace the list instead of appending duplicates.
				mTagView.removeAllTags();
				mTagView.addTags(tags);
			}
		});
	}

	@OnClick({R.id.back, R.id.add_field})
	private void onClick(View v){
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		case R.id.add_field:
			startActivity(new Intent(this, FieldSortActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	public void onTagDeleted(Tag tag, int position) {
		String url = Config.WEB_API_SERVER + "/user/delconcern";
		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());
		builder.add("id", String.valueOf(tag.id));
		OkHttpClientManager.getInstance(activity).postWithToken(url , new OkHttpClientManager.ResultCallback<String>() {
			@Override
			public void onResponse(String result) {
				initData();
			}
		}, builder);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the shared listener so a later change notification does not call initData on this
		// destroyed activity.
		ConcernFieldChangedListener.get().setOnConcernFieldChangedListener(null);
	}
}
