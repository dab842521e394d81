/*
 * Shows knowledge search results in one list, knowledge points first and then questions, using a
 * single row layout. A title view is shown only on the first question row, marking where questions
 * start. Each row's content view carries a tag: the subcategory code for knowledge rows, the
 * question id for question rows.
 */
package com.talbeno.daniujia.ui.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.domain.resp.KBSearchResultVo.KQuestionItem;
import com.talbeno.daniujia.domain.resp.KBSearchResultVo.KnowledgeItem;

import java.util.List;

/**
 * 搜索知识点和问题 适配器
 */
public class KBSearchDataListAdapter extends BaseAdapter {
	private List<KnowledgeItem> mKnowledges;
	private List<KQuestionItem> mKquestions;
	private Activity ctx;
	
	public KBSearchDataListAdapter(Activity ctx,List<KnowledgeItem> knowledges,List<KQuestionItem> kquestions){
		mKnowledges=knowledges;
		mKquestions=kquestions;
		this.ctx = ctx;
	}

	@Override
	public int getCount() {
		return mKnowledges.size()+ mKquestions.size();
	}

	@Override
	public Object getItem(int position) {
	     // With 3 knowledge items and 2 questions, positions 0 to 2 return knowledge items and
	     // positions 3 and 4 return questions 0 and 1.
	     return position < mKnowledges.size() ? mKnowledges.get(position) : mKquestions.get(position-mKnowledges.size());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if(convertView == null){
			vh = new ViewHolder();
			convertView = View.inflate(ctx, R.layout.kp_result_item, null);
			vh.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			vh.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			
			convertView.setTag(vh);
		}else{
			vh = (ViewHolder) convertView.getTag();
		}
		// The title appears on the row at index mKnowledges.size(), which is position 0 when there
		// are no knowledge items; with no questions no row reaches that index, so no title shows.
		if(position == mKnowledges.size()){
			vh.tv_title.setVisibility(View.VISIBLE);
		}else{
			vh.tv_title.setVisibility(View.GONE);
		}
		if(position < mKnowledges.size()){
			KnowledgeItem item = mKnowledges.get(position);
			vh.tv_content.setText(item.subcatname);
			vh.tv_content.setTag(item.subcatcode);
		}else{
			KQuestionItem item = mKquestions.get(position-mKnowledges.size());
			vh.tv_content.setText(item.quesdesc);
			vh.tv_content.setTag(item.id);
		}
		
		
		return convertView;
	}
	/**
	 * 布局实例
	 */
	class ViewHolder{		
		 TextView tv_content;
		 TextView tv_title;
	}
	
	

}
