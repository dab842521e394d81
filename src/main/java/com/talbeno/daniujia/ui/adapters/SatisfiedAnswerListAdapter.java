/*
 * Binds a list of answers to a question into rows that show each answerer's avatar, name,
 * categories and answer time, and, when an answer exists, its overview and a view button. Each
 * row's views are looked up once and kept in a Holder stored as the row's tag, so recycled rows
 * skip inflation. The two click listeners are also attached only once per inflated row. They find
 * the current answer through the tag that getView sets on the clicked view at each bind. Tapping
 * the answerer opens the consultant detail screen, while the button either opens the answer or
 * routes to payment first.
 */
package com.talbeno.daniujia.ui.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.activity.ConsultantDetailActivity;
import com.talbeno.daniujia.activity.PayActivity;
import com.talbeno.daniujia.activity.QaViewActivity;
import com.talbeno.daniujia.domain.resp.SatisfiedQaDetailVo;
import com.talbeno.daniujia.managers.UIHelper;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.ui.views.imageview.RoundedImageView;
import com.talbeno.daniujia.utils.DateUtil;
import com.talbeno.daniujia.utils.DisplayUtil;
import com.talbeno.daniujia.utils.ScreenUtils;

import java.util.List;

public class SatisfiedAnswerListAdapter extends BaseAdapter {

	private Activity mCtx;
	/**
	 * Backing list, held by the reference passed in; count, items and ids are all read from it by
	 * position.
	 */
	private List<SatisfiedQaDetailVo.GoodAnswer> mAnswers;
	
	public SatisfiedAnswerListAdapter(Activity ctx, List<SatisfiedQaDetailVo.GoodAnswer> answers) {
		mCtx = ctx;
		mAnswers = answers;
	}
	
	@Override
	public int getCount() {
		return mAnswers.size();
	}

	@Override
	public Object getItem(int position) {
		return mAnswers.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The answer's id, the same value sent as the consultant id on click and compared with the
		// logged-in user's id.
		return mAnswers.get(position).id;	
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(mCtx).inflate(R.layout.satisfied_detail_list_item, null);
			holder.rlConsult = (RelativeLayout) convertView.findViewById(R.id.rl_satisfied_ask);
			holder.rlConsult.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The tag is reset to the row's current answer on every bind, so a recycled
					// row opens the answer it now shows, not the one it was inflated for.
					SatisfiedQaDetailVo.GoodAnswer ga = (SatisfiedQaDetailVo.GoodAnswer) v.getTag();
					Intent i = new Intent(mCtx, ConsultantDetailActivity.class);
					i.putExtra("com.talbeno.daniujia.extra.CONSULT_ID", ga.id);
					mCtx.startActivity(i);
				}
			});
			holder.ivHead = (RoundedImageView) convertView.findViewById(R.id.iv_satisfied_ask_head);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_satisfied_ask_name);
			holder.tvPosition = (TextView) convertView.findViewById(R.id.tv_satisfied_ask_position);
			holder.tvAnswerIndustry = (TextView) convertView.findViewById(R.id.tv_satisfied_ask_industry);
			holder.tvAnswerTime = (TextView) convertView.findViewById(R.id.tv_satisfied_ask_time);
			holder.tvAnswer = (TextView) convertView.findViewById(R.id.tv_satisfied_ask_answer);
			holder.tvLookInfo = (TextView) convertView.findViewById(R.id.tv_satisfied_ask_lookinfo);
			holder.btnLook = (Button) convertView.findViewById(R.id.btn_satisfied_ask_look);
			holder.line=  convertView.findViewById(R.id.layout_line);
			holder.btnLook.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SatisfiedQaDetailVo.GoodAnswer ga = (SatisfiedQaDetailVo.GoodAnswer) v.getTag();
					// checkLogin gates the whole action; when it returns false, nothing is started
					// here.
					if (UIHelper.checkLogin(mCtx, true)) {
						Intent it;
						// A logged-in user opening their own answer goes straight to the answer
						// screen, with no canCheck or payment step.
						if(ga.id==UserModule.Instance.getUserInfo().getUserId()){
							it = new Intent(mCtx, QaViewActivity.class);
						}else{
							if (ga.canCheck()) {
								it = new Intent(mCtx, QaViewActivity.class);
							} else {
								// The payment screen gets a title built from the answerer's name
								// plus a fixed suffix, the answer's price and a fixed pay-way
								// code.
								it = new Intent(mCtx, PayActivity.class);
								it.putExtra("com.talbeno.daniujia.extra.PAY_NAME", ga.name + "的付费问题查看");
								it.putExtra("com.talbeno.daniujia.extra.NEED_PAY_MONEY", ga.price);
								it.putExtra("com.talbeno.daniujia.extra.PAY_WAY", 2);
							}
						}
						// Added after the branches, so the answer screen and the payment screen
						// both receive the question id.
						it.putExtra("com.talbeno.daniujia.extra.QUESTION_ID", ga.payquesid);
						mCtx.startActivity(it);
					}
				}
			});
			convertView.setTag(holder);
			
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.rlConsult.setTag(mAnswers.get(position));
		DisplayUtil.display(mAnswers.get(position).imgurl)
		.resize(ScreenUtils.dip2px(60), ScreenUtils.dip2px(60)).into(holder.ivHead);
		holder.tvName.setText(mAnswers.get(position).name);
		holder.tvAnswerTime.setText(DateUtil.formatQuestionDetailDate(mAnswers.get(position).answertime));
		holder.tvAnswerIndustry.setText(mAnswers.get(position).catname);
		holder.tvPosition.setText(mAnswers.get(position).subcatname);
		// Both the hidden and the shown states are set explicitly because a recycled row may still
		// carry the other state.
		if(mAnswers.get(position).hasanswer==0){
			holder.tvAnswer.setVisibility(View.GONE);
			holder.tvLookInfo.setVisibility(View.GONE);
			holder.btnLook.setVisibility(View.GONE);
			holder.line.setVisibility(View.GONE);
		}else if(mAnswers.get(position).hasanswer==1){
			holder.tvAnswer.setVisibility(View.VISIBLE);
			holder.tvLookInfo.setVisibility(View.VISIBLE);
			holder.btnLook.setVisibility(View.VISIBLE);
			holder.line.setVisibility(View.VISIBLE);
			holder.tvAnswer.setText(mAnswers.get(position).answeroverview);
			holder.tvLookInfo.setText(mAnswers.get(position).getLookInfo());
			// Anyone other than the answerer, including a logged-out user, sees the label from
			// getCheckInfo, and the answerer sees a fixed label. isLogin is tested first, so
			// getUserInfo is only reached for a logged-in user.
			if(!UserModule.Instance.isLogin() || UserModule.Instance.getUserInfo().getUserId() != mAnswers.get(position).id){
				holder.btnLook.setText(mAnswers.get(position).getCheckInfo());
			}else{
				holder.btnLook.setText("查看");
			}
			// The button's tag is only refreshed in this branch, which is the branch that makes
			// the button visible.
			holder.btnLook.setTag(mAnswers.get(position));
		}
	
		return convertView;
	}

	class Holder {
		RoundedImageView ivHead;
		TextView tvName;
		TextView tvPosition;
		TextView tvAnswerIndustry;
		TextView tvAnswerTime;
		TextView tvAnswer;
		TextView tvLookInfo;
		Button btnLook;
		RelativeLayout rlConsult;
		View line;
	}

}
