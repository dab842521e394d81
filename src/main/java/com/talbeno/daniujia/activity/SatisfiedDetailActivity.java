/*
 * Loads one satisfied question by the id passed in its Intent and lays it out either as a list of
 * well-rated expert answers or as a single answer panel. The id is read in onCreate, and the
 * request runs again on every onResume, so the page reloads each time it comes back to the front.
 * The response is kept in sqdv, which the shared click listener reads to open the answerer's
 * profile, view or pay for the answer, or share the question. Until the first response arrives
 * sqdv is null and those clicks do nothing.
 */
package com.talbeno.daniujia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.domain.resp.SatisfiedQaDetailVo;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.managers.UIHelper;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.ui.adapters.SatisfiedAnswerListAdapter;
import com.talbeno.daniujia.ui.views.imageview.RoundedImageView;
import com.talbeno.daniujia.utils.DisplayUtil;
import com.talbeno.daniujia.utils.ScreenUtils;
import com.talbeno.daniujia.utils.ShareSDKUtil;
import com.talbeno.daniujia.utils.TimeUtils;

public class SatisfiedDetailActivity extends AbsBaseActivity
{
	/**
	 * Last loaded detail; null until the first response, replaced on each reload.
	 */
	private SatisfiedQaDetailVo sqdv;
	/**
	 * Zero means no id was passed, and then nothing is loaded.
	 */
	private int questionId;
	private ListView lvAnswer;
	private RelativeLayout rlSatisfied;
	// Views of satisifed question
	private TextView tvDate, tvQuestion, tvIndustry, tvScale, tvFlag;
	private LinearLayout llAnswer;
	// Views of satisified answer
	private TextView tvName, tvAnswerIndustry, tvPosition, tvAnswerTime, tvAnswer, tvLookInfo;
	private RoundedImageView ivHead;
	private Button btnLook;
	// Views of title
	private LinearLayout llRight, llBack;
	private SatisfiedAnswerListAdapter mAdapter;

	/**
	 * One listener serves the back button, the answer panel, the look button and the share area;
	 * initView attaches it to each.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.back:
				{
					finish();
					break;
				}
				case R.id.rl_satisfied_answer:
				{
					if (sqdv != null)
					{
						Intent it = null;
						// identity 1 opens a user profile and identity 2 opens a consultant
						// profile. Any other value opens nothing.
						if (sqdv.identity == 1)
						{
							it = new Intent(activity, PersonActivity.class);
							it.putExtra("com.talbeno.daniujia.extra.COMMON_USER_ID",sqdv.authorid);
						} else if (sqdv.identity == 2)
						{
							it = new Intent(activity, ConsultantDetailActivity.class);
							it.putExtra("com.talbeno.daniujia.extra.CONSULT_ID",sqdv.authorid);
						}
						if (it != null)
						{
							startActivity(it);
						}
					}
					break;
				}
				case R.id.btn_satisfied_answer_look:
				{
					// checkLogin is called with true and must report a logged-in user before the
					// current user's id is read below.
					if (sqdv != null && UIHelper.checkLogin(activity, true))
					{
						Intent it = null;
						// An answerer viewing their own answer goes straight to the answer view.
						// Anyone else gets it only if canCheck allows; otherwise they go to the
						// payment screen with the price and a pay name built from the answerer's
						// name.
						if (sqdv.authorid != UserModule.Instance.getUserInfo().getUserId())
						{
							if (sqdv.canCheck())
							{
								it = new Intent(activity, QaViewActivity.class);
							} else
							{
								it = new Intent(activity, PayActivity.class);
								it.putExtra("com.talbeno.daniujia.extra.PAY_NAME", sqdv.name + "的付费问题查看");
								it.putExtra("com.talbeno.daniujia.extra.NEED_PAY_MONEY", sqdv.price);
								it.putExtra("com.talbeno.daniujia.extra.PAY_WAY", 2);
							}
						} else
						{
							it = new Intent(activity, QaViewActivity.class);
						}
						// Both targets get payques_id from the detail, not the questionId this
						// screen was opened with.
						it.putExtra("com.talbeno.daniujia.extra.QUESTION_ID", sqdv.payques_id);
						startActivity(it);
					}
					break;
				}
				case R.id.title_right_layout:
				{
					if (sqdv != null)
					{
						// Shares the question text with a link made by putting the detail's id
						// into the page URL.
						ShareSDKUtil.share("用户提问", sqdv.quesdesc, "https://cdn.app.example/logo%28108%29.png",
								String.format("https://www.app.example/mobile/satis/question/detail/%s", sqdv.id));
					}
					break;
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_satisfied_detail);
		initView();
		initTitle();
		// getIntExtra falls back to 0, which onResume treats as no question.
		if (getIntent() != null)
		{
			questionId = getIntent().getIntExtra("com.talbeno.daniujia.extra.QUESTION_ID", 0);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (questionId != 0)
		{
			initData();
		}
	}

	private void initView()
	{
		tvDate = (TextView) this.findViewById(R.id.tv_satisfied_qa_date);
		tvQuestion = (TextView) this.findViewById(R.id.tv_satisfied_qa_question);
		tvIndustry = (TextView) this.findViewById(R.id.tv_satisfied_qa_industry);
		tvScale = (TextView) this.findViewById(R.id.tv_satisfied_qa_scale);
		tvFlag = (TextView) this.findViewById(R.id.tv_satisfied_qa_flag);
		llAnswer = (LinearLayout) this.findViewById(R.id.ll_satisfied_qa_answer);
		lvAnswer = (ListView) this.findViewById(R.id.lv_satisified_qa);

		rlSatisfied = (RelativeLayout) this.findViewById(R.id.rl_satisfied_answer);
		tvName = (TextView) this.findViewById(R.id.tv_satisfied_answer_name);
		tvAnswerIndustry = (TextView) this.findViewById(R.id.tv_satisfied_answer_industry);
		tvPosition = (TextView) this.findViewById(R.id.tv_satisfied_answer_position);
		tvAnswerTime = (TextView) this.findViewById(R.id.tv_satisfied_answer_time);
		tvAnswer = (TextView) this.findViewById(R.id.tv_satisfied_answer_answer);
		tvLookInfo = (TextView) this.findViewById(R.id.tv_satisfied_answer_lookinfo);
		ivHead = (RoundedImageView) this.findViewById(R.id.iv_satisfied_answer_head);
		btnLook = (Button) this.findViewById(R.id.btn_satisfied_answer_look);

		llRight = (LinearLayout) this.findViewById(R.id.title_right_layout);
		llBack = (LinearLayout) this.findViewById(R.id.back);
		llRight.setOnClickListener(onClickListener);
		llBack.setOnClickListener(onClickListener);

		btnLook.setOnClickListener(onClickListener);
		rlSatisfied.setOnClickListener(onClickListener);
	}

	private void initTitle()
	{
		TextView title_tv_txt = (TextView) this.findViewById(R.id.title);
		title_tv_txt.setText(R.string.question_details);
		ImageView title_right_icon = (ImageView) this.findViewById(R.id.title_right_icon);
		title_right_icon.setImageResource(R.drawable.selector_share_dark);
	}

	private void initData()
	{
		// The path ends with the question id and then the current user's id.
		String url = Config.WEB_API_SERVER + "/satis/questiondetail/new/" + questionId + "/"
				+ UserModule.Instance.getUserInfo().getUserId();

		OkHttpClientManager.getInstance(activity).get(url, new OkHttpClientManager.ResultCallback<SatisfiedQaDetailVo>()
		{
			@Override
			public void onResponse(SatisfiedQaDetailVo result)
			{
				// Views are filled only in this callback, so the screen and the click handler
				// reflect the latest response.
				generateView(result);
			}
		});
	}

	private void generateView(SatisfiedQaDetailVo result)
	{
		this.sqdv = result;
		// Generate satisified questions view
		long time = sqdv.createtime * 1000l;
		tvDate.setText(TimeUtils.getTime(time));
		tvQuestion.setText(sqdv.quesdesc);
		// qflag 1 shows industry, scale and a list adapter over goodanswers. Any other value hides
		// those two lines and shows the single answer panel instead.
		if (sqdv.qflag == 1)
		{
			tvIndustry.setText("提问者所属行业:" + sqdv.industryname);
			tvScale.setText("公司规模:" + sqdv.scaletitle);
			tvFlag.setText("好评专家");
			lvAnswer.setVisibility(View.VISIBLE);
			mAdapter = new SatisfiedAnswerListAdapter(activity, sqdv.goodanswers);
			lvAnswer.setAdapter(mAdapter);
		} else
		{
			tvIndustry.setVisibility(View.GONE);
			tvScale.setVisibility(View.GONE);
			tvFlag.setText("满意答案");
			llAnswer.setVisibility(View.VISIBLE);
			// With any identity other than 1 or 2, the name, industry and position views keep
			// whatever text they had.
			if (sqdv.identity == 1)
			{
				tvName.setText(sqdv.username);
				tvAnswerIndustry.setText(sqdv.industryname);
				tvPosition.setText(sqdv.scaletitle);
			} else if (sqdv.identity == 2)
			{
				tvName.setText(sqdv.name);
				tvAnswerIndustry.setText(sqdv.catname);
				tvPosition.setText(sqdv.subcatname);
			}
			long answerTime = sqdv.answertime * 1000l;
			tvAnswerTime.setText(TimeUtils.getTime(answerTime));
			tvAnswer.setText(sqdv.answeroverview);
			tvLookInfo.setText(sqdv.getLookInfo());
			// The avatar is resized to a 55 dp square, converted to pixels for the current screen.
			DisplayUtil
					.display(sqdv.authorimgurl)
					.resize(ScreenUtils.dip2px(55.0F),
							ScreenUtils.dip2px(55.0F)).into(ivHead);
			// 回答者是当前用户时btn文本为“查看”，否则为是否可查看的文本
			if (UserModule.Instance.isLogin()&&sqdv.authorid==UserModule.Instance.getUserInfo().getUserId())
			{
				btnLook.setText("查看");
			}else
			{
				btnLook.setText(sqdv.getCheckInfo());
			}
		}
	}
}
