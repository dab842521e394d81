/*
 * Lists knowledge points from a search as single text rows. Each getView call builds a new
 * TextView in code with 10dp left padding, 40dp height and 16sp text, without using convertView,
 * and tags it with the item's subcategory code.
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
import com.talbeno.daniujia.domain.resp.KBSearchResultVo.KnowledgeItem;
import com.talbeno.daniujia.utils.ScreenUtils;
import com.talbeno.daniujia.utils.SysUtil;

import java.util.List;

/**
 * 知识库搜索列表适配器
 */
public class KBSearchKnowledgeListAdapter extends BaseAdapter {
	private Activity mCtx;
	private List<KnowledgeItem> mKnowledgelist;
	
	public KBSearchKnowledgeListAdapter(Activity act,List<KnowledgeItem> knowledgelist){
		mCtx=act;
		mKnowledgelist=knowledgelist;
	}
	

	@Override
	public int getCount() {
		return mKnowledgelist.size();
	}

	@Override
	public Object getItem(int position) {
		return mKnowledgelist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		KnowledgeItem knowledge=mKnowledgelist.get(position);
		TextView tv=new TextView(mCtx);
		tv.setPadding(ScreenUtils.dip2px(10), 0, 0, 0);
		tv.setHeight(ScreenUtils.dip2px(40));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tv.setTextColor(SysUtil.getColor(R.color.grey_darker)); 
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setBackgroundResource(R.drawable.selector_white_grey);
		tv.setText(knowledge.subcatname);
		// The tag holds subcatcode rather than the displayed name, so code reading the row view
		// gets the code, not the text.
		tv.setTag(knowledge.subcatcode);
		return tv;
	}

}
