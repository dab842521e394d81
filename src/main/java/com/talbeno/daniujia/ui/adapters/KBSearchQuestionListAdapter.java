/*
 * Lists questions from a search as single text rows. Each getView call builds a new TextView in
 * code with 10dp left padding, 40dp height and 16sp text, without using convertView, and tags it
 * with the question id.
 */
package com.talbeno.daniujia.ui.adapters;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.domain.resp.KBSearchResultVo.KQuestionItem;
import com.talbeno.daniujia.utils.ScreenUtils;
import com.talbeno.daniujia.utils.SysUtil;

import java.util.List;

/**
 * 知识库搜索问题列表适配器
 */
public class KBSearchQuestionListAdapter extends BaseAdapter {
	private Activity mCtx;
	private List<KQuestionItem> mKquestions;
	
	public KBSearchQuestionListAdapter(Activity act,List<KQuestionItem> kquestions){
		mCtx=act;
		mKquestions=kquestions;
	}


	@Override
	public int getCount() {
		return mKquestions.size();
	}

	@Override
	public Object getItem(int position) {
		return mKquestions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		KQuestionItem question=mKquestions.get(position);
		TextView tv=new TextView(mCtx);
		tv.setPadding(ScreenUtils.dip2px(10), 0, 0, 0);
		tv.setHeight(ScreenUtils.dip2px(40));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tv.setTextColor(SysUtil.getColor(R.color.grey_darker)); 
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setBackgroundResource(R.drawable.selector_white_grey);
		tv.setText(question.quesdesc);
		// The tag holds the question id rather than the displayed text, so code reading the row
		// view gets the id.
		tv.setTag(question.id);
		return tv;
	}

}
