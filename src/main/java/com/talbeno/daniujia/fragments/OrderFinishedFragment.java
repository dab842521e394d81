/*
 * Fetches the logged-in user's orders in status 2 one page at a time and shows them in a list with
 * pull-to-refresh and load-more. xUtils' ViewUtils.inject fills the annotated view fields and
 * registers the item-click method when the view is created. Page 1 builds a fresh adapter and
 * hides the loading view, and later pages append to it. Refresh resets the page to 1 and load-more
 * raises it, while onResume requests whatever page mCurPageNum holds.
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
import com.talbeno.daniujia.activity.OrderUnfinishedActivity;
import com.talbeno.daniujia.domain.resp.OrderVo;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.ui.adapters.OrderListAdapter;
import com.talbeno.daniujia.ui.views.CustomListView;

/**
 * 已完成订单 fragment 
 *
 */
public class OrderFinishedFragment extends Fragment{
	
	/**
	 * Filled by ViewUtils.inject in onCreateView and null before then.
	 */
	@ViewInject(R.id.list)
	private CustomListView mListView;
	@ViewInject(R.id.loading)
	private View mLoadingView;
	private OrderListAdapter mAdapter;
	// 当前页码
	private int mCurPageNum = 1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_order_finished, container,false);
		ViewUtils.inject(this,v);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The listeners are set here because the injected list exists only after onCreateView.
		mListView.setOnRefreshListener(new CustomListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				mCurPageNum = 1;
				initData();
			}
		});
		mListView.setOnLoadListener(new CustomListView.OnLoadListener() {
			
			@Override
			public void onLoad() {
				mCurPageNum++;
				initData();
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		initData();
	}

	private void initData() {
		// 订单状态 2：已完成
		String url = new StringBuilder(Config.WEB_API_SERVER)
			.append("/user/myorders/")
			.append(UserModule.Instance.getUserInfo().getUserId())
			.append("/").append(2)
			.append("/").append(mCurPageNum)
			.toString();
		OkHttpClientManager.getInstance(getActivity()).getWithToken(url, new OkHttpClientManager.ResultCallback<OrderVo>() {
			@Override
			public void onResponse(OrderVo result) {
				// Page 1 replaces the whole list rather than adding to it, which is what makes
				// refresh drop stale orders.
				if(mCurPageNum == 1) {
					mAdapter = new OrderListAdapter(getActivity(), result.orders);
					mListView.setAdapter(mAdapter);
					mLoadingView.setVisibility(View.GONE);
					mListView.onRefreshComplete();
				} else {
					// An empty later page signals the end. mCurPageNum keeps its raised value.
					if(result.orders.size() > 0) {
						mAdapter.addItems(result.orders);
						mListView.onLoadComplete();
					} else {
						mListView.onLoadCompleteNoMore();
					}
				}
			}
		});
	}
	
	/**
	 * Registered by ViewUtils.inject. The row id the list reports is sent on as the order id.
	 */
	@OnItemClick(R.id.list)
	private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(getActivity(), OrderUnfinishedActivity.class);
		i.putExtra("com.talbeno.daniujia.extra.ORDER_ID", id);
		startActivity(i);
	}
}
