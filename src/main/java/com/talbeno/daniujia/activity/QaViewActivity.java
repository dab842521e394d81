/*
 * Shows one paid answer read-only. onCreate takes the question id from the intent, and
 * doRequestQaView fetches the answer by that id. generateQaView then fills in the author,
 * question, answer, time and earnings line, and stores the result in qaViewVo. The author row's
 * click handler reads qaViewVo, so tapping the row does nothing until that reply has arrived.
 */
package com.talbeno.daniujia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.domain.resp.QaViewVo;
import com.talbeno.daniujia.managers.OkHttpClientManager;
import com.talbeno.daniujia.module.TitleModule;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.ui.views.imageview.RoundedImageView;
import com.talbeno.daniujia.utils.DisplayUtil;
import com.talbeno.daniujia.utils.ScreenUtils;
import com.talbeno.daniujia.utils.TimeUtils;

/**
 * 答案查看
 * 
 */
public class QaViewActivity extends AbsBaseActivity {

	private View titleView;
	private TitleModule titleModule;

	private RoundedImageView ivHead;
	private TextView tvName, tvIndustry, tvPosition, tvTime;
	private TextView tvQuestion, tvAnswer;
	private TextView tvLookInfo;
	private RelativeLayout rlUser;

	private int questionId;
	private QaViewVo qaViewVo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_qa_view);

		// A missing extra leaves questionId at 0, which doRequestQaView treats as nothing to load.
		if (getIntent() != null) questionId = getIntent().getIntExtra("com.talbeno.daniujia.extra.QUESTION_ID", 0);
		initView();
		titleModule = new TitleModule(activity, titleView);
		titleModule.setTitle("答案查看");

		doRequestQaView();
	}

	private void initView() {
		titleView = findViewById(R.id.layout_title);

		ivHead = (RoundedImageView) findViewById(R.id.iv_qa_view_head);
		tvName = (TextView) findViewById(R.id.tv_qa_view_name);
		tvIndustry = (TextView) findViewById(R.id.tv_qa_view_industry);
		tvPosition = (TextView) findViewById(R.id.tv_qa_view_position);
		tvQuestion = (TextView) findViewById(R.id.tv_qa_view_ques);
		tvAnswer = (TextView) findViewById(R.id.tv_qa_view_answer);
		tvLookInfo = (TextView) findViewById(R.id.tv_qa_view_look_info);
		tvTime = (TextView) findViewById(R.id.tv_qa_view_time);
		rlUser = (RelativeLayout) findViewById(R.id.rl_qa_user);

		rlUser.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps are ignored until the answer has loaded. Identity 1 opens PersonActivity
				// and identity 2 opens ConsultantDetailActivity, both with authorid; any other
				// opens nothing.
				if (qaViewVo != null) {
					Intent it = null;
					if (qaViewVo.identity == 1) {
						it = new Intent(activity, PersonActivity.class);
						it.putExtra("com.talbeno.daniujia.extra.COMMON_USER_ID", qaViewVo.authorid);
					} else if (qaViewVo.identity == 2) {
						it = new Intent(activity, ConsultantDetailActivity.class);
						it.putExtra("com.talbeno.daniujia.extra.CONSULT_ID", qaViewVo.authorid);
					}

					if (it != null) startActivity(it);
				}
			}
		});
	}

	private void doRequestQaView() {
		// Without an id no request is made, so the screen stays unfilled and the author row does
		// nothing.
		if (questionId == 0) return;
		String url = Config.WEB_API_SERVER + "/user/payquestion/query/" + UserModule.Instance.getUserInfo().getUserId() + "/"
				+ questionId;
		OkHttpClientManager.getInstance(activity).getWithToken(url, new OkHttpClientManager.ResultCallback<QaViewVo>() {

			@Override
			public void onResponse(QaViewVo result) {
				generateQaView(result);
			}
		});
	}

	private void generateQaView(QaViewVo result) {
		qaViewVo = result;

		// The avatar is resized to a 55dp square, converted to pixels for the current screen,
		// before it goes into the round image view.
		DisplayUtil.display(result.authorimgurl).resize(ScreenUtils.dip2px(55), ScreenUtils.dip2px(55)).into(ivHead);

		// Identity 1 and identity 2 authors carry their name, industry and position in different
		// fields; for any other identity these three views keep their layout text.
		if (result.identity == 1) {
			tvName.setText(result.username);
			tvIndustry.setText(result.industryname);
			tvPosition.setText(result.scaletitle);
		} else if (result.identity == 2) {
			tvName.setText(result.name);
			tvIndustry.setText(result.catname);
			tvPosition.setText(result.subcatname);
		}

		// answertime is in seconds and is scaled to milliseconds before formatting, so
		// 1,500,000,000 becomes 1,500,000,000,000. The L suffix makes the multiplication use long
		// arithmetic, so a seconds value held in an int cannot overflow.
		long time = result.answertime * 1000L;
		tvTime.setText(TimeUtils.timeFormateShow(time, 1));
		tvQuestion.setText(result.quesdesc);
		tvAnswer.setText(result.answerdesc);

		// Joins the viewing price, view count and total income into one line with separators, each
		// value appended in its default string form.
		StringBuffer sb = new StringBuffer();
		sb.append("查看费用 : ").append(result.price).append("元 | ").append("查看次数 : ").append(result.viewtimes).append("次 | ")
				.append("总收入 : ").append(result.income).append("元");
		tvLookInfo.setText(sb.toString());
	}
}
