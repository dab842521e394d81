/*
 * Shows a paged list of consultants, topped by a banner row when the server returns banner images.
 * Every load starts with the banner request, and its success, error and fail callbacks each go on
 * to request consultant page mCurPageNum. Pull-to-refresh resets the page to 1 and repeats this
 * chain, while load-more raises the page and requests only consultants. The page number decides
 * whether a response replaces the list (page 1) or is appended to it. The adapter's banner
 * auto-play runs between onResume and onPause.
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
import com.squareup.okhttp.Request;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.activity.ConsultantDetailActivity;
import com.talbeno.daniujia.domain.BannerItem;
import com.talbeno.daniujia.domain.resp.ConsultantVo;
import com.talbeno.daniujia.domain.resp.ConsultantVo.ConsultUserItem;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.managers.OkHttpClientManager.ResultCallback;
import com.talbeno.daniujia.ui.adapters.ConsultantListAdapter;
import com.talbeno.daniujia.ui.views.CustomListView;
import com.talbeno.daniujia.ui.views.CustomListView.OnLoadListener;
import com.talbeno.daniujia.ui.views.CustomListView.OnRefreshListener;

import java.util.ArrayList;

/**
 * 专家主页界面
 * @ClassName: ConsultantFragment 
 */
public class ConsultantFragment extends Fragment {
	@ViewInject(R.id.consult_list)
	private CustomListView mListView;
	
	private ConsultantListAdapter mAdapter;
	/**
	 * 1-based page number put in the request URL; 1 means replace the list, any higher value means
	 * append.
	 */
	private int mCurPageNum = 1;
	private ConsultantVo consultantVo;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_main_consultant, container, false);
		ViewUtils.inject(this, view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs here rather than in onCreateView so the injected list view is already bound.
		initBannerData();
		mListView.setOnRefreshListener(new OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				mCurPageNum = 1;
				initBannerData();
			}
		});
		
		mListView.setOnLoadListener(new OnLoadListener() {
			
			@Override
			public void onLoad() {
				mCurPageNum++;
				initConsultData();
			}
		});
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The adapter is null until the first banner or consultant response has arrived.
		if (mAdapter != null) mAdapter.startAutoPlay();
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (mAdapter != null) mAdapter.stopAutoPlay();
	}
	
	private void initBannerData() {
		String url = Config.WEB_API_SERVER + "/operation/activities";
		OkHttpClientManager.getInstance(getActivity()).get(url, new ResultCallback<BannerItem>() {
			@Override
			public void onError(Request request, Exception e) {
				initConsultData();
				e.printStackTrace();
			}
			
			@Override
			public void onResponse(BannerItem bi) {
				// With banners, a new adapter is built whose first item is a single banner entry,
				// so the page-1 consultant response then goes through refresh on that adapter;
				// with none, any existing banner is cleared.
				if (bi.activityimages != null && bi.activityimages.size() > 0) {
					consultantVo = new ConsultantVo();
					consultantVo.consultusers = new ArrayList<>();
					// ConsultUserItem is an inner class, so it needs an enclosing ConsultantVo
					// instance to be created.
					ConsultUserItem cus = new ConsultantVo().new ConsultUserItem();
					cus.hasBanners = 1;
					cus.banners = bi.activityimages;
					consultantVo.consultusers.add(cus);
					mAdapter = new ConsultantListAdapter(getActivity(), consultantVo.consultusers);
					mListView.setAdapter(mAdapter);
				} else {
					if (mAdapter != null) {
						mAdapter.clearBanner();
					}
				}
				// Consultants are requested only after the banner answer, whatever it contained.
				initConsultData();
			}
			
			@Override
			public void onFail(String errorMsg) {
				initConsultData();
			}
		});
		
	}

	private void initConsultData() {
		String url = Config.WEB_API_SERVER + "/consultusers/" + mCurPageNum;
		OkHttpClientManager.getInstance(getActivity()).get(url, new ResultCallback<ConsultantVo>() {
			
			@Override
			public void onError(Request request, Exception e) {
				super.onError(request, e);
				// A failed first page only ends the refresh spinner; a failed later page marks the
				// list as having no more items.
				if (mCurPageNum == 1) {
					mListView.onRefreshComplete();
				} else {
					mListView.onLoadCompleteNoMore();
				}
			}
			
			@Override
			public void onResponse(ConsultantVo result) {
				if (mCurPageNum == 1) {
					if (mAdapter == null) {
						mAdapter = new ConsultantListAdapter(getActivity(), result.consultusers);
						mListView.setAdapter(mAdapter);
					} else {
						mAdapter.refresh(result.consultusers);
					}
					mListView.onRefreshComplete();
				} else{
					// An empty later page means the end of the list, so no more load-more requests
					// are offered.
					if (result.consultusers.size() > 0) {
						mAdapter.addItems(result.consultusers);
						mListView.onLoadComplete();
					} else {
						mListView.onLoadCompleteNoMore();
					}
				}
			}
			
			@Override
			public void onFail(String errorMsg) {
				super.onFail(errorMsg);
				if (mCurPageNum == 1) {
					mListView.onRefreshComplete();
				} else {
					mListView.onLoadCompleteNoMore();
				}
			}
		});
	}
	
	
	@OnItemClick(R.id.consult_list)
	private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i;
		// With banners, positions 0 and 1 open nothing; e.g. position 2 opens a consultant.
		// Without banners every position does. The row id from the adapter is passed on as the
		// consultant id.
		if (mAdapter.hasBanners()) {
			if (position > 1) { //如果有banner并且不是点击的banner
				i = new Intent(getActivity(), ConsultantDetailActivity.class);
				i.putExtra("com.talbeno.daniujia.extra.CONSULT_ID", (int)id);
				startActivity(i);
			}
		} else {
			i = new Intent(getActivity(), ConsultantDetailActivity.class);
			i.putExtra("com.talbeno.daniujia.extra.CONSULT_ID", (int)id);
			startActivity(i);
		}
	}
}
