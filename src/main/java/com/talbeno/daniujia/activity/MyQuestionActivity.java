package com.talbeno.daniujia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.domain.resp.QuestionVo;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.ui.adapters.MyQuestionListAdapter;
import com.talbeno.daniujia.ui.views.CustomListView;
import com.talbeno.daniujia.ui.views.MyQuestionPopView;

/**
 * 我的提问页面
 * */
@ContentView(R.layout.activity_my_question)
public class MyQuestionActivity extends AbsBaseActivity {

	/**
	 * 获取所有提问消息
	 * */
	public static final int GET_ALL_QUESTION = 0;

	/**
	 * 获取未解决提问消息
	 * */
	public static final int GET_UNSOLVED_QUESTION = 1;

	/**
	 * 获取满意提问消息
	 * */
	public static final int GET_SATISFIED_QUESTION = 2;

	/**
	 * 弹出菜单
	 * */
	private MyQuestionPopView mPopView;

	/**
	 * 标题栏
	 * */
	@ViewInject(R.id.title_bar)
	private View mTitleBarView;

	/**
	 * 弹出指示显示图片
	 * */
	@ViewInject(R.id.pop_indicator)
	private ImageView mIndicatorIv;

	/**
	 * ListView组件
	 * */
	@ViewInject(R.id.list)
	private CustomListView mListView;

	/**
	 * 问题消息的服务器返回对象
	 * */
	private QuestionVo mQuestionVo;

	/**
	 * 适配器对象
	 * */
	private MyQuestionListAdapter mAdapter;

	/**
	 * 显示提问类别
	 * */
	private int mStatus = GET_ALL_QUESTION;

	/**
	 * 当前页数
	 * */
	private int mCurPageNum = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);

		mPopView = new MyQuestionPopView(this, mTitleBarView);

		mPopView.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				mIndicatorIv.setImageResource(R.drawable.shrink);
			}
		});

		mListView.setOnRefreshListener(new CustomListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				mCurPageNum = 1;
				initData(mStatus, true);
			}
		});

		mListView.setOnLoadListener(new CustomListView.OnLoadListener() {

			@Override
			public void onLoad() {
				mCurPageNum++;
				initData(mStatus, false);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		initData(mStatus, true);
	}

	@OnItemClick(R.id.list)
	private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MyQuestionListAdapter.Holder holder = (MyQuestionListAdapter.Holder) view.getTag();

		Intent intent = new Intent(this, MyQuestionDetailActivity.class);
		intent.putExtra("com.talbeno.daniujia.extra.QUESTION_ID", id);
		intent.putExtra("com.talbeno.daniujia.extra.QUESTION_STATUS", holder.status);
		startActivity(intent);
	}

	@OnClick({ R.id.back, R.id.title_layout })
	private void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.title_layout:
			if (mPopView.isShowing()) {
				mPopView.dismiss();
			} else {
				mPopView.show();
				mIndicatorIv.setImageResource(R.drawable.expand);
			}
			break;
		}
	}

	/**
	 * 初始化数据
	 * 
	 * @param status
	 *            显示的提问类别
	 * @param isFirst
	 *            是否从第一页重新加载
	 * */
	public void initData(int status, boolean isFirst) {
		mStatus = status;
		if (isFirst) {
			mCurPageNum = 1;
		}

		String subUrl = Config.WEB_API_SERVER;

		if (status == GET_ALL_QUESTION) {
			subUrl += "/user/myquestions/all/";
		} else if (status == GET_UNSOLVED_QUESTION) {
			subUrl += "/user/myquestions/unresolve/";
		} else if (status == GET_SATISFIED_QUESTION) {
			subUrl += "/user/myquestions/resolved/";
		}
		subUrl += UserModule.Instance.getUserInfo().getUserId() + "/" + mCurPageNum;

		OkHttpClientManager.getInstance(activity).getWithToken(subUrl, new OkHttpClientManager.ResultCallback<QuestionVo>() {

			@Override
			public void onResponse(QuestionVo result) {
				mQuestionVo = result;

				if (mCurPageNum == 1) {
					mAdapter = new MyQuestionListAdapter(MyQuestionActivity.this, mQuestionVo.questions);
					mListView.setAdapter(mAdapter);
					mListView.onRefreshComplete();
				} else {
					if (mQuestionVo.questions.size() > 0) {
						mAdapter.addItems(mQuestionVo.questions);
						mListView.onLoadComplete();
					} else {
						mListView.onLoadCompleteNoMore();
					}
				}
			}
		});
	}

}
