/*
 * Shows one user's profile: it reads a user id from the launching intent, fetches that user's
 * info, fills a header view, and then loads one of two paged question lists (satisfied or
 * unsolved) into a single ListView. The field flag selects the tab that is showing, and it decides
 * which list, colours, detail screen and page counter are used. Both lists share one adapter,
 * which is rebuilt through handleClick after every response or tab tap. Each tab keeps its own
 * page counter; pulling up the footer moves the counter forward, and a failed load moves it back.
 */
package com.talbeno.daniujia.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.okhttp.Request;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.domain.resp.PersonInfoVo;
import com.talbeno.daniujia.domain.resp.QuestionVo;
import com.talbeno.daniujia.listeners.LoadCompleteListener;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.TitleModule;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.ui.adapters.UnsolvedQuestionListAdapter;
import com.talbeno.daniujia.ui.views.PullToRefreshView;
import com.talbeno.daniujia.utils.DisplayUtil;
import com.talbeno.daniujia.utils.ScreenUtils;

import java.util.List;

public class PersonActivity extends AbsBaseActivity implements LoadCompleteListener {
	
	private View titleView;
	private TitleModule titleModule;
	private PullToRefreshView ptrvPerson;
	private ListView lvPersonQues;
	private View headerView;
	private ImageView ivAdImage;
	private ImageView ivHead;
	private TextView tvName;
	private TextView tvCompany;
	private TextView tvQuesSatisfied;
	private TextView tvQuesUnsolved;
	private ImageView ivSatisfied;
	private ImageView ivUnresolve;
	
	private UnsolvedQuestionListAdapter mAdapter;
	
	/**
	 * 0 selects the satisfied tab and 1 the unsolved tab; the footer listener, setStatus,
	 * handleClick and the item click all branch on it.
	 */
	private int flag;
	private int userId;
	/**
	 * Set to the next page before a load-more request and then replaced by the pagenum the server
	 * returns.
	 */
	private int currentSatisfiedPage = 1;
	private int currentUnsolvedPage = 1;
	/**
	 * Each list stays null until that tab's first page arrives; handleClick treats null as "not
	 * loaded yet" and starts the request.
	 */
	public List<QuestionVo.QuestionItem> satisfiedQues;
	public List<QuestionVo.QuestionItem> unsolvedQues;
	
	/**
	 * Four backgrounds; generateView picks one with id % 4, so id 10 gets index 2.
	 */
	private int[] adImageRes = { R.drawable.img_person_bg_0,
			R.drawable.img_person_bg_1, R.drawable.img_person_bg_2,
			R.drawable.img_person_bg_3 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_person);

		// The extra defaults to 0, and doRequestPersonInfo sends nothing for 0, so without an id
		// the page stays empty.
		if(getIntent() != null)
			userId = getIntent().getIntExtra("com.talbeno.daniujia.extra.COMMON_USER_ID", 0);
		
		initView();
		titleModule = new TitleModule(activity, titleView);

		// A logged-in expert starts on the unsolved tab; everyone else starts on the satisfied
		// tab.
		if (UserModule.Instance.isLogin() && UserModule.Instance.getIdentity() == UserModule.IDENTITY.IDENTITY_EXPERT)
			flag = 1;
		else
			flag = 0;

		// The question lists are requested only from generateView, once person info has arrived,
		// so the header is always in place before any list data is shown.
		doRequestPersonInfo();
	}

	private void initView() {
		titleView = findViewById(R.id.layout_title);
		ptrvPerson = (PullToRefreshView) findViewById(R.id.ptrv_act_person);
		lvPersonQues = (ListView) findViewById(R.id.lv_person_question);
		// Inflated with no parent and added later as the list header in generateView, where it
		// becomes list position 0.
		headerView = LayoutInflater.from(activity).inflate(R.layout.item_person_header, null);
		ivAdImage = (ImageView) headerView.findViewById(R.id.iv_person_bg);
		ivHead = (ImageView) headerView.findViewById(R.id.iv_person_head);
		tvName = (TextView) headerView.findViewById(R.id.tv_person_name); 
		tvCompany = (TextView) headerView.findViewById(R.id.tv_person_company);
		tvQuesSatisfied = (TextView) headerView.findViewById(R.id.tv_question_satisfied);
		tvQuesUnsolved = (TextView) headerView.findViewById(R.id.tv_question_unsolved);
		ivSatisfied = (ImageView) headerView.findViewById(R.id.iv_question_satisfied);
		ivUnresolve = (ImageView) headerView.findViewById(R.id.iv_question_unsolved);
		
		ivAdImage.setOnClickListener(onClickListener);
		tvQuesSatisfied.setOnClickListener(onClickListener);
		tvQuesUnsolved.setOnClickListener(onClickListener);
		lvPersonQues.setOnItemClickListener(onItemClickListener);
		// Only pull-up loading is turned on; there is no pull-down refresh on this screen.
		ptrvPerson.setPullToRefreshEnable(false);
		ptrvPerson.setPullToLoadEnable(true);
		ptrvPerson.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {

			@Override
			public void onFooterRefresh() {
				// Only the counter of the tab that is showing moves forward; that request's error
				// callbacks move it back if the load fails.
				if (flag == 0) {
					++currentSatisfiedPage;
					doRequestSatisfiedQuestion();
				} else if (flag == 1) {
					++currentUnsolvedPage;
					doRequestUnsolvedQuestion();
				}
			}
		});
	}

	/**
	 * Colours the active tab's text blue and shows only that tab's indicator image.
	 */
	private void setStatus() {
		if (flag == 0) {
			tvQuesSatisfied.setTextColor(Color.parseColor("#2594e9"));
			tvQuesUnsolved.setTextColor(Color.parseColor("#333333"));
			ivUnresolve.setVisibility(View.GONE);
			ivSatisfied.setVisibility(View.VISIBLE);
		} else if (flag == 1) {
			tvQuesSatisfied.setTextColor(Color.parseColor("#333333"));
			tvQuesUnsolved.setTextColor(Color.parseColor("#2594e9"));
			ivUnresolve.setVisibility(View.VISIBLE);
			ivSatisfied.setVisibility(View.GONE);
		}
	}
	
	/**
	 * clickFlag is the target tab, and currentPage is the page just loaded, or 0 for a tab tap.
	 * Example: a first tap on unsolved sets flag to 1, finds unsolvedQues null and requests page
	 * 1. The response comes back through fillListView as handleClick(1, 1), which refreshes the
	 * adapter and leaves the footer alone.
	 */
	private void handleClick(int clickFlag, int currentPage) {
		if (clickFlag != flag) {
			flag = clickFlag;
			setStatus();
		}

		if (flag == 0) {
			if (satisfiedQues == null) {
				doRequestSatisfiedQuestion();
				return;
			}
		} else if (flag == 1) {
			if (unsolvedQues == null) {
				doRequestUnsolvedQuestion();
				return;
			}
		}

		// The adapter's flag is the inverse of the tab: the satisfied list uses 1 and the unsolved
		// list uses 0.
		if (mAdapter == null) {
			if (flag == 0) {
				mAdapter = new UnsolvedQuestionListAdapter(activity,
						satisfiedQues, 1);
			} else if (flag == 1) {
				mAdapter = new UnsolvedQuestionListAdapter(activity,
						unsolvedQues, 0);
			}
			lvPersonQues.setAdapter(mAdapter);
		} else {
			if (flag == 0) {
				mAdapter.setFlag(1);
				mAdapter.refreshItems(satisfiedQues);
			} else if (flag == 1) {
				mAdapter.setFlag(0);
				mAdapter.refreshItems(unsolvedQues);
			}

			// Only a load-more (page above 1) has the footer animation running, so only that case
			// stops it here.
			if (currentPage > 1) {
				ptrvPerson.onFooterRefreshComplete();
			}
		}
	}

	private void doRequestPersonInfo() {
		if (userId != 0) {
			// Builds a path of the form server/commonuser/home/{userId}; only a successful
			// response updates the screen.
			String url = Config.WEB_API_SERVER + "/commonuser/home/" + userId;
			OkHttpClientManager.getInstance(activity).get(url,
				new OkHttpClientManager.ResultCallback<PersonInfoVo>() {
					
					@Override
					public void onResponse(PersonInfoVo result) {
						generateView(result);
					}
				});
		}
	}
	
	private void generateView(PersonInfoVo result) {
		ivAdImage.setBackgroundResource(adImageRes[result.id % 4]);
		DisplayUtil.display(result.imgurl)
				.resize(ScreenUtils.dip2px(60.0F), ScreenUtils.dip2px(60.0F))
				.into(ivHead);
		
		tvName.setText(result.username);
		titleModule.setTitle(result.username);
		String company = result.industryname + " | " + result.scaletitle;
		tvCompany.setText(company);
		// The header is added before handleClick first calls setAdapter; older Android versions
		// require addHeaderView to come before setAdapter.
		lvPersonQues.addHeaderView(headerView);
		setStatus();
		
		// Starts the first page of whichever tab flag chose in onCreate.
		if (flag == 0)
			doRequestSatisfiedQuestion();
		else if (flag == 1)
			doRequestUnsolvedQuestion();
	}

	private void doRequestSatisfiedQuestion() {
		String satisfiedUrl = Config.WEB_API_SERVER
				+ "/commonuser/satisquestions/" + userId + "/"
				+ currentSatisfiedPage;
		OkHttpClientManager.getInstance(activity).get(satisfiedUrl,
				new OkHttpClientManager.ResultCallback<QuestionVo>() {
					@Override
					public void onError(Request request, Exception e) {
						super.onError(request, e);
						// Only a load-more request (page above 1) has the footer animation
						// running, so only that case needs to stop it on failure; the counter
						// goes back so the next pull-up asks for the failed page again.
						if (currentSatisfiedPage > 1) {
							--currentSatisfiedPage;
							ptrvPerson.onFooterRefreshComplete();
						}
					}

					@Override
					public void onResponse(QuestionVo result) {
						// Taking the server's pagenum keeps the counter in step with what was
						// actually returned.
						currentSatisfiedPage = result.pagenum;
						fillListView(result, 0);
					}

					@Override
					public void onFail(String errorMsg) {
						super.onFail(errorMsg);
						if (currentSatisfiedPage > 1) {
							--currentSatisfiedPage;
							ptrvPerson.onFooterRefreshComplete();
						}
					}
				});
	}

	private void doRequestUnsolvedQuestion() {
		String unsolvedUrl = Config.WEB_API_SERVER
				+ "/commonuser/needanswerquestions/" + userId + "/"
				+ currentUnsolvedPage;
		OkHttpClientManager.getInstance(activity).get(unsolvedUrl,
				new OkHttpClientManager.ResultCallback<QuestionVo>() {
					@Override
					public void onError(Request request, Exception e) {
						super.onError(request, e);
						// Same rollback as the satisfied request: stop the footer and step back so
						// the next pull-up retries this page.
						if (currentUnsolvedPage > 1) {
							--currentUnsolvedPage;
							ptrvPerson.onFooterRefreshComplete();
						}
					}

					@Override
					public void onResponse(QuestionVo result) {
						// The returned list is stored under tab 1 whichever tab is showing when
						// the response lands.
						currentUnsolvedPage = result.pagenum;
						fillListView(result, 1);
					}

					@Override
					public void onFail(String errorMsg) {
						super.onFail(errorMsg);
						if (currentUnsolvedPage > 1) {
							--currentUnsolvedPage;
							ptrvPerson.onFooterRefreshComplete();
						}
					}
				});
	}

	/** Keeps the page under the tab that requested it (0 satisfied, 1 unsolved), not the one showing. */
	private void fillListView(QuestionVo result, int tab) {
		// Page 1 replaces the list, and later pages append to it, so addAll depends on page 1
		// having set the list first.
		int currentPage = result.pagenum;
		if (tab == 0) {
			if (currentPage > 1) {
				satisfiedQues.addAll(result.questions);
			} else {
				satisfiedQues = result.questions;
			}
		} else if (tab == 1) {
			if (currentPage > 1) {
				unsolvedQues.addAll(result.questions);
			} else {
				unsolvedQues = result.questions;
			}
		}

		// Redraws using flag, the tab now showing, which may differ from the tab this response
		// belongs to.
		handleClick(flag, currentPage);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onLoadComplete() {
		if(ptrvPerson != null)
			ptrvPerson.onFooterRefreshComplete();
	}
		
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Position 0 is the header view. id is the adapter's item id, which is passed on as
			// the question id to the detail screen for the current tab.
			if (position > 0) {
				Intent it = null;
				if (flag == 0) {
					it = new Intent(activity, SatisfiedDetailActivity.class);
				} else if (flag == 1) {
					it = new Intent(activity, UnsolvedDetailActivity.class);
				}
				it.putExtra("com.talbeno.daniujia.extra.QUESTION_ID", (int)id);
				startActivity(it);
			}
		}
	};
	
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_question_satisfied:
				// Passing page 0 marks a tab tap, so handleClick never completes the footer for
				// it. Taps on ivAdImage also reach this listener but match no case.
				handleClick(0, 0);
				break;
			case R.id.tv_question_unsolved:
				handleClick(1, 0);
				break;
			}
		}
	};
}
