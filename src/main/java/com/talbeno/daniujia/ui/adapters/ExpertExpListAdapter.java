/*
 * Fills work-history rows, one per record, inflating each row once and reusing its view holder.
 * Each row shows the period from entry to leaving, the employer and the position.
 */
package com.talbeno.daniujia.ui.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.domain.resp.ExpertExpVo.ExpItem;
import com.talbeno.daniujia.utils.DateUtil;
import com.talbeno.daniujia.utils.SysUtil;

import java.util.List;

public class ExpertExpListAdapter extends BaseAdapter {
	private List<ExpItem> mExpList;

	public ExpertExpListAdapter(List<ExpItem> careers) {
		mExpList = careers;
	}

	@Override
	public int getCount() {
		return mExpList.size();
	}

	@Override
	public Object getItem(int position) {
		return mExpList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Rows are identified by position only.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = SysUtil.inflate(R.layout.expert_exp_list_item);
			holder.dateTv = (TextView) convertView.findViewById(R.id.date);
			holder.cmpTv = (TextView) convertView.findViewById(R.id.cmp);
			holder.positionTv = (TextView) convertView.findViewById(R.id.position);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		ExpItem item = mExpList.get(position);
		// Entry and leave dates are formatted the same way and joined with " - ".
		holder.dateTv.setText(new StringBuilder(String.valueOf(DateUtil.formatWorkExpDate(item.entrytime))).append(" - ")
				.append(DateUtil.formatWorkExpDate(item.turnovertime)).toString());
		// Shows name when it is not null and otherwise falls back to companyname; an empty name is
		// still shown as is.
		holder.cmpTv.setText(item.name == null ? item.companyname : item.name);
		holder.positionTv.setText(item.position);
		return convertView;
	}

	class Holder {
		TextView dateTv;
		TextView cmpTv;
		TextView positionTv;

	}

}
