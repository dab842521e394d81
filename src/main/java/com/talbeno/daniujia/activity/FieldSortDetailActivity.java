/*
 * Second step of choosing fields of interest: lists the subcategories of one category and lets the
 * user follow or unfollow each one. initData first fetches the subcategories, then fetches the
 * user's current concerns, matches them by subcategory name, and only then attaches the adapter,
 * so rows appear with their checked state already set. mConcernMap holds, per row position, the
 * data needed to add or delete that row's concern. A click posts an add or delete request
 * depending on the row's checkbox, updates the adapter on success, and notifies
 * ConcernFieldChangedListener.
 */
package com.talbeno.daniujia.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.dlgs.LoadingDlg;
import com.talbeno.daniujia.domain.resp.ConcernFieldVo;
import com.talbeno.daniujia.domain.resp.KBVo;
import com.talbeno.daniujia.listeners.ConcernFieldChangedListener;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.ui.adapters.FieldSortDetailListAdapter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 关注的领域二级分类页
 *
 */
@ContentView(R.layout.activity_field_sort_detail)
public class FieldSortDetailActivity extends AbsBaseActivity {
	
	@ViewInject(R.id.list)
	private ListView mListView;
	private FieldSortDetailListAdapter mAdapter;

	/**
	 * Keyed by list position; filled in the concerns callback before the adapter is attached, so
	 * each row a user can tap already has an entry.
	 */
	private Map<Integer, ConcernFieldVo.ConcernFieldItem> mConcernMap = new ConcurrentHashMap<>();

	private String mCatname;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ViewUtils.inject(this);
		
		mCatname = getIntent().getStringExtra("com.talbeno.daniujia.extra.CATE_NAME");
		
		initTitle();
		
		initData();
	}

	private void initTitle() {
		TextView titleTv = (TextView) findViewById(R.id.title);
		titleTv.setText(mCatname);
	}

	private void initData() {
		// Falls back to -1 when the extra is absent, and that value still goes into the URL.
		int catcode = getIntent().getIntExtra("com.talbeno.daniujia.extra.CATE_CODE", -1);
		String url = Config.WEB_API_SERVER 
				+ "/knowledgesubcategorys/bycategory/" + catcode;

		OkHttpClientManager.getInstance(activity).get(url, new OkHttpClientManager.ResultCallback<KBVo>() {

			@Override
			public void onResponse(final KBVo result) {
				final List<KBVo.SecondLvlItem> subCategorys = result.subcategorys;
				mAdapter = new FieldSortDetailListAdapter(subCategorys);
				
				String innerurl = Config.WEB_API_SERVER
						+ "/user/concernfields/" + UserModule.Instance.getUserInfo().getUserId();
				// This request is nested in the first callback so that subCategorys and mAdapter
				// exist when the concerns arrive.
				OkHttpClientManager.getInstance(activity).getWithToken(innerurl, new OkHttpClientManager.ResultCallback<ConcernFieldVo>() {

					@Override
					public void onResponse(final ConcernFieldVo result) {
						for (int i = 0; i < subCategorys.size(); i++) {
							KBVo.SecondLvlItem secondLvlItem = subCategorys.get(i);
							// ConcernFieldItem is an inner class, so it is created through a new
							// ConcernFieldVo instance.
							ConcernFieldVo.ConcernFieldItem concernField = new ConcernFieldVo().new ConcernFieldItem();
							concernField.catname = mCatname;
							concernField.subcatcode = secondLvlItem.subcatcode;
							concernField.subcatname = secondLvlItem.name;
							for (ConcernFieldVo.ConcernFieldItem field : result.concernfields) {
								// A concern counts as this row's when the subcategory names are
								// equal; TextUtils.equals treats two nulls as equal and returns
								// false if only one is null.
								if (TextUtils.equals(field.subcatname, secondLvlItem.name)) {
									mAdapter.setChecked(true, i);
									// The concern's server id is kept so that unfollowing this row
									// can send it to delconcern.
									concernField.id = field.id;
									break;
								}
							}
							mConcernMap.put(Integer.valueOf(i), concernField);
						}
						
						// Attaching the adapter only now means rows are never shown without their
						// checked state.
						mListView.setAdapter(mAdapter);
					}
				});
			}
		});
	}

	@OnItemClick(R.id.list)
	private void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		FieldSortDetailListAdapter.Holder h = (FieldSortDetailListAdapter.Holder) view.getTag();
		
		final LoadingDlg loading = new LoadingDlg(this);
		loading.show();
		
		final ConcernFieldVo.ConcernFieldItem field = mConcernMap.get(Integer.valueOf(position));
		// The checkbox's current state chooses the action: checked rows are unfollowed and
		// unchecked rows are followed.
		if (h.cb.isChecked()) {
			// 取消关注
			String url = Config.WEB_API_SERVER
					+ "/user/delconcern";
			
			FormEncodingBuilder builder = new FormEncodingBuilder();
			builder.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());
			// For a row that was checked when loaded, this id came from the concerns response; for
			// a row followed on this screen, it came from the addconcern response.
			builder.add("id", String.valueOf(field.id));
			
			OkHttpClientManager.getInstance(activity).postWithToken(url, new ConcernCallback<String>(loading) {

				@Override
				public void onResponse(String result) {
					mAdapter.setChecked(false, position);
					ConcernFieldChangedListener.get().triggerOnConcernFieldChangedListener();
					
					if (loading.isShowing()) {
						loading.dismiss();
					}
				}
			}, builder);
		}
		else {
			// 添加关注
			String url = Config.WEB_API_SERVER
					+ "/user/addconcern";
			FormEncodingBuilder builder = new FormEncodingBuilder();
			builder.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());
			builder.add("subcatcode", field.subcatcode);
			builder.add("catname", field.catname);
			builder.add("subcatname", field.subcatname);
			OkHttpClientManager.getInstance(activity).postWithToken(url, new ConcernCallback<String>(loading) {

				@Override
				public void onResponse(String result) {
					try {
						// The add response is parsed as a JSON object whose id field becomes the
						// row's concern id, so a later click on the same row can delete it.
						int concernId = new JSONObject(result).getInt("id");
						field.id = concernId;
						mAdapter.setChecked(true, position);
						ConcernFieldChangedListener.get().triggerOnConcernFieldChangedListener();
						
						if (loading.isShowing()) {
							loading.dismiss();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, builder);
		}
	}
	
	/**
	 * A concern request's callback: a failed request ends the row's loading dialog, as onResponse
	 * does when it succeeds.
	 */
	private abstract static class ConcernCallback<T> extends OkHttpClientManager.ResultCallback<T> {
		/**
		 * The same dialog the click showed, so each request closes its own dialog whether it
		 * succeeds or fails.
		 */
		private final LoadingDlg loading;

		ConcernCallback(LoadingDlg loading) {
			this.loading = loading;
		}

		@Override
		public void onError(Request request, Exception e) {
			// The base class's handling runs before the dialog is dismissed.
			super.onError(request, e);
			loading.dismiss();
		}

		@Override
		public void onFail(String errorMsg) {
			super.onFail(errorMsg);
			loading.dismiss();
		}
	}

	@OnClick({R.id.back})
	private void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		default:
			break;
		}
	}
}
