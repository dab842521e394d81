/*
 * An adapter for second-level categories, with a name and a check box on each row. The checked
 * state is held by row position in a SparseBooleanArray and not on the items, and setChecked
 * updates it and redraws. The holder's public check box lets click handlers reach it.
 */
package com.talbeno.daniujia.ui.adapters;

import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.domain.resp.KBVo.SecondLvlItem;
import com.talbeno.daniujia.utils.SysUtil;

import java.util.List;

/**
 * 领域二级分类列表，已关注的行打勾
 */
public class FieldSortDetailListAdapter extends BaseAdapter {
	private List<SecondLvlItem> mSecondLvlItems;
	/**
	 * 按行位置记录是否已关注
	 */
	private SparseBooleanArray mCheckedArray = new SparseBooleanArray();

	public FieldSortDetailListAdapter(List<SecondLvlItem> secondLvlItems) {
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = SysUtil.inflate(R.layout.field_sort_detail_list_item);
			holder.nameTv = (TextView) convertView.findViewById(R.id.name);
			holder.cb = (CheckBox) convertView.findViewById(R.id.cb);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.nameTv.setText(mSecondLvlItems.get(position).name);
		// An unset position reads as false, so rows start unchecked until setChecked marks them.
		holder.cb.setChecked(mCheckedArray.get(position));
		return convertView;
	}

	/**
	 * 设置某行的关注状态并刷新
	 */
	public void setChecked(boolean checked, int position) {
		// The state is keyed by position, so changing the item list's order or contents would
		// leave the marks on the wrong rows.
		mCheckedArray.put(position, checked);
		notifyDataSetChanged();
	}

	public class Holder {
		TextView nameTv;
		public CheckBox cb;
	}
}
