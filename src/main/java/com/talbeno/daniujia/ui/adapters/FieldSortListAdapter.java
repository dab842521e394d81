/*
 * An adapter for first-level categories showing an icon and a name. On every bind it also writes
 * the category code into the row's Holder, so a click handler can read the code and name from the
 * tag without looking up the list.
 */
package com.talbeno.daniujia.ui.adapters;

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

/**
 * 领域一级分类列表，行的holder带着分类码和分类名供点击使用
 */
public class FieldSortListAdapter extends BaseAdapter {
	private List<FirstLvlItem> mFirstLvlItems;

	public FieldSortListAdapter(List<FirstLvlItem> firstLvlItems) {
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
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = SysUtil.inflate(R.layout.field_sort_list_item);
			holder.iconIv = (ImageView) convertView.findViewById(R.id.icon);
			holder.nameTv = (TextView) convertView.findViewById(R.id.name);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		FirstLvlItem item = mFirstLvlItems.get(position);
		// Set on every bind, not only when inflating, so a recycled row carries the code of the
		// item it now shows.
		holder.catcode = item.catcode;
		DisplayUtil.display(holder.iconIv, item.iconurl);
		holder.nameTv.setText(item.name);
		return convertView;
	}

	public class Holder {
		ImageView iconIv;
		public TextView nameTv;
		public int catcode;
	}
}
