/*
 * Shows search history strings, newest first. getItem reads the list from its end, so entries
 * appended last appear at the top. add reloads the history persisted as JSON under a preference
 * key, returns early on a duplicate, and otherwise appends, saves and refreshes. clear empties the
 * list and removes the preference.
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

public class QuestionHistoryListAdapter extends BaseAdapter {
	private List<String> mHistoryList;
	private Activity mCtx;

	public QuestionHistoryListAdapter(Activity act, List<String> historyList) {
		this.mCtx = act;
		this.mHistoryList = historyList;
	}

	@Override
	public int getCount() {
		return mHistoryList.size();
	}

	@Override
	public Object getItem(int position) {
		// Maps positions in reverse. For example, with 3 entries, position 0 reads index 2 and
		// position 2 reads index 0.
		return mHistoryList.get(mHistoryList.size() - 1 - position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Builds a new TextView on every call, so convertView is never reused.
		TextView tv = new TextView(mCtx);
		tv.setPadding(ScreenUtils.dip2px(10), 0, 0, 0);
		tv.setHeight(ScreenUtils.dip2px(40));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
		tv.setTextColor(SysUtil.getColor(R.color.grey_darker));
		tv.setGravity(Gravity.CENTER_VERTICAL);

		tv.setBackgroundResource(R.drawable.selector_white_grey);
		// Reads through getItem so the reversed order applies.
		String history = (String) this.getItem(position);
		tv.setText(history);
		return tv;
	}

	public void add(String content) {
	    String rawJson = SysUtil.getPref("com.talbeno.daniujia.pref.QUESTION_SEARCH_HISTORY");
	    if (rawJson != null) {
	        // When the preference exists, the held list is replaced by the stored one. When it is
	        // absent, the current list is used.
	        mHistoryList = JsonUtil.json2List(rawJson, String.class);
	        if (mHistoryList.contains(content)) {
	            // A duplicate entry returns here without saving or refreshing.
	            return;
	        } 
	    } 
		
		mHistoryList.add(content);
		SysUtil.savePref(
		        "com.talbeno.daniujia.pref.QUESTION_SEARCH_HISTORY",
		        JsonUtil.list2Json(mHistoryList));
		this.notifyDataSetChanged();
	}

    public void clear() {
        mHistoryList.clear();
        notifyDataSetChanged();
        // The preference is removed as well, so a later add does not reload the old entries.
        SysUtil.removePref("com.talbeno.daniujia.pref.QUESTION_SEARCH_HISTORY");
    }

}
