/*
 * Shows the signed-in user's balance records with pull-to-refresh and load-more. Both gestures set
 * mCurPageNum and call initData, which requests that page with the token. On page 1 the callback
 * replaces mRecords and installs a new adapter; on later pages it appends to mRecords and notifies
 * the existing adapter. It then tells the list which gesture finished. MyAdapter reads mRecords
 * directly, so the list shows whatever that field holds.
 */
package com.talbeno.daniujia.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.domain.resp.AccBalanceVo;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.TitleModule;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.ui.views.CustomListView;
import com.talbeno.daniujia.utils.DateUtil;
import com.talbeno.daniujia.utils.SysUtil;

import java.util.List;

/**
 * 收支明细：余额的流水记录，分页加载
 */
@ContentView(R.layout.activity_income_expenses)
public class IncomeExpensesActivity extends AbsBaseActivity {
	@ViewInject(R.id.layout_title)
	private View titleView;
	@ViewInject(R.id.list)
	private CustomListView mListView;
	private TitleModule titleModule;
	/**
	 * Shared by the response callback and MyAdapter; only a page-1 response assigns it, so appends
	 * rely on page 1 having loaded first.
	 */
	private List<AccBalanceVo.RecordItem> mRecords;
	private MyAdapter mAdapter;
	/**
	 * 页码从1开始，第1页替换列表，之后的页追加
	 */
	private int mCurPageNum = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		titleModule = new TitleModule(activity, titleView);
		titleModule.setTitle(getString(R.string.income_expenses_detail));

		initData();
		mListView.setOnRefreshListener(new CustomListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A refresh after several loads restarts at page 1 and drops every appended page,
				// since the page-1 response replaces the list.
				mCurPageNum = 1;
				initData();
			}
		});
		mListView.setOnLoadListener(new CustomListView.OnLoadListener() {
			@Override
			public void onLoad() {
				// Advanced before the request, so the URL built in initData carries the next page,
				// e.g. 2 after the first load.
				mCurPageNum++;
				initData();
			}
		});
	}

	private void initData() {
		String url = Config.WEB_API_SERVER + "/user/balance/records/" + UserModule.Instance.getUserInfo().getUserId() + "/" + mCurPageNum;
		OkHttpClientManager.getInstance(activity).getWithToken(url, new OkHttpClientManager.ResultCallback<AccBalanceVo>() {
			@Override
			public void onResponse(AccBalanceVo result) {
				if (mCurPageNum == 1) {
					mRecords = result.records;
					mAdapter = new MyAdapter();
					mListView.setAdapter(mAdapter);
					// Ends the pull-to-refresh gesture; the first load from onCreate also takes
					// this branch.
					mListView.onRefreshComplete();
				} else {
					// An empty page marks the end: the list shows its no-more state and the
					// records stay unchanged.
					if (result.records.size() > 0) {
						mRecords.addAll(result.records);
						mAdapter.notifyDataSetChanged();
						mListView.onLoadComplete();
					} else {
						mListView.onLoadCompleteNoMore();
					}
				}
			}
		});
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mRecords.size();
		}

		@Override
		public Object getItem(int position) {
			return mRecords.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// Rows are recycled: a new row inflates the layout once and keeps its four views in a
			// Holder tag, so reused rows skip findViewById.
			if (convertView == null) {
				holder = new Holder();
				convertView = SysUtil.inflate(R.layout.balance_list_item);
				holder.descTv = (TextView) convertView.findViewById(R.id.desc);
				holder.timeTv = (TextView) convertView.findViewById(R.id.time);
				holder.moneyTv = (TextView) convertView.findViewById(R.id.money);
				holder.balanceTv = (TextView) convertView.findViewById(R.id.balance);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			AccBalanceVo.RecordItem item = mRecords.get(position);
			holder.descTv.setText(item.descrip);
			holder.timeTv.setText(DateUtil.formatOrderDate(item.recordtime));
			// 0 提现记为支出，1 充值记为收入
			holder.moneyTv.setText((item.flag == 0 ? "-" : "+") + item.amount);
			holder.balanceTv.setText(String.valueOf(item.actbalance));
			return convertView;
		}
	}

	/**
	 * View references cached per row by getView.
	 */
	class Holder {
		TextView descTv;
		TextView timeTv;
		TextView moneyTv;
		TextView balanceTv;
	}
}
