/*
 * Shows knowledge-base search history as plain text rows and keeps it in step with a saved
 * preference that holds the list as JSON. add reloads the saved list, appends the entry unless
 * already saved, writes the list back and redraws; clear empties the list, redraws and removes the
 * preference. Rows are new TextViews built on every getView call.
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
import com.talbeno.daniujia.utils.JsonUtil;
import com.talbeno.daniujia.utils.ScreenUtils;
import com.talbeno.daniujia.utils.SysUtil;

import java.util.List;

/**
 * 知识库历史记录Adapter
 */
public class KBHistoryListAdapter extends BaseAdapter {
	private Activity mCtx;
	private List<String> mHistoryList;
	
	public KBHistoryListAdapter(Activity act,List<String> historyList){
		mCtx=act;
		mHistoryList=historyList;
	}

	@Override
	public int getCount() {
		return mHistoryList.size();
	}

	// newest entry first
	@Override
	public Object getItem(int position) {
		// With history [a, b, c], position 0 maps to index 2 and shows c.
		return mHistoryList.get(mHistoryList.size()-1-position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv=new TextView(mCtx);
		tv.setPadding(ScreenUtils.dip2px(10), 0, 0, 0);
		tv.setHeight(ScreenUtils.dip2px(40));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tv.setTextColor(SysUtil.getColor(R.color.grey_darker)); 
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setBackgroundResource(R.drawable.selector_white_grey);
		String history=(String)getItem(position);
		tv.setText(history);
		return tv;
	}
	
	public void add(String content){
		String rawJson=SysUtil.getPref("com.talbeno.daniujia.pref.KB_SEARCH_HISTORY");
		// When a saved list exists it replaces mHistoryList, so the constructor's list is no
		// longer used; without one, the entry is appended to the current list with no duplicate
		// check.
		if(rawJson!=null){
		   mHistoryList=JsonUtil.json2List(rawJson, String.class);
		   if(mHistoryList.contains(content)){return;}
		}
		
		mHistoryList.add(content);
		SysUtil.savePref("com.talbeno.daniujia.pref.KB_SEARCH_HISTORY",JsonUtil.list2Json(mHistoryList));
		notifyDataSetChanged();
	}
	
	
	public void clear(){
		mHistoryList.clear();
		notifyDataSetChanged();
		SysUtil.removePref("com.talbeno.daniujia.pref.KB_SEARCH_HISTORY");
	}

}
