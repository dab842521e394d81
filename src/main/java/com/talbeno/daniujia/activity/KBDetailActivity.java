/*
 * Shows one knowledge-base entry, fetched by the sub-category code passed in the launching intent.
 * The detail response fills the title, the text sections and the question list. When the user is
 * logged in, it also sets the favourite icon and starts a second request for the user's "helpful"
 * mark. It then builds a paged strip of recommended experts with indicator dots and a
 * self-reposting loop that advances the pages. Clicks toggle favourite or helpful through POST
 * requests and flip the cached flags only after success; other clicks share the entry or open a
 * question or expert screen. The loop and the section-hiding code share mHandler, and onDestroy
 * removes the loop callback from it.
 */
package com.talbeno.daniujia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.talbeno.daniujia.domain.resp.KBDetailVo;
import com.talbeno.daniujia.domain.resp.KnowledgeCommentVo;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.managers.UIHelper;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.ui.adapters.KBQuestionListAdapter;
import com.talbeno.daniujia.ui.adapters.RecommendExpertPagerAdapter;
import com.talbeno.daniujia.utils.DisplayUtil;
import com.talbeno.daniujia.utils.ScreenUtils;
import com.talbeno.daniujia.utils.ShareSDKUtil;
import com.talbeno.daniujia.utils.SysUtil;

import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.activity_kb_detail)
public class KBDetailActivity extends AbsBaseActivity {

	/**
	 * Delay between automatic page advances: 5 * 1000 gives 5000 ms.
	 */
	private static final int LOOP_INTERVAL = 5 * 1000;

	@ViewInject(R.id.favor)
	private Button mFavorBtn;

	@ViewInject(R.id.helpful_icon)
	private ImageView mHelpfulIcon;

	@ViewInject(R.id.define)
	private TextView mDefineTv;

	@ViewInject(R.id.core_points)
	private TextView mCorePointsTv;

	@ViewInject(R.id.operate_advice)
	private TextView mOpAdviceTv;

	@ViewInject(R.id.quesiton_list)
	private ListView mListView;

	@ViewInject(R.id.no_questions)
	private TextView mNoQuestionTv;

	@ViewInject(R.id.viewpager)
	private ViewPager mViewPager;

	@ViewInject(R.id.recommend_experts_layout)
	private LinearLayout mRecommendExpertsLayout;

	/**
	 * Null until the detail response arrives; share and favour clicks check for null so taps made
	 * before loading do nothing.
	 */
	private KBDetailVo mKBDetailVo;
	/**
	 * Set only for logged-in users, and only after the helpful-mark request succeeds; until then
	 * the helpful click is ignored.
	 */
	private KnowledgeCommentVo mCommentVo;

	private KBQuestionListAdapter mAdapter;

	/**
	 * One inflated expert view per entry in mKBDetailVo.experts, in the same order, so a pager
	 * index is also an expert index.
	 */
	private List<View> mPagerViews;
	/**
	 * Indicator dots, one per expert. The list stays null when there is one expert or none, which
	 * is why onPageSelected checks it.
	 */
	private List<LinearLayout> mPointList;
	@ViewInject(R.id.point_layout)
	private LinearLayout mPointLayout;

	/**
	 * Grows by one on each loop tick and is never reset; the modulo in the runnable maps it back
	 * into 0..size-1.
	 */
	private int mCurrentItem;

	/**
	 * Created while the activity is constructed on the main thread, so everything posted here runs
	 * on that thread's queue.
	 */
	private Handler mHandler = new Handler();

	private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// Child 0 of each dot container is its ImageView; only the dot whose index equals the
			// selected page gets the selected shape.
			if (mPointList != null) {
				for (int i = 0; i < mPointList.size(); i++) {
					LinearLayout ly = mPointList.get(i);
					View v = ly.getChildAt(0);
					if (position == i) {
						v.setBackgroundResource(R.drawable.shape_point_selected);
					} else {
						v.setBackgroundResource(R.drawable.shape_point_no_select);
					}
				}
			}
		}
	};

	/**
	 * This reposts itself every LOOP_INTERVAL ms to advance the pager. It is started only when
	 * there is more than one expert and the screen is not being left, and it is stopped in
	 * onDestroy.
	 */
	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			// Pre-increment happens before the modulo: with 3 experts, mCurrentItem goes 1, 2, 3,
			// 4 and the pages shown are 1, 2, 0, 1. The first run is posted with no delay, so the
			// pager moves to page 1 right away and then every LOOP_INTERVAL.
			mViewPager.setCurrentItem(++mCurrentItem % mPagerViews.size());
			mHandler.postDelayed(this, LOOP_INTERVAL);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fills the @ViewInject fields and binds the @OnClick/@OnItemClick methods; this must run
		// before initData, whose callback uses those fields.
		ViewUtils.inject(this);

		initData();
	}

	private void initTitle(String title) {
		TextView titleTv = (TextView) findViewById(R.id.title);
		titleTv.setText(title);
	}

	private void initData() {
		// Without the extra the code is -1, and that value goes into the URL unchanged.
		final int subcatecode = getIntent().getIntExtra("com.talbeno.daniujia.extra.KB_SUB_CAT_CODE", -1);
		String url = Config.WEB_API_SERVER + "/knowledgedetailnew/%s/%s";
		if (UserModule.Instance.isLogin()) {
			url = String.format(url, subcatecode, UserModule.Instance.getUserInfo().getUserId());
		} else {
			// For an anonymous user, code 12 turns the template into
			// ".../knowledgedetailnew/12/%s", and removing "/%s" leaves
			// ".../knowledgedetailnew/12". A logged-in user instead gets
			// ".../knowledgedetailnew/12/<userId>".
			url = url.replaceFirst("%s", subcatecode + "").replace("/%s", "");
		}

		OkHttpClientManager.getInstance(activity).get(url, new OkHttpClientManager.ResultCallback<KBDetailVo>() {
			@Override
			public void onResponse(KBDetailVo result) {
				mKBDetailVo = result;

				mAdapter = new KBQuestionListAdapter(mKBDetailVo.questions);

				initTitle(mKBDetailVo.subcatname);
				// The favourite flag is only shown to logged-in users; an anonymous request omits
				// the user id, so its flag is not applied.
				if (UserModule.Instance.isLogin()) {
					if (mKBDetailVo.favorited == 0) {
						mFavorBtn.setBackgroundResource(R.drawable.favor_black_unchk);
					} else if (mKBDetailVo.favorited == 1) {
						mFavorBtn.setBackgroundResource(R.drawable.img_favor_p);
					}
				}

				mDefineTv.setText(mKBDetailVo.definition);
				mCorePointsTv.setText(mKBDetailVo.coreelement);
				mOpAdviceTv.setText(mKBDetailVo.operation);

				mListView.setAdapter(mAdapter);

				// The adapter is set even for an empty list, so the placeholder text is shown
				// alongside an empty list view.
				if (mKBDetailVo.questions == null || mKBDetailVo.questions.size() == 0) {
					mNoQuestionTv.setVisibility(View.VISIBLE);
				}
				// The helpful mark is per user, so it is requested with the token and only after
				// the detail id is known.
				if (UserModule.Instance.isLogin()) {
					String url = Config.WEB_API_SERVER + "/user/knowledgeaccessment/"
							+ UserModule.Instance.getUserInfo().getUserId() + "/" + mKBDetailVo.id;
					OkHttpClientManager.getInstance(KBDetailActivity.this.activity).getWithToken(url,
							new OkHttpClientManager.ResultCallback<KnowledgeCommentVo>() {
								@Override
								public void onError(Request request, Exception e) {
									super.onError(request, e);
									// A failed helpful-mark request hides the recommended-experts
									// section. onFail below does the same.
									noRecommendExperts();
								}

								@Override
								public void onResponse(KnowledgeCommentVo result) {
									mCommentVo = result;
									if (mCommentVo.helpaccessment == 0) {
										mHelpfulIcon.setImageResource(R.drawable.helpful_icon);
									} else if (mCommentVo.helpaccessment == 1) {
										mHelpfulIcon.setImageResource(R.drawable.helpful_icon_chk);
									}
								}

								@Override
								public void onFail(String errorMsg) {
									super.onFail(errorMsg);
									noRecommendExperts();
								}
							});
				}

				// Runs right after the second request is sent, without waiting for it, so the
				// expert pager is built from the detail response alone.
				initViewPager();
			}

		});
	}

	@OnClick({ R.id.back, R.id.share, R.id.favor, R.id.helpful })
	private void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.share:
			if (mKBDetailVo != null) {
				ShareSDKUtil.share(
						mKBDetailVo.catname,
						mKBDetailVo.definition,
						"https://static.appsite.example/logo%28108%29.png",
						String.format("https://appsite.example/mobile/knowledge/detail/%s", mKBDetailVo.id));
			}
			break;
		case R.id.favor:
			// Continues only when checkLogin returns true and the detail has loaded; the endpoint
			// is chosen from the current flag, add for 0 and delete for 1.
			if (UIHelper.checkLogin(activity, true) && mKBDetailVo != null) {
				String url = Config.WEB_API_SERVER;
				if (mKBDetailVo.favorited == 0) {
					url += "/user/knowledge/favorite/add";
				} else if (mKBDetailVo.favorited == 1) {
					url += "/user/knowledge/favorite/del";
				}

				FormEncodingBuilder builder = new FormEncodingBuilder();
				builder.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());
				builder.add("knowledge_id", String.valueOf(mKBDetailVo.id));
				OkHttpClientManager.getInstance(activity).postWithToken(url,
						new OkHttpClientManager.ResultCallback<String>() {
							@Override
							public void onResponse(String result) {
								// The local flag and icon flip only after the server answers, so a
								// failed request leaves the screen matching the old state.
								if (mKBDetailVo.favorited == 0) {
									mKBDetailVo.favorited = 1;
									mFavorBtn.setBackgroundResource(R.drawable.img_favor_p);
									Toast.makeText(activity, R.string.have_favored, Toast.LENGTH_SHORT).show();
								} else if (mKBDetailVo.favorited == 1) {
									mKBDetailVo.favorited = 0;
									mFavorBtn.setBackgroundResource(R.drawable.favor_black_unchk);
									Toast.makeText(activity, R.string.have_deleted_favor, Toast.LENGTH_SHORT).show();
								}
							}

							@Override
							public void onError(Request request, Exception e) {
								super.onError(request, e);
								Toast.makeText(activity, R.string.favor_failed, Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onFail(String errMsg) {
								super.onFail(errMsg);
								Toast.makeText(activity, R.string.favor_failed, Toast.LENGTH_SHORT).show();
							}
						}, builder);
			}
			break;
		case R.id.helpful:
			// mKBDetailVo is not null-checked here because mCommentVo can only be set from inside
			// the detail callback.
			if (UIHelper.checkLogin(activity, true) && mCommentVo != null) {
				String url = Config.WEB_API_SERVER;
				if (mCommentVo.helpaccessment == 0) {
					url += "/user/addknowledgehelp";
				} else if (mCommentVo.helpaccessment == 1) {
					url += "/user/cancelknowledgehelp";
				}

				FormEncodingBuilder builder = new FormEncodingBuilder();
				builder.add("userid", UserModule.Instance.getUserInfo().getUserIdStr());
				builder.add("knowledge_id", String.valueOf(mKBDetailVo.id));
				OkHttpClientManager.getInstance(activity).postWithToken(url,
						new OkHttpClientManager.ResultCallback<String>() {
							@Override
							public void onResponse(String result) {
								// Same flip-on-success rule as favourites; this request has no
								// error or fail override, so failures show nothing extra.
								if (mCommentVo.helpaccessment == 0) {
									mCommentVo.helpaccessment = 1;
									mHelpfulIcon.setImageResource(R.drawable.helpful_icon_chk);
								} else if (mCommentVo.helpaccessment == 1) {
									mCommentVo.helpaccessment = 0;
									mHelpfulIcon.setImageResource(R.drawable.helpful_icon);
								}
							}
						}, builder);
			}
			break;
		}
	}

	@OnItemClick(R.id.quesiton_list)
	private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Relies on KBQuestionListAdapter storing its Holder, with the question id, as each row
		// view's tag.
		KBQuestionListAdapter.Holder holder = (KBQuestionListAdapter.Holder) view.getTag();
		Intent i = new Intent(this, KBQuestionDetailActivity.class);
		i.putExtra("com.talbeno.daniujia.extra.KB_QUESTION_ID", holder.questionId);
		startActivity(i);
	}

	private void initViewPager() {
		// With no experts, the section is hidden instead of building an empty pager.
		if (mKBDetailVo.experts.size() != 0) {
			mPagerViews = new ArrayList<View>();
			for (int i = 0; i < mKBDetailVo.experts.size(); i++) {
				View view = SysUtil.inflate(R.layout.view_recommend_expert);
				initPager(view, i);
				mPagerViews.add(view);
				// Captured as a final local per iteration, so each page's click opens its own
				// expert by id.
				final KBDetailVo.ExpertItem expert = mKBDetailVo.experts.get(i);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(KBDetailActivity.this, ConsultantDetailActivity.class);
						intent.putExtra("com.talbeno.daniujia.extra.CONSULT_ID", expert.id);
						startActivity(intent);
					}
				});
			}
			RecommendExpertPagerAdapter adapter = new RecommendExpertPagerAdapter(mPagerViews);
			mViewPager.setAdapter(adapter);
			// The listener is registered before the dots are built; until then onPageSelected
			// finds a null list and does nothing.
			mViewPager.setOnPageChangeListener(mOnPageChangeListener);

			initPagerPointView();
		} else {
			noRecommendExperts();
		}

	}

	private void initPagerPointView() {
		LinearLayout pointLayout = (LinearLayout) findViewById(R.id.point_layout);
		// Dots and the auto-advance loop appear only for two or more experts; a single expert gets
		// a static page and no indicator.
		if (mKBDetailVo.experts.size() > 1) {
			mPointList = new ArrayList<LinearLayout>();
			for (int i = 0; i < mKBDetailVo.experts.size(); i++) {
				ImageView iv = new ImageView(this);
				int padding = ScreenUtils.dip2px(2);
				LinearLayout ly = new LinearLayout(this);
				ly.setPadding(padding, padding, padding, padding);
				// Each dot is an 8dp box with 2dp padding on every side, leaving a 4dp area for
				// the ImageView's shape.
				ly.setLayoutParams(new ViewGroup.LayoutParams(ScreenUtils.dip2px(8), ScreenUtils.dip2px(8)));
				ly.addView(iv);
				mPointList.add(ly);

				if (i == 0) {// 第一个页面需要设置为选中状态，这里采用两张不同的图片
					iv.setBackgroundResource(R.drawable.shape_point_selected);
				} else {
					iv.setBackgroundResource(R.drawable.shape_point_no_select);
				}

				pointLayout.addView(ly);
			}

			// Avoids starting the reposting loop when the response lands after the activity has
			// begun finishing.
			if (!isFinishing()) {
				mHandler.post(mRunnable);
			}
		} else {
			pointLayout.setVisibility(View.GONE);
		}
	}

	private void initPager(View view, int position) {
		ImageView imgView = (ImageView) view.findViewById(R.id.img);
		TextView expertNameTv = (TextView) view.findViewById(R.id.expert_name);
		TextView expertCmpTv = (TextView) view.findViewById(R.id.expert_cmp);
		TextView expertPositionTv = (TextView) view.findViewById(R.id.expert_position);
		TextView expertServeCntTv = (TextView) view.findViewById(R.id.expert_serve_cnt);
		TextView expertServeTimeTv = (TextView) view.findViewById(R.id.expert_serve_time);

		KBDetailVo.ExpertItem expert = mKBDetailVo.experts.get(position);
		// Without an image URL, nothing is loaded and the view keeps its layout default.
		if (!TextUtils.isEmpty(expert.adimgurl)) {
			DisplayUtil.display(expert.adimgurl).placeholder(R.drawable.def_bg).error(R.drawable.def_bg).into(imgView);
		}
		expertNameTv.setText(expert.name);
		expertCmpTv.setText(expert.company);
		expertPositionTv.setText(expert.position);
		expertServeCntTv.setText(getString(R.string.serve_count, expert.servicecnt));
		// Integer division: a mobiletime of 150 gives 2 in the formatted text.
		expertServeTimeTv.setText(getString(R.string.serve_time, expert.mobiletime / 60));
	}

	private void noRecommendExperts() {
		// Posted through mHandler so the visibility change runs on the main thread's queue
		// whichever callback triggers it.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mRecommendExpertsLayout.setVisibility(View.GONE);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Removes the pending loop tick so the runnable stops reposting itself and stops touching
		// the pager after destroy.
		mHandler.removeCallbacks(mRunnable);

		super.onDestroy();
	}
}
