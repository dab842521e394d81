/*
 * Binds expert service records for chat-based services into reusable rows. Besides the common
 * order fields, each row shows two values formatted with the _minutes string, taken from servcnt
 * and servicetime. Row views are inflated once and cached in a Holder set as the row's tag. Click
 * listeners are attached only at inflate time and take their record from the clicked view's tag,
 * which getView sets for whichever control the status makes visible. Status 0 or 1 offers a call
 * that opens a chat, status 3 offers the answer editor, and other statuses hide both. addItems
 * appends to the constructor's list and refreshes.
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

public class ExpertNetServiceListAdapter extends BaseAdapter {
	private Activity mCtx;
	/**
	 * The caller's list, held by reference; addItems appends to it, so both sides see the same
	 * records.
	 */
	private List<ExpertServiceRecordVo.ServiceItem> mServiceList;

	public ExpertNetServiceListAdapter(Activity act, List<ExpertServiceRecordVo.ServiceItem> services) {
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
		// Position doubles as the id, so ids are not stable when records are added in front.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			// Only for a fresh row; a recycled row reuses its Holder and keeps its listeners.
			convertView = LayoutInflater.from(mCtx).inflate(R.layout.expert_net_service_list_item, null);
			holder.orderNOTv = (TextView) convertView.findViewById(R.id.order_no);
			holder.dateTv = (TextView) convertView.findViewById(R.id.date);
			holder.contentTv = (TextView) convertView.findViewById(R.id.content);
			holder.askerTv = (TextView) convertView.findViewById(R.id.asker);
			holder.statusTv = (TextView) convertView.findViewById(R.id.status);
			holder.scoreTv = (TextView) convertView.findViewById(R.id.score);
			holder.chatTotalLenTv = (TextView) convertView.findViewById(R.id.chat_total_length);
			holder.chatTimeTv = (TextView) convertView.findViewById(R.id.chat_time);
			holder.tvCall = (TextView) convertView.findViewById(R.id.tv_call);
			holder.btnArrange = (Button) convertView.findViewById(R.id.btn_qa_arrange);
			// Attached once per inflated row, so the record comes from the view's tag rather than
			// a captured position.
			holder.tvCall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ExpertServiceRecordVo.ServiceItem tag = (ExpertServiceRecordVo.ServiceItem) v.getTag();
					// The chat counterpart is assembled from the record's chatid and obj_ fields
					// and handed to UIHelper.gotoChat.
					OtherInfo otherInfo = new OtherInfo(tag.chatid, tag.obj_id, tag.obj_username, tag.obj_name, tag.obj_imgurl, tag.obj_identity);
					UIHelper.gotoChat(mCtx, otherInfo, null);
				}
			});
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
		// The score is concatenated with an empty string so setText receives text, not an int
		// resource id.
		holder.scoreTv.setText(item.score + "");
		// Both durations go through the same _minutes format string, one with servcnt and one with
		// servicetime.
		holder.chatTotalLenTv.setText(SysUtil.getString(R.string._minutes, item.servcnt));
		holder.chatTimeTv.setText(SysUtil.getString(R.string._minutes, item.servicetime));

		// Both controls get explicit visibility in every branch because recycled rows keep the
		// state of their previous record.
		if (item.status == 3) {
			holder.tvCall.setVisibility(View.GONE);
			// Tagged only when visible, so the tag the listener reads always belongs to the
			// current row.
			holder.btnArrange.setTag(mServiceList.get(position));
			holder.btnArrange.setVisibility(View.VISIBLE);
		} else if (item.status == 0 || item.status == 1) {
			holder.tvCall.setVisibility(View.VISIBLE);
			// The call control is re-tagged on each bind in this branch, where it is the only
			// visible action.
			holder.tvCall.setTag(mServiceList.get(position));
			holder.btnArrange.setVisibility(View.GONE);
		} else {
			holder.tvCall.setVisibility(View.GONE);
			holder.btnArrange.setVisibility(View.GONE);
		}

		return convertView;
	}

	public void addItems(List<ExpertServiceRecordVo.ServiceItem> services) {
		mServiceList.addAll(services);
		// Triggers a rebind so the appended records show up in the list.
		notifyDataSetChanged();
	}

	class Holder {
		TextView orderNOTv;
		TextView dateTv;
		TextView contentTv;
		TextView askerTv;
		TextView statusTv;
		TextView scoreTv;
		TextView chatTotalLenTv;
		TextView chatTimeTv;
		TextView tvCall;
		Button btnArrange;
	}
}
