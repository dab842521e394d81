/*
 * Fills education rows from a list of records, inflating each row once and reusing its view
 * holder. Each row shows the study period as the start and end dates joined by a dash, then the
 * school, degree and major.
 */
package com.talbeno.daniujia.ui.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.domain.resp.ExpertEduVo.EduItem;
import com.talbeno.daniujia.utils.DateUtil;
import com.talbeno.daniujia.utils.SysUtil;

import java.util.List;

public class ExpertEduListAdapter extends BaseAdapter {
	private List<EduItem> mEduList;

	public ExpertEduListAdapter(List<EduItem> educations) {
		mEduList = educations;
	}

	@Override
	public int getCount() {
		return mEduList.size();
	}

	@Override
	public Object getItem(int position) {
		return mEduList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses each record's own id, so ids follow records rather than positions.
		return mEduList.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = SysUtil.inflate(R.layout.expert_edu_list_item);
			holder.dateTv = (TextView) convertView.findViewById(R.id.date);
			holder.schoolTv = (TextView) convertView.findViewById(R.id.school);
			holder.degreeTv = (TextView) convertView.findViewById(R.id.degree);
			holder.majorTv = (TextView) convertView.findViewById(R.id.major);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		EduItem item = mEduList.get(position);
		// Both dates go through the same formatter and are joined with " - "; String.valueOf makes
		// the start text a string before appending.
		holder.dateTv.setText(new StringBuilder(String.valueOf(DateUtil.formatWorkExpDate(item.begintime))).append(" - ")
				.append(DateUtil.formatWorkExpDate(item.endtime)).toString());
		holder.schoolTv.setText(item.schoolname);
		// Degree text comes from the record's getDegree accessor rather than a raw field.
		holder.degreeTv.setText(item.getDegree());
		holder.majorTv.setText(item.speciality);
		return convertView;
	}

	class Holder {
		TextView dateTv;
		TextView schoolTv;
		TextView degreeTv;
		TextView majorTv;

	}

}
