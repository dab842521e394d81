/*
 * Lists the questions of a knowledge item, each row showing the question text with an optional
 * source and asker above it. Source and asker each hide when empty, and the top area that holds
 * them hides when both are hidden, so rows with neither take no extra space. Row views are
 * inflated once and cached in a Holder kept as the tag, which also stores the question id.
 */
package com.talbeno.daniujia.ui.adapters;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.domain.resp.KBDetailVo.QuestionItem;
import com.talbeno.daniujia.utils.SysUtil;

import java.util.List;

/**
 * 知识详情 问题 适配器
 */
public class KBQuestionListAdapter extends BaseAdapter {
	private List<QuestionItem> mQuestions;
	
	public KBQuestionListAdapter(List<QuestionItem> questions){
		mQuestions=questions;
	}

	@Override
	public int getCount() {
		return mQuestions.size();
	}

	@Override
	public Object getItem(int position) {
		return mQuestions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder=null;
		if(convertView==null){
			holder=new Holder();
			convertView = SysUtil.inflate(R.layout.kb_question_list_item);
			holder.topInfoLayout=(LinearLayout)convertView.findViewById(R.id.top_info);
			holder.fromTv=(TextView) convertView.findViewById(R.id.come_from);
			holder.quizzerTv=(TextView) convertView.findViewById(R.id.quizzer);
			holder.questionTv=(TextView) convertView.findViewById(R.id.question);
			holder.fromLayout=(LinearLayout) convertView.findViewById(R.id.come_from_layout);
			holder.quizzerLayout=(LinearLayout) convertView.findViewById(R.id.quizzer_layout);
			convertView.setTag(holder);
		}else{
			holder=(Holder)convertView.getTag();
		}
		
		QuestionItem question=mQuestions.get(position);
		holder.questionId=question.id;
		// Visibility is set in both branches because a recycled row may still show the previous
		// question's source; TextUtils.isEmpty treats null and zero-length text alike.
		if(TextUtils.isEmpty(question.source)){
			holder.fromLayout.setVisibility(View.GONE);
		}else{
			holder.fromLayout.setVisibility(View.VISIBLE);
			holder.fromTv.setText(question.source);
		}
		
		if(TextUtils.isEmpty(question.asker)){
			holder.quizzerLayout.setVisibility(View.GONE);
		}else{
			holder.quizzerLayout.setVisibility(View.VISIBLE);
			holder.quizzerTv.setText(question.asker);
		}
		
		// The top info area, which holds both parts, shows when either part is shown.
		if(holder.fromLayout.getVisibility()==View.GONE && holder.quizzerLayout.getVisibility()==View.GONE){
			holder.topInfoLayout.setVisibility(View.GONE);
		}else{
			holder.topInfoLayout.setVisibility(View.VISIBLE);
		}
		
		holder.questionTv.setText(question.quesdesc);
		
		return convertView;
	}
	
	
	/**
	 * Public, with a public questionId, so code outside the adapter can read the id from a row's
	 * tag.
	 */
	public class Holder{
		public  LinearLayout topInfoLayout;
		TextView fromTv;
		TextView quizzerTv;
		TextView questionTv;
		LinearLayout fromLayout;
		LinearLayout quizzerLayout;
		public int questionId;
	}

}
