package com.talbeno.daniujia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.FormEncodingBuilder;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.domain.ChatRecord;
import com.talbeno.daniujia.fragments.AccountFragment;
import com.talbeno.daniujia.fragments.ConsultantFragment;
import com.talbeno.daniujia.fragments.KnowledgeFragment;
import com.talbeno.daniujia.fragments.MessageFragment;
import com.talbeno.daniujia.fragments.QAFragment;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.mqtt.MqttUtils;
import com.talbeno.daniujia.msg.MsgHelper;
import com.talbeno.daniujia.msg.OnMsgCallback;
import com.talbeno.daniujia.msg.annotation.OnMsg;
import com.talbeno.daniujia.ui.views.MainViewPager;
import com.talbeno.daniujia.utils.SysUtil;
import com.talbeno.daniujia.utils.WUtil;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class MainActivity extends AbsBaseActivity implements View.OnClickListener {
	private final static int TAB_CONSULT_INDEX = 0;
	private final static int TAB_MSG_INDEX = 1;
	private final static int TAB_KNOWLEDGE_INDEX = 2;
	private final static int TAB_QA_INDEX = 3;
	private final static int TAB_ACCOUNT_INDEX = 4;

	private MainViewPager mViewPager;
	private FragmentPagerAdapter mAdapter;// 主viewpager适配器

	private ImageView ivTabConsult;
	private ImageView ivTabMessage;
	private ImageView ivTabKnowledge;
	private ImageView ivTabQa;
	private ImageView ivTabAccount;

	private View titleBar;

	private ImageView ivLeft;
	private ImageView ivRight;
	private TextView tvTitle;
	private TextView tvUnRead;

	private int currentIndex = 0;// 当前所在页面位置

	private ConsultantFragment consultantFragment;
	private MessageFragment messageFragment;
	private KnowledgeFragment knowledgeFragment;
	private QAFragment qaFragment;
	private AccountFragment accountFragment;
	private List<Fragment> mFragments = new ArrayList<Fragment>();// 主pagerView的fragment集合

	Handler mHandler = new Handler();

	private final int REQ_QUESTION_SEARCH_CODE = 1;// 快捷搜索请求码
	private View searchBar;
	private Button btnClear;
	private TextView tvCancel;
	private EditText etSearchContent;// 搜索提问专家

	private long firstTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 不恢复旧的Fragment: 各页面由下面重新创建, 字段与ViewPager用的是同一批
		super.onCreate(null);
		setContentView(R.layout.activity_main);

		initViews();// 初始化组件
		UserModule.Instance.setRegisterDirect2UI(true);

		// 创建各页面Fragment
		consultantFragment = new ConsultantFragment();
		messageFragment = new MessageFragment();
		knowledgeFragment = new KnowledgeFragment();
		qaFragment = new QAFragment();
		accountFragment = new AccountFragment();

		mFragments.add(consultantFragment);
		mFragments.add(messageFragment);
		mFragments.add(knowledgeFragment);
		mFragments.add(qaFragment);
		mFragments.add(accountFragment);

		mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				super.destroyItem(container, position, object);
			}

			@Override
			public int getCount() {
				return mFragments.size();
			}

			@Override
			public Fragment getItem(int position) {
				return mFragments.get(position);
			}

		};
		// 填充ViewPager的数据适配器
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOffscreenPageLimit(mFragments.size());

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int position) {
				updateTitleBar(position);
			}
		});

		if (this.getIntent() == null) {
			mViewPager.setCurrentItem(TAB_CONSULT_INDEX);
		} else {// 判断intent是否是从通知中发送的
			boolean fromNotification = this.getIntent().getBooleanExtra(
					"com.talbeno.daniujia.extra.FROM_NOTIFICATION", false);
			if (fromNotification)
				mViewPager.setCurrentItem(TAB_MSG_INDEX);
			else
				mViewPager.setCurrentItem(TAB_CONSULT_INDEX);
		}
		MsgHelper.getInstance().registMsg(this);
	}

	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handleFlag = false;
			switch (actionId) {
			case EditorInfo.IME_ACTION_SEARCH:
				String searchContent = etSearchContent.getText().toString();
				if (TextUtils.isEmpty(searchContent)) {
					WUtil.setWarnText(etSearchContent, R.string.input_expert_name);
				} else {
					qaFragment.update(searchContent);
				}
				handleFlag = true;
				break;
			}
			return handleFlag;
		}
	};

	/**
	 * 初始化控件
	 */
	private void initViews() {
		mViewPager = (MainViewPager) findViewById(R.id.viewpager);
		searchBar = findViewById(R.id.main_search_bar);
		btnClear = (Button) findViewById(R.id.clear);
		tvCancel = (TextView) findViewById(R.id.close);
		etSearchContent = (EditText) findViewById(R.id.et_search);
		etSearchContent.setOnEditorActionListener(editorActionListener);
		titleBar = findViewById(R.id.main_title_bar);
		ivTabConsult = (ImageView) findViewById(R.id.iv_tab_consult);
		ivTabMessage = (ImageView) findViewById(R.id.iv_tab_message);
		ivTabKnowledge = (ImageView) findViewById(R.id.iv_tab_knowledge);
		ivTabQa = (ImageView) findViewById(R.id.iv_tab_qa);
		ivTabAccount = (ImageView) findViewById(R.id.iv_tab_me);

		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("咨询顾问");
		tvUnRead = (TextView) findViewById(R.id.tv_unread);
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		ivRight = (ImageView) findViewById(R.id.iv_right);

		ivLeft.setImageResource(R.drawable.question_icon);
		ivRight.setImageResource(R.drawable.search);

		ivTabConsult.setOnClickListener(this);
		ivTabMessage.setOnClickListener(this);
		ivTabKnowledge.setOnClickListener(this);
		ivTabQa.setOnClickListener(this);
		ivTabAccount.setOnClickListener(this);

		ivLeft.setOnClickListener(this);
		ivRight.setOnClickListener(this);
		tvCancel.setOnClickListener(this);
		btnClear.setOnClickListener(this);

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (this.getIntent() == null) {
			mViewPager.setCurrentItem(TAB_CONSULT_INDEX);
		} else {// 判断intent是否是从通知中发送的
			boolean fromNotification = getIntent().getBooleanExtra(
					"com.talbeno.daniujia.extra.FROM_NOTIFICATION", false);
			if (fromNotification)
				mViewPager.setCurrentItem(TAB_MSG_INDEX);
			else
				mViewPager.setCurrentItem(TAB_CONSULT_INDEX);
		}
		
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!UserModule.Instance.isLogin()) {
			tvUnRead.setVisibility(View.GONE);
		} else {
			int unreadMsgCount = getUnreadCountFromDB();
			setUnreadMsg(unreadMsgCount);
		}
	}

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent intent) {
		super.onActivityResult(reqCode, resultCode, intent);
		if (resultCode == RESULT_OK && reqCode == REQ_QUESTION_SEARCH_CODE) {
			String content = intent
					.getStringExtra("com.talbeno.daniujia.extra.SEARCH_CONTENT");
			if (!TextUtils.isEmpty(content)) {
				if (currentIndex != TAB_QA_INDEX)
					mViewPager.setCurrentItem(TAB_QA_INDEX);
				titleBar.setVisibility(View.GONE);
				searchBar.setVisibility(View.VISIBLE);
				etSearchContent.setText(content);
				qaFragment.update(content);
			}
		}
	}

	private int getUnreadCountFromDB() {
		int unReadCount = 0;
		if (UserModule.Instance.isLogin()) {
			List<ChatRecord> recordList = DataSupport.findAll(ChatRecord.class);
			for (ChatRecord record : recordList) {
				unReadCount += record.getUnreadMsg();
			}
			return unReadCount;
		} else {
			return unReadCount;
		}
	}

	private void setUnreadMsg(int unReadMsg) {
		if (unReadMsg > 0) {
			tvUnRead.setVisibility(View.VISIBLE);
			String unreadStr;
			if (unReadMsg > 99)
				unreadStr = "99+";
			else
				unreadStr = String.valueOf(unReadMsg);
			tvUnRead.setText(unreadStr);
		} else {
			tvUnRead.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.close:
			searchBar.setVisibility(View.GONE);
			titleBar.setVisibility(View.VISIBLE);
			qaFragment.update(null);
			break;
		case R.id.clear:
			etSearchContent.setText("");
			break;
		case R.id.iv_left:
			if (currentIndex == TAB_CONSULT_INDEX) {
				Intent intent = new Intent(activity, QuestionActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.iv_right:
			Intent intent = null;
			if (currentIndex == TAB_CONSULT_INDEX) {
				intent = new Intent(activity, ConsultSearchActivity.class);
				startActivity(intent);
			} else if (currentIndex == TAB_KNOWLEDGE_INDEX) {
				intent = new Intent(activity, KBSearchActivity.class);
				startActivity(intent);
			} else if (currentIndex == TAB_QA_INDEX) {
				intent = new Intent(activity, QuestionSearchActivity.class);
				startActivityForResult(intent, REQ_QUESTION_SEARCH_CODE);
			}
			break;
		case R.id.iv_tab_consult: {
			mViewPager.setCurrentItem(TAB_CONSULT_INDEX);
			break;
		}
		case R.id.iv_tab_message: {
			MqttUtils.reconnect();
			mViewPager.setCurrentItem(TAB_MSG_INDEX);
			break;
		}
		case R.id.iv_tab_knowledge: {
			mViewPager.setCurrentItem(TAB_KNOWLEDGE_INDEX);
			break;
		}
		case R.id.iv_tab_qa: {
			mViewPager.setCurrentItem(TAB_QA_INDEX);
			break;
		}
		case R.id.iv_tab_me: {
			if (accountFragment != null)
				accountFragment.update(false);
			mViewPager.setCurrentItem(TAB_ACCOUNT_INDEX);
			break;
		}
		}

	}

	private void resetBottomTab() {
		ivTabConsult.setImageResource(R.drawable.img_tab_consult_n);
		ivTabMessage.setImageResource(R.drawable.img_tab_message_n);
		ivTabKnowledge.setImageResource(R.drawable.img_tab_knowledge_n);
		ivTabQa.setImageResource(R.drawable.img_tab_qa_n);
		ivTabAccount.setImageResource(R.drawable.img_tab_me_n);
	}

	private void updateTitleBar(int position) {
		resetBottomTab();
		currentIndex = position;
		switch (position) {
		case TAB_CONSULT_INDEX: {
			ivTabConsult.setImageResource(R.drawable.img_tab_consult_p);
			tvTitle.setText("咨询顾问");
			ivLeft.setVisibility(View.VISIBLE);
			ivRight.setVisibility(View.VISIBLE);
			ivLeft.setImageResource(R.drawable.question_icon);
			ivRight.setImageResource(R.drawable.search);
			break;
		}
		case TAB_MSG_INDEX: {
			ivTabMessage.setImageResource(R.drawable.img_tab_message_p);
			tvTitle.setText("消息");
			ivLeft.setVisibility(View.GONE);
			ivRight.setVisibility(View.GONE);
			break;
		}
		case TAB_KNOWLEDGE_INDEX: {
			ivTabKnowledge.setImageResource(R.drawable.img_tab_knowledge_p);
			tvTitle.setText("知识库");
			ivLeft.setVisibility(View.GONE);
			ivRight.setVisibility(View.VISIBLE);
			ivRight.setImageResource(R.drawable.search);
			break;
		}
		case TAB_QA_INDEX: {
			ivTabQa.setImageResource(R.drawable.img_tab_qa_p);
			tvTitle.setText("最新问答");
			ivLeft.setVisibility(View.GONE);
			ivRight.setVisibility(View.VISIBLE);
			ivRight.setImageResource(R.drawable.search);
			break;
		}
		case TAB_ACCOUNT_INDEX: {
			ivTabAccount.setImageResource(R.drawable.img_tab_me_p);
			tvTitle.setText("我");
			ivLeft.setVisibility(View.GONE);
			ivRight.setVisibility(View.GONE);
			break;
		}
		}

	}

	@Override
	public void onBackPressed() {
		if (System.currentTimeMillis() - firstTime > 2000) {
			Toast.makeText(activity, R.string.click_once_more_exit,
					Toast.LENGTH_SHORT).show();
			firstTime = System.currentTimeMillis();
		} else {
			// 发送注销请求
			String url = Config.WEB_API_SERVER + "/user/logout";
			FormEncodingBuilder builder = new FormEncodingBuilder();
			builder.add("userid", UserModule.Instance.getUserInfo()
					.getUserIdStr());
			OkHttpClientManager.getInstance(activity).postWithToken(url,
					new OkHttpClientManager.ResultCallback<String>() {

						@Override
						public void onResponse(String result) {
							SysUtil.removePref("com.talbeno.daniujia.pref.PASSWORD");
							UserModule.Instance.setUserInfo(null);
							finish();
						}
					}, builder);
			exitAll();
		}
	}

	@OnMsg(msg = { 104, 301, 302, 303, 304 }, useLastMsg = false)
	OnMsgCallback onMsgCallback = new OnMsgCallback() {

		@Override
		public boolean handleMsg(Message msg) {
			switch (msg.what) {
			case 104:
				int unreadMsgCount = getUnreadCountFromDB();
				setUnreadMsg(unreadMsgCount);
				if (messageFragment != null) {
					messageFragment.notifiedUpdate();
				}
				break;
			case 301:
			case 304:
				mViewPager.setCurrentItem(TAB_MSG_INDEX);
				break;
			case 303:
				mViewPager.setCurrentItem(TAB_CONSULT_INDEX);
				tvUnRead.setVisibility(View.GONE);
				break;

			case 302:
				finish();
				break;
			}

			return false;
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("MainActivity destroy..");
		UserModule.Instance.setRegisterDirect2UI(false);
		MsgHelper.getInstance().unRegistMsg(this);
	}

}
