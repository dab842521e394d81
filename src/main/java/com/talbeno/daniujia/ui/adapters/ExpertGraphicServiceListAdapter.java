/*
 * Binds a list of expert service records into reusable rows, each showing order number, date,
 * question, asker, status text and score. A row's views are inflated once and cached in a Holder
 * kept as the row's tag. The two button listeners are attached only at inflate time and read their
 * record from the button's tag, so getView must re-tag the buttons on every bind. The record's
 * status decides which buttons show. Status 3 opens the chat history or the answer editor, and 0
 * or 1 opens a live chat. addItems appends further records to the list given to the constructor.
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
import com.talbeno.daniujia.activity.ChatHistoryActivity;
import com.talbeno.daniujia.activity.QaEditActivity;
import com.talbeno.daniujia.domain.OtherInfo;
import com.talbeno.daniujia.domain.resp.ExpertServiceRecordVo;
import com.talbeno.daniujia.managers.UIHelper;
import com.talbeno.daniujia.utils.DateUtil;

import java.util.List;

public class ExpertGraphicServiceListAdapter extends BaseAdapter {
	private Activity mCtx;
	/**
	 * Held by reference, so the caller's list and this adapter share the same records; addItems
	 * grows both.
	 */
	private List<ExpertServiceRecordVo.ServiceItem> mServiceList;

	public ExpertGraphicServiceListAdapter(Activity act, List<ExpertServiceRecordVo.ServiceItem> services) {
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
		// The id is just the position, so it does not follow a record if the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			// Runs only for a fresh row; recycled rows skip the inflate and lookups and reuse the
			// cached Holder.
			convertView = LayoutInflater.from(mCtx).inflate(R.layout.expert_graphic_service_list_item, null);
			holder.orderNOTv = (TextView) convertView.findViewById(R.id.order_no);
			holder.dateTv = (TextView) convertView.findViewById(R.id.date);
			holder.contentTv = (TextView) convertView.findViewById(R.id.content);
			holder.askerTv = (TextView) convertView.findViewById(R.id.asker);
			holder.statusTv = (TextView) convertView.findViewById(R.id.status);
			holder.scoreTv = (TextView) convertView.findViewById(R.id.score);
			holder.lookupBtn = (Button) convertView.findViewById(R.id.detail);
			holder.arrangeBtn = (Button) convertView.findViewById(R.id.btn_qa_arrange);
			// Set once per inflated row, so it cannot capture position; it reads whatever record
			// getView last tagged onto the button.
			holder.lookupBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ExpertServiceRecordVo.ServiceItem tag = (ExpertServiceRecordVo.ServiceItem) v.getTag();
					// Status 3 opens the history by service id, 0 or 1 opens a chat with the
					// counterpart built from the obj_ fields, and any other status does nothing.
					if (tag.status == 3) {
						Intent it = new Intent(mCtx, ChatHistoryActivity.class);
						it.putExtra("com.talbeno.daniujia.extra.SERVICE_ID", tag.id);
						mCtx.startActivity(it);
					} else if (tag.status == 0 || tag.status == 1) {
						OtherInfo otherInfo = new OtherInfo(tag.chatid, tag.obj_id, tag.obj_username, tag.obj_name, tag.obj_imgurl, tag.obj_identity);
						UIHelper.gotoChat(mCtx, otherInfo, null);
					}
				}
			});
			holder.arrangeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ExpertServiceRecordVo.ServiceItem tag = (ExpertServiceRecordVo.ServiceItem) v.getTag();
					Intent it = new Intent(mCtx, QaEditActivity.class);
					it.putExtra("com.talbeno.daniujia.extra.QUESTION", tag.servcontent);
					it.putExtra("com.talbeno.daniujia.extra.SERVICE_ID", tag.id);
					mCtx.startActivity(it);

				}
			});

			// Storing the Holder lets the else branch below recover the cached views without
			// findViewById.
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
		// Appending an empty string makes the score a String, so setText never reads it as a
		// resource id.
		holder.scoreTv.setText(item.score + "");
		// Re-tagged on every bind because a recycled button would otherwise still point at the
		// record of an earlier row.
		holder.lookupBtn.setTag(mServiceList.get(position));
		// Every branch sets visibility on both buttons, since a reused row may still carry another
		// status's visibility.
		if (item.status == 3) {
			holder.lookupBtn.setText("查看详情");
			holder.lookupBtn.setVisibility(View.VISIBLE);
			// The arrange button is tagged only here, the one branch where it is visible and can
			// be clicked.
			holder.arrangeBtn.setTag(mServiceList.get(position));
			holder.arrangeBtn.setVisibility(View.VISIBLE);
		} else if (item.status == 0 || item.status == 1) {
			holder.lookupBtn.setText("去回答");
			holder.lookupBtn.setVisibility(View.VISIBLE);
			holder.arrangeBtn.setVisibility(View.GONE);
		} else {
			holder.arrangeBtn.setVisibility(View.GONE);
			holder.lookupBtn.setVisibility(View.GONE);
		}

		return convertView;
	}

	public void addItems(List<ExpertServiceRecordVo.ServiceItem> services) {
		mServiceList.addAll(services);
		// Makes the list view re-query getCount and rebind rows so the appended records appear.
		notifyDataSetChanged();
	}

	class Holder {
		TextView orderNOTv;
		TextView dateTv;
		TextView contentTv;
		TextView askerTv;
		TextView statusTv;
		Button lookupBtn;
		Button arrangeBtn;
		TextView scoreTv;
	}
}
