/*
 * Shows saved search history strings newest first and keeps them in a preference stored as a JSON
 * list. add and clear update both the in-memory list and the preference before the view refreshes.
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

public class ConsultHistoryListAdapter extends BaseAdapter {
    private Activity mCtx;
    private List<String> mHistoryList;

    public ConsultHistoryListAdapter(Activity act, List<String> historyList){
        mCtx = act;
        mHistoryList = historyList;
    }

    @Override
    public int getCount() {
        return mHistoryList.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions are reversed so the most recently added entry comes first; with 3 entries,
        // position 0 reads index 2.
        return mHistoryList.get(mHistoryList.size() - 1 - position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh TextView is built on every call; convertView is not reused.
        TextView tv = new TextView(mCtx);
        tv.setPadding(ScreenUtils.dip2px(10), 0, 0, 0);
        tv.setHeight(ScreenUtils.dip2px(40));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setTextColor(SysUtil.getColor(R.color.grey_darker));
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setBackgroundResource(R.drawable.selector_white_grey);
        String history = (String) getItem(position);
        tv.setText(history);
        return tv;
    }

    public void add(String content){
        // When the preference exists, the list field is replaced by the stored list and a
        // duplicate stops the add; with no preference the entry is appended to the current list
        // unchecked.
        String rawJson = SysUtil.getPref("com.talbeno.daniujia.pref.CONSULT_SEARCH_HISTORY");
        if (rawJson != null){
            mHistoryList = JsonUtil.json2List(rawJson, String.class);
            if (mHistoryList.contains(content)){
                return;
            }
        }
        mHistoryList.add(content);
        SysUtil.savePref("com.talbeno.daniujia.pref.CONSULT_SEARCH_HISTORY", JsonUtil.list2Json(mHistoryList));
        notifyDataSetChanged();
    }

    public void clear() {
        mHistoryList.clear();
        notifyDataSetChanged();
        // The preference is removed, so the next add starts from the in-memory list.
        SysUtil.removePref("com.talbeno.daniujia.pref.CONSULT_SEARCH_HISTORY");
    }
}
