/*
 * Lists orders as rows. A null entry in the list marks where canceled orders begin.
 * addCanceledOrders appends that null marker followed by the canceled orders, and getView renders
 * the marker as a row that shows only the canceled tag. addItems appends orders whose ids are not
 * yet held. Rows are recycled through a Holder kept as the view tag, and the caller's list is kept
 * by reference.
 */
package com.talbeno.daniujia.ui.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.domain.resp.OrderVo;
import com.talbeno.daniujia.ui.views.imageview.RoundedImageView;
import com.talbeno.daniujia.utils.DisplayUtil;
import com.talbeno.daniujia.utils.ScreenUtils;
import com.talbeno.daniujia.utils.SysUtil;
import com.talbeno.daniujia.utils.WUtil;

import java.util.List;

public class OrderListAdapter extends BaseAdapter {
	private Activity mCtx;
	private List<OrderVo.OrderItem> mOrders;

	public OrderListAdapter(Activity act, List<OrderVo.OrderItem> orders) {
		this.mCtx = act;
		this.mOrders = orders;
	}

	@Override
	public int getCount() {
		return mOrders.size();
	}

	@Override
	public Object getItem(int position) {
		return mOrders.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The null marker row has no order, so it reports -1 as its id.
		return mOrders.get(position) == null ? -1 : mOrders.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;

		if (convertView == null) {
			holder = new Holder();

			convertView = LayoutInflater.from(mCtx).inflate(
					R.layout.order_list_item, null);
			holder.orderLayout = (LinearLayout) convertView
					.findViewById(R.id.order_layout);
			holder.canceledOrderTagLayout = (LinearLayout) convertView
					.findViewById(R.id.canceled_order_tag);
			holder.consultTypeTv = (TextView) convertView
					.findViewById(R.id.consult_type);
			holder.phoneTimeLenTv = (TextView) convertView
					.findViewById(R.id.phone_time_len);
			holder.avatarIv = (RoundedImageView) convertView
					.findViewById(R.id.avatar);
			holder.nameTv = (TextView) convertView.findViewById(R.id.name);
			holder.catnameTv = (TextView) convertView.findViewById(R.id.catname);
			holder.subcatnameTv = (TextView) convertView
					.findViewById(R.id.subcatname);
			holder.unitPriceTv = (TextView) convertView
					.findViewById(R.id.unit_price);
			holder.serviceCntTv = (TextView) convertView.findViewById(R.id.sum);
			holder.totalPriceTv = (TextView) convertView
					.findViewById(R.id.total_price);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		OrderVo.OrderItem item = mOrders.get(position);

		// canceled order
		if (item == null) {
			// A null entry is the marker added by addCanceledOrders, so only the canceled tag is
			// shown.
			holder.orderLayout.setVisibility(View.GONE);
			holder.canceledOrderTagLayout.setVisibility(View.VISIBLE);
		}

		// normal order
		else {
			// Both layouts are set on every bind because a recycled row may last have shown the
			// marker.
			holder.orderLayout.setVisibility(View.VISIBLE);
			holder.canceledOrderTagLayout.setVisibility(View.GONE);
			holder.consultTypeTv.setText(item.getServiceType());
			// Only servicetype 2 shows the phone time text, formatted with servicetime. Other
			// types hide it, so a recycled row does not keep an earlier value.
			if (item.servicetype == 2) {
				holder.phoneTimeLenTv.setVisibility(View.VISIBLE);
				holder.phoneTimeLenTv.setText(SysUtil.getString(
						R.string.have_phone_time_len, item.servicetime));
			} else {
				holder.phoneTimeLenTv.setVisibility(View.GONE);
			}
			// The avatar is loaded at a fixed 35 dp square, converted to pixels.
			DisplayUtil.display(item.imgurl)
					.resize(ScreenUtils.dip2px(35), ScreenUtils.dip2px(35))
					.into(holder.avatarIv);
			holder.nameTv.setText(item.name);
			holder.catnameTv.setText(item.catname);
			holder.subcatnameTv.setText(item.subcatname);
			holder.unitPriceTv.setText(item.getUnitPriceStr());
			holder.serviceCntTv.setText(item.getCountStr());
			// The total is a fixed prefix character followed by WUtil's string form of totalprice.
			holder.totalPriceTv.setText("\uffe5"
					+ WUtil.getFloatStr(item.totalprice));
		}

		return convertView;
	}

	class Holder {
		LinearLayout orderLayout;
		LinearLayout canceledOrderTagLayout;
		TextView consultTypeTv;
		TextView phoneTimeLenTv;
		RoundedImageView avatarIv;
		TextView nameTv;
		TextView catnameTv;
		TextView subcatnameTv;
		TextView unitPriceTv;
		TextView serviceCntTv;
		TextView totalPriceTv;
	}

	/**
	 * Adds one null marker per call, then the canceled orders, with no id check. Calling it twice
	 * adds two markers.
	 */
	public void addCanceledOrders(List<OrderVo.OrderItem> canceledOrderList) {
		mOrders.add(null);
		mOrders.addAll(canceledOrderList);
		notifyDataSetChanged();
	}

	public void addItems(List<OrderVo.OrderItem> orders) {
		this.listFilter(orders);
		notifyDataSetChanged();
	}

	/**
	 * Adds each order whose id is not yet in the list; the null separator from addCanceledOrders is
	 * skipped.
	 */
	private void listFilter(List<OrderVo.OrderItem> orders) {
		boolean needAdd = true;
		for (OrderVo.OrderItem order : orders) {
			for (OrderVo.OrderItem kept : mOrders) {
				// The null check skips the marker. Without it, reading id from the marker would
				// throw.
				if (kept != null && kept.id == order.id) {
					needAdd = false;
					break;
				}
			}
			if (needAdd) {
				mOrders.add(order);
			}
			// Resets the flag before the next incoming order.
			needAdd = true;
		}
	}
}
