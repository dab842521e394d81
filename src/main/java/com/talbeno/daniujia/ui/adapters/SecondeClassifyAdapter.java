/*
 * Shows second-level categories as a single-choice list, each row holding a category name and an
 * indicator drawable that marks whether it is the checked row. The checked row is tracked as one
 * position that callers change through setCheckPosition, which then triggers a rebind of the
 * visible rows.
 */
package com.talbeno.daniujia.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.domain.resp.SecondLevClassifyVo;

import java.util.List;

public class SecondeClassifyAdapter extends BaseAdapter {
    private Context mCtx;
    private List<SecondLevClassifyVo.Category> mSecondLvlItems;
    /**
     * -1 means no row is checked, since no list position can equal it.
     */
    private int mChkPosition = -1;

    public SecondeClassifyAdapter(Context ctx, List<SecondLevClassifyVo.Category> secondLvlItems){
        mCtx = ctx;
        mSecondLvlItems = secondLvlItems;
    }
    @Override
    public int getCount() {
        return mSecondLvlItems.size();
    }
    @Override
    public Object getItem(int position) {
        return mSecondLvlItems.get(position);
    }
    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if(convertView == null){
            vh = new ViewHolder();
            convertView = LayoutInflater.from(mCtx).inflate(R.layout.classify_second_lvl_list_item, null);
            vh.iv_choose = (ImageView) convertView.findViewById(R.id.choose);
            vh.tv_desc = (TextView) convertView.findViewById(R.id.desc);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        vh.tv_desc.setText(mSecondLvlItems.get(position).name);
        // Both branches set the drawable, so a recycled row drops a stale checked state.
        if(position == mChkPosition){
            vh.iv_choose.setBackgroundResource(R.drawable.xuanze_h2x);
        } else {
            vh.iv_choose.setBackgroundResource(R.drawable.xuanze2x);
        }
        return convertView;
    }
    /**
     * Any position may be passed; a value outside the list simply leaves every row unchecked.
     */
    public void  setCheckPosition(int pos){
        mChkPosition = pos;
        notifyDataSetChanged();
    }
    class ViewHolder{
        ImageView iv_choose;
        TextView tv_desc ;
    }
}
