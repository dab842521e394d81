/*
 * Shows the user's questions as rows with a status tag, an optional category line, the creation
 * time, the description and a strip of round avatars for the experts attached to the question.
 * Rows are recycled through a Holder kept as the view tag. The adapter keeps the caller's list by
 * reference. addItems merges further questions into that same list, skipping ids already present,
 * and then refreshes the view.
 */
package com.talbeno.daniujia.ui.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.domain.resp.QuestionVo;
import com.talbeno.daniujia.ui.views.imageview.RoundedImageView;
import com.talbeno.daniujia.utils.DateUtil;
import com.talbeno.daniujia.utils.DisplayUtil;
import com.talbeno.daniujia.utils.ScreenUtils;

import java.util.List;

public class MyQuestionListAdapter extends BaseAdapter {
	private Activity mCtx;
	private List<QuestionVo.QuestionItem> mAllQuestions;

	public MyQuestionListAdapter(Activity ctx, List<QuestionVo.QuestionItem> questions) {
		this.mCtx = ctx;
		this.mAllQuestions = questions;
	}

	@Override
	public int getCount() {
		return mAllQuestions.size();
	}

	@Override
	public Object getItem(int position) {
		return mAllQuestions.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the question's id as the row id.
		return mAllQuestions.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(mCtx).inflate(R.layout.my_question_list_item,
					null);
			holder.iconTagIv = (ImageView) convertView.findViewById(R.id.icon_tag);
			holder.txtTagTv = (TextView) convertView.findViewById(R.id.txt_tag);
			holder.closedTv = (TextView) convertView.findViewById(R.id.closed);
			holder.sortLayout = (LinearLayout) convertView.findViewById(R.id.sort_layout);
			holder.catnameTv = (TextView) convertView.findViewById(R.id.catname);
			holder.subcatnameTv = (TextView) convertView.findViewById(R.id.sub_catname);
			holder.timeTv = (TextView) convertView.findViewById(R.id.time);
			holder.contentTv = (TextView) convertView.findViewById(R.id.content);
			holder.willingAnswerTagTv = (TextView) convertView.findViewById(R.id.willing_answer_tag);
			holder.willingAnswerersLayout = (LinearLayout) convertView.findViewById(R.id.willing_answerers);
			holder.answerTagTv = (TextView) convertView.findViewById(R.id.willing_answer_tag);
			
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		QuestionVo.QuestionItem question = mAllQuestions.get(position);
		// Records the status of the question most recently bound to this row.
		holder.status = question.status;
		// Statuses 0 and 1 both show the unsolved icon and text, and 1 also shows the closed
		// label. Status 2 shows the satisfied icon and texts. Other values leave the recycled row
		// as it was.
		switch (question.status) {
		case 0:
			holder.iconTagIv.setImageResource(R.drawable.unsolve_icon_chk);
			holder.closedTv.setVisibility(View.GONE);
			holder.txtTagTv.setText(R.string.unsolved);
			holder.willingAnswerTagTv.setText(R.string.willing_to_answer);
			break;

		case 1:
			holder.iconTagIv.setImageResource(R.drawable.unsolve_icon_chk);
			holder.closedTv.setVisibility(View.VISIBLE);
			holder.txtTagTv.setText(R.string.unsolved);
			holder.willingAnswerTagTv.setText(R.string.willing_to_answer);
			break;

		case 2:
			holder.iconTagIv.setImageResource(R.drawable.satisfy_icon_chk);
			holder.closedTv.setVisibility(View.GONE);
			holder.txtTagTv.setText(R.string.satisfied);
			holder.willingAnswerTagTv.setText(R.string.satisfied_answers);
			break;
		default:
			break;
		}
		List<QuestionVo.QuestionItem.ConcernExpertItem> experts = question.experts;

		// The category line is hidden only when catname and subcatname are both null or empty. If
		// either one has text, both views are set and the empty one shows blank.
		boolean isNeedSortLayout = TextUtils.isEmpty(question.catname)
				&& TextUtils.isEmpty(question.subcatname) ? false : true;
		if (!isNeedSortLayout) {
			holder.sortLayout.setVisibility(View.GONE);
		} else {
			holder.sortLayout.setVisibility(View.VISIBLE);
			holder.catnameTv.setText(question.catname);
			holder.subcatnameTv.setText(question.subcatname);
		}
		holder.timeTv.setText(DateUtil.getTimeStr(question.createtime));
		holder.contentTv.setText(question.quesdesc);
		// A recycled row still holds the previous question's avatars. Without this removal,
		// avatars would pile up across binds.
		holder.willingAnswerersLayout.removeAllViews();
		// A null experts list adds no avatars, which leaves the strip empty.
		if (experts != null) {
			for (QuestionVo.QuestionItem.ConcernExpertItem expert : experts) {
				RoundedImageView iv = new RoundedImageView(mCtx);
				// Each avatar is a new 25 dp square view, converted to pixels.
				int size = ScreenUtils.dip2px(25);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						size, size);
				iv.setLayoutParams(params);
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
					
				iv.setCornerRadius(100);
				// The oval flag makes the square view draw as a circle.
				iv.setOval(true);

				DisplayUtil.display(iv, expert.imgurl);
				holder.willingAnswerersLayout.addView(iv);
			}
		}
		// The tag depends on the number of avatars actually added. For example, a null or empty
		// experts list gives 0 children, so the tag is hidden.
		if(holder.willingAnswerersLayout.getChildCount() > 0){
			holder.answerTagTv.setVisibility(View.VISIBLE);
		} else {
			holder.answerTagTv.setVisibility(View.GONE);
		}

		return convertView;
	}

	public class Holder {
		public int status;

		ImageView iconTagIv;
		TextView txtTagTv;

		TextView closedTv;

		LinearLayout sortLayout;
		TextView catnameTv;
		TextView subcatnameTv;
		TextView timeTv;
		TextView contentTv;
		TextView willingAnswerTagTv;
		LinearLayout willingAnswerersLayout;
		TextView answerTagTv;
	}

	/**
	 * Merges the given questions into the held list without duplicating ids, then refreshes the
	 * list.
	 */
	public void addItems(List<QuestionVo.QuestionItem> questions) {
		listFilter(questions);
		notifyDataSetChanged();
	}

	/**
	 * For each incoming question, scans the held list for an equal id. Because accepted items join
	 * the held list immediately, repeats within the incoming list are also dropped. For example,
	 * held ids {1,2} and incoming {2,3,3} add a single 3.
	 */
	private void listFilter(List<QuestionVo.QuestionItem> questions) {	
		boolean needAdd = true;
		for (QuestionVo.QuestionItem question : questions){
			for (QuestionVo.QuestionItem kept : mAllQuestions) {
				if (kept.id == question.id){
					needAdd = false;
					break;
				}			
			}
			if (needAdd){
				mAllQuestions.add(question);
			}				
			// Resets the flag so the next incoming question starts as addable.
			needAdd = true;
		}		
	}
}
