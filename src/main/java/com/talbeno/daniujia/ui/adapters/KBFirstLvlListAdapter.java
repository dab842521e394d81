/*
 * Lists first-level knowledge categories with an icon and a name, highlighting one checked row
 * with a visible indicator and a white background while every other row gets a grey background and
 * a hidden indicator. setCheckedPosition moves the highlight and redraws the list; because
 * mChkPosition starts at 0, the first row is highlighted until it is called. Each row's Holder
 * also records the item's catcode, so code holding the row view can read the category from its
 * tag.
 */
package com.talbeno.daniujia.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.domain.resp.KBVo.FirstLvlItem;
import com.talbeno.daniujia.utils.DisplayUtil;
import com.talbeno.daniujia.utils.SysUtil;

import java.util.List;

public class KBFirstLvlListAdapter extends BaseAdapter {
	private Context mCtx;
	private List<FirstLvlItem> mFirstLvlItems;
	/**
	 * Compared with each position in getView; a value outside 0 to count minus 1 leaves no row
	 * highlighted.
	 */
	private int mChkPosition;
	
	
	public KBFirstLvlListAdapter(Activity act,List<FirstLvlItem> firstLvlItems){
		mCtx=act;
		mFirstLvlItems=firstLvlItems;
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
		Holder holder=null;
		if(convertView==null){
			holder=new Holder();
			convertView=LayoutInflater.from(mCtx).inflate(R.layout.kb_first_lvl_list_item,null);
			holder.indicatorIv=(ImageView)convertView.findViewById(R.id.indicator);
			holder.iconIv=(ImageView) convertView.findViewById(R.id.icon);
			holder.descTv=(TextView) convertView.findViewById(R.id.desc);
			convertView.setTag(holder);
		}else{
			holder=(Holder) convertView.getTag();
		}
		// Both branches set visibility and colour because a recycled row may still carry the
		// previous row's highlight.
		if(mChkPosition==position ){
			holder.indicatorIv.setVisibility(View.VISIBLE);
			convertView.setBackgroundColor(SysUtil.getColor(R.color.white));
		}else{
			holder.indicatorIv.setVisibility(View.GONE);
			convertView.setBackgroundColor(SysUtil.getColor(R.color.bg_grey));
		}
		
		FirstLvlItem item=mFirstLvlItems.get(position);
		holder.catcode=item.catcode;
		DisplayUtil.display(holder.iconIv, item.iconurl);
		holder.descTv.setText(item.name);
		return convertView;
	}

	public void setCheckedPosition(int pos){
		mChkPosition=pos;
		notifyDataSetChanged();
	}
	
	
	
	public class Holder{
		ImageView indicatorIv;
		ImageView iconIv;
		TextView descTv;
		public int catcode;
	}
	
}
