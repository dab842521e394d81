/*
 * Shows the answers the logged-in user has bought, as a list that loads page by page. Each request
 * asks for currentPage with the user's token. generateView replaces the list when page 1 comes
 * back, so pull-to-refresh resets it. Later pages are added to the end, and an empty later page
 * ends further loading. Tapping a row opens QaViewActivity for that question's id.
 */
package com.talbeno.daniujia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.domain.resp.BuyQuestionVo;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.TitleModule;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.ui.views.CustomListView;

import java.util.List;

public class BuyQuestionActivity extends AbsBaseActivity {
	
	private View titleView;
	private TitleModule titleModule;
	
	private CustomListView clvBuyQa;
	
	private List<BuyQuestionVo.PayQuestion> questionList;
	private BuyQuestionAdapter questionAdapter;
	
	/**
	 * Starts at 1. onLoad adds one before each request, and every response overwrites it with the
	 * page number the server returns.
	 */
	private int currentPage = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_buy_question);
		
		initView();
		
		titleModule = new TitleModule(activity, titleView);
		titleModule.setTitle("已购买答案");
		
		doRequestBuyQuestions();
	}
	
	private void initView() {
		titleView = findViewById(R.id.layout_title);
		clvBuyQa = (CustomListView) findViewById(R.id.clv_buy_qa_list);
		clvBuyQa.setOnItemClickListener(onItemClickListener);
		clvBuyQa.setOnRefreshListener(new CustomListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				currentPage = 1;
				doRequestBuyQuestions();
			}
		});
		clvBuyQa.setOnLoadListener(new CustomListView.OnLoadListener() {
			@Override
			public void onLoad() {
				currentPage++;
				doRequestBuyQuestions();
			}
		});
	}

	/**
	 * 发送获取已购买答案的请求
	 */
	private void doRequestBuyQuestions(){
		// getUserInfo is called without a login check. For example, user 5 and page 2 give
		// ".../user/mybuyquestion/list/5/2".
		String url = Config.WEB_API_SERVER + "/user/mybuyquestion/list/" + 
				UserModule.Instance.getUserInfo().getUserId() + "/" + currentPage;
		OkHttpClientManager.getInstance(activity).getWithToken(url, new OkHttpClientManager.ResultCallback<BuyQuestionVo>() {
			@Override
			public void onResponse(BuyQuestionVo result) {
				generateView(result);
			}
		});
	}

	private void generateView(BuyQuestionVo result) {
		// A null result or null list changes nothing, and no refresh or load completion is
		// signalled to the list.
		if (result != null) {
			if (result.payquestions != null) {
				// Keeps the local page number in line with the server even if it differs from the
				// one asked for.
				currentPage = result.pagenum;
				// Page 1 replaces the list reference. The adapter is created on the first load;
				// later it is only notified and the refresh is ended.
				if (result.pagenum == 1) {
					questionList = result.payquestions;
					if (questionAdapter == null) {
						questionAdapter = new BuyQuestionAdapter();
						clvBuyQa.setAdapter(questionAdapter);
					} else {
						questionAdapter.notifyDataSetChanged();
						clvBuyQa.onRefreshComplete();
					}
				} else {
					// An empty later page tells the list there is nothing more to load; a
					// non-empty one is added to the end.
					if (result.payquestions.size() > 0) {
						questionList.addAll(result.payquestions);
						questionAdapter.notifyDataSetChanged();
						clvBuyQa.onLoadComplete();
					} else {
						clvBuyQa.onLoadCompleteNoMore();
					}
				}
			}
		}
	}
	
	/**
	 * 已购买高管答案列表的点击事件
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The code treats list position 1 as the first bought question, so position 1 maps to
			// questionList index 0.
			int newPos = position - 1;
			Intent it = new Intent(activity, QaViewActivity.class);
			it.putExtra("com.talbeno.daniujia.extra.QUESTION_ID", questionList.get(newPos).id);
			startActivity(it);
		}
		
	};
	
	//========Adapter========================================
	
	private class BuyQuestionAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// questionList is never null here because the adapter is only created after the first
			// page's list has been stored.
			return questionList.size();
		}

		@Override
		public Object getItem(int position) {
			return questionList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder vh;
			// Recycled rows reuse their stored ViewHolder; only new rows are inflated and looked
			// up.
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(R.layout.item_buy_question, null);
				
				vh = new ViewHolder();
				vh.tvQuestion = (TextView) convertView.findViewById(R.id.tv_buy_question_title);
				vh.tvSummary = (TextView) convertView.findViewById(R.id.tv_buy_question_summary);
				vh.tvLookInfo = (TextView) convertView.findViewById(R.id.tv_buy_question_look_info);
				convertView.setTag(vh);
				
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			
			vh.tvQuestion.setText(questionList.get(position).quesdesc);
			vh.tvSummary.setText(questionList.get(position).answeroverview);
			vh.tvLookInfo.setText(questionList.get(position).getLookInfo());
			
			
			return convertView;
		}
		
		private class ViewHolder {
			TextView tvQuestion;
			TextView tvSummary;
			TextView tvLookInfo;
		}
		
	}
}
