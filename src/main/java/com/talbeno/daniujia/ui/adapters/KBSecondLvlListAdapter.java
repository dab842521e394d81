/*
 * Lists second-level knowledge categories as centred text rows built in code on every getView
 * call, each with 22dp padding on all sides and 17sp text. The row's tag holds the item's
 * subcategory code rather than its displayed name.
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
import com.talbeno.daniujia.domain.resp.KBVo.SecondLvlItem;
import com.talbeno.daniujia.utils.ScreenUtils;
import com.talbeno.daniujia.utils.SysUtil;

import java.util.List;

public class KBSecondLvlListAdapter extends BaseAdapter {
	private Activity mCtx;
	private List<SecondLvlItem> mSecondLvlItemList;
	
	public KBSecondLvlListAdapter(Activity act,List<SecondLvlItem> secondLvlItemList){
		mCtx=act;
		mSecondLvlItemList=secondLvlItemList;
	}
	
	@Override
	public int getCount() {
	   return mSecondLvlItemList.size();
	}

	@Override
	public Object getItem(int position) {
		return mSecondLvlItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so it changes whenever the list order changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SecondLvlItem secondLvlItem=mSecondLvlItemList.get(position);
		TextView tv=new TextView(mCtx);
		// One pixel value converted from 22dp is used for all four sides, so the spacing is even
		// and scales with screen density.
		int padding=ScreenUtils.dip2px(22);
		tv.setPadding(padding, padding, padding, padding);
		tv.setBackgroundResource(R.drawable.selector_white_grey);
		tv.setTextColor(SysUtil.getColor(R.color.grey_darkest)); 
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		tv.setGravity(Gravity.CENTER);
		tv.setText(secondLvlItem.name);
		tv.setTag(secondLvlItem.subcatcode);
		return tv;
	}

}
