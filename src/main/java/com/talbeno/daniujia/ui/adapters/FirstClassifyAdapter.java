/*
 * An adapter for first-level categories where only the row at mChkPosition is drawn as chosen,
 * with a white background and blue text, and every other row gets a grey background and dark text.
 * Rows are recycled through a tagged ViewHolder. setCheckPosition moves the highlight and redraws
 * the whole list.
 */
package com.talbeno.daniujia.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.domain.resp.FirstLevClassifyVo;
import com.talbeno.daniujia.utils.SysUtil;

import java.util.List;

/**
 * Lists first-level categories; the chosen row has a white background and blue text.
 */
public class FirstClassifyAdapter extends BaseAdapter {
    private Context mCtx;
    private List<FirstLevClassifyVo.Category> mFirstLvlItems;
    /**
     * Starts at 0, since the screen preselects the first category.
     */
    private int mChkPosition = 0;

    public FirstClassifyAdapter(Context ctx, List<FirstLevClassifyVo.Category> firstLvlItems){
        mCtx = ctx;
        mFirstLvlItems = firstLvlItems;
    }
    @Override
    public int getCount() {
        return mFirstLvlItems.size();
    }
    @Override
    public Object getItem(int position) {
        return mFirstLvlItems.get(position);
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
            // Inflated with a null parent, so the row layout's root layout params are not applied.
            convertView = LayoutInflater.from(mCtx).inflate(R.layout.classify_first_lvl_list_item, null);
            vh.tv_desc = (TextView) convertView.findViewById(R.id.desc);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        vh.tv_desc.setText(mFirstLvlItems.get(position).name);
        // Both branches set both colors, because a recycled view would otherwise keep the
        // highlight of the row it showed before.
        if(position == mChkPosition){
            convertView.setBackgroundColor(SysUtil.getColor(R.color.white));
            vh.tv_desc.setTextColor(SysUtil.getColor(R.color.theme_blue));
        } else {
            convertView.setBackgroundColor(SysUtil.getColor(R.color.bg_grey));
            vh.tv_desc.setTextColor(SysUtil.getColor(R.color.grey_darkest));
        }
        return convertView;
    }
    /**
     * Redraws the list so that only the row at pos shows as chosen.
     */
    public void setCheckPosition(int pos){
        // A position outside the list, such as -1, leaves no row highlighted.
        mChkPosition = pos;
        notifyDataSetChanged();
    }
    class ViewHolder{
        TextView tv_desc;
    }
}
