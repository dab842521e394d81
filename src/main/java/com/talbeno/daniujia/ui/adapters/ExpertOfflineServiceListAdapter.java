/*
 * Binds expert service records for offline consultations into reusable rows. Each row shows the
 * common order fields plus a consultation length formatted from servcnt with the _hours string. A
 * row's views are inflated once and cached in a Holder kept as its tag. The listeners attached at
 * that time read their record from the button's tag, which getView refreshes for whichever button
 * is visible. Status 0 or 1 shows a chat button and status 3 shows the answer-editor button. Any
 * other status hides both. addItems appends to the list passed in and asks the list view to
 * redraw.
 */
package com.talbeno.daniujia.ui.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.activity.QaEditActivity;
import com.talbeno.daniujia.domain.OtherInfo;
import com.talbeno.daniujia.domain.resp.ExpertServiceRecordVo;
import com.talbeno.daniujia.managers.UIHelper;
import com.talbeno.daniujia.utils.DateUtil;
import com.talbeno.daniujia.utils.SysUtil;

import java.util.List;

public class ExpertOfflineServiceListAdapter extends BaseAdapter {
	private Activity mCtx;
	/**
	 * Shared with the caller by reference; addItems appends to it directly.
	 */
	private List<ExpertServiceRecordVo.ServiceItem> mServiceList;

	public ExpertOfflineServiceListAdapter(Activity act, List<ExpertServiceRecordVo.ServiceItem> services) {
		mCtx = act;
		mServiceList = services;

	}

	@Override
	public int getCount() {
		return mServiceList.size();
	}

	@Override
	public Object getItem(int position) {
		return mServiceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id equals the position, so it identifies a slot, not a record.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			// Inflation and view lookups happen only for a fresh row; recycled rows come through
			// the else branch with their listeners already attached.
			convertView = LayoutInflater.from(mCtx).inflate(R.layout.expert_offline_service_list_item, null);
			holder.orderNOTv = (TextView) convertView.findViewById(R.id.order_no);
			holder.dateTv = (TextView) convertView.findViewById(R.id.date);
			holder.contentTv = (TextView) convertView.findViewById(R.id.content);
			holder.askerTv = (TextView) convertView.findViewById(R.id.asker);
			holder.statusTv = (TextView) convertView.findViewById(R.id.status);
			holder.consultTimeTv = (TextView) convertView.findViewById(R.id.consult_time);
			holder.scoreTv = (TextView) convertView.findViewById(R.id.score);
			holder.lookBtn = (Button) convertView.findViewById(R.id.detail);
			holder.btnArrange = (Button) convertView.findViewById(R.id.btn_qa_arrange);

			// The chat listener builds the counterpart from the tagged record's chatid and obj_
			// fields, so it always uses the record of the row last bound to this view.
			holder.lookBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ExpertServiceRecordVo.ServiceItem tag = (ExpertServiceRecordVo.ServiceItem) v.getTag();
					OtherInfo otherInfo = new OtherInfo(tag.chatid, tag.obj_id, tag.obj_username, tag.obj_name, tag.obj_imgurl, tag.obj_identity);
					UIHelper.gotoChat(mCtx, otherInfo, null);
				}
			});
			// Passes the record's id and question to QaEditActivity; the record comes from the tag
			// set in the status 3 branch.
			holder.btnArrange.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ExpertServiceRecordVo.ServiceItem tag = (ExpertServiceRecordVo.ServiceItem) v.getTag();
					Intent it = new Intent(mCtx, QaEditActivity.class);
					it.putExtra("com.talbeno.daniujia.extra.SERVICE_ID", tag.id);
					it.putExtra("com.talbeno.daniujia.extra.QUESTION", tag.servcontent);
					mCtx.startActivity(it);

				}
			});
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		ExpertServiceRecordVo.ServiceItem item = mServiceList.get(position);

		holder.orderNOTv.setText(item.orderno);
		holder.dateTv.setText(DateUtil.formatOrderDate(item.createtime));
		holder.contentTv.setText(item.servcontent);
		holder.askerTv.setText(item.asker);
		holder.statusTv.setText(item.getStatus());
		// servcnt is shown through the _hours format string here, unlike the minute-based display
		// used for chat services.
		holder.consultTimeTv.setText(SysUtil.getString(R.string._hours, item.servcnt));
		// The empty-string concatenation turns the score into text so setText does not take it as
		// a resource id.
		holder.scoreTv.setText(item.score + "");
		// Each branch sets both buttons' visibility and tags only the visible one, since a
		// recycled row may still show a previous record's buttons.
		if (item.status == 0 || item.status == 1) {
			// The label is set on every bind in this branch; this adapter never changes it
			// elsewhere.
			holder.lookBtn.setText("去聊聊");
			holder.lookBtn.setTag(mServiceList.get(position));
			holder.lookBtn.setVisibility(View.VISIBLE);
			holder.btnArrange.setVisibility(View.GONE);
		} else if (item.status == 3) {
			holder.btnArrange.setVisibility(View.VISIBLE);
			holder.btnArrange.setTag(mServiceList.get(position));
			holder.lookBtn.setVisibility(View.GONE);
		} else {
			holder.lookBtn.setVisibility(View.GONE);
			holder.btnArrange.setVisibility(View.GONE);
		}

		return convertView;
	}

	public void addItems(List<ExpertServiceRecordVo.ServiceItem> services) {
		mServiceList.addAll(services);
		// Needed so the list view re-queries getCount and shows the appended records.
		notifyDataSetChanged();
	}

	class Holder {
		TextView orderNOTv;
		TextView dateTv;
		TextView contentTv;
		TextView askerTv;
		TextView statusTv;
		TextView consultTimeTv;
		TextView scoreTv;
		Button lookBtn;
		Button btnArrange;
	}
}
