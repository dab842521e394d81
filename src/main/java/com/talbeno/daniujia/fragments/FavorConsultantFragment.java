/*
 * Shows the current user's favourite consultants as a paged list and opens a consultant's detail
 * screen on tap. Pull-to-refresh and onResume reset mCurPageNum to 1, while load-more increments
 * it, and all three call initData. The response branch reads mCurPageNum: page 1 builds a new
 * adapter and ends the refresh, while later pages append rows or tell the list there is no more.
 */
package com.talbeno.daniujia.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.activity.ConsultantDetailActivity;
import com.talbeno.daniujia.domain.resp.FavorConsultantVo;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.ui.adapters.FavorConsultantListAdapter;
import com.talbeno.daniujia.ui.views.CustomListView;

public class FavorConsultantFragment extends Fragment {
	private FavorConsultantVo consultantVo;
	private FavorConsultantListAdapter mAdapter;
	@ViewInject(R.id.list)
	private CustomListView mListView;
	@ViewInject(R.id.loading)
	private View mLoadingView;
	/**
	 * A 1-based page number appended to the request URL and read again in the response to choose
	 * between rebuild and append.
	 */
	private int mCurPageNum = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_favor_consultant, container,
				false);
		ViewUtils.inject(this, view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mListView
				.setOnRefreshListener(new CustomListView.OnRefreshListener() {
					@Override
					public void onRefresh() {
						mCurPageNum = 1;
						initData();
					}
				});

		mListView.setOnLoadListener(new CustomListView.OnLoadListener() {
			@Override
			public void onLoad() {
				// The page is advanced before the request; the response handler then treats it as
				// a later page.
				mCurPageNum++;
				initData();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume reloads from page 1, which replaces the list however far it was paged.
		mCurPageNum = 1;
		initData();
	}

	private void initData() {
		// For user 34 and page 2 the path is "/user/consultusers/favorite/34/2".
		String url = Config.WEB_API_SERVER + "/user/consultusers/favorite/"
				+ UserModule.Instance.getUserInfo().getUserId() + "/"
				+ mCurPageNum;
		OkHttpClientManager.getInstance(getActivity()).getWithToken(url,
				new OkHttpClientManager.ResultCallback<FavorConsultantVo>() {

					@Override
					public void onResponse(FavorConsultantVo result) {
						consultantVo = result;
						// Checks mCurPageNum when the response arrives, not when the request was
						// sent.
						if (mCurPageNum == 1) {
							mAdapter = new FavorConsultantListAdapter(
									getActivity(), consultantVo.consultusers);
							mListView.setAdapter(mAdapter);
							mLoadingView.setVisibility(View.GONE);
							mListView.onRefreshComplete();
						} else {
							// A later page with no rows ends paging through onLoadCompleteNoMore
							// instead of appending.
							if (consultantVo.consultusers.size() > 0) {
								mAdapter.addItems(consultantVo.consultusers);
								mListView.onLoadComplete();
							} else {
								mListView.onLoadCompleteNoMore();
							}
						}

					}

				});
	}

	/**
	 * Uses the clicked row's id, narrowed to int, as the consultant id for the detail screen.
	 */
	@OnItemClick(R.id.list)
	private void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
        Intent i = new Intent(getActivity(), ConsultantDetailActivity.class);
        i.putExtra("com.talbeno.daniujia.extra.CONSULT_ID", (int) id);
        startActivity(i);
	}
}
