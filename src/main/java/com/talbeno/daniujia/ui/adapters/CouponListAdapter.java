/*
 * A coupon list adapter with three view types. Every row in the valid list uses one layout. In the
 * history list a row's status picks either the used or the expired layout. Rows share a Holder
 * with amount, title and expiry, and addItems adds a page to the same list that was passed in.
 */
package com.talbeno.daniujia.ui.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.domain.resp.CouponVo.GiftItem;
import com.talbeno.daniujia.utils.DateUtil;
import com.talbeno.daniujia.utils.SysUtil;

import java.util.List;

/**
 * 优惠券列表：可用券一种样式；历史券里已使用和已过期各一种样式
 */
public class CouponListAdapter extends BaseAdapter {
	private static final int TYPE_VALID = 0;//可用
	private static final int TYPE_USED = 1;//已使用
	private static final int TYPE_INVALID = 2;//已过期

	private List<GiftItem> mGifts;
	private boolean mIsHistory;

	public CouponListAdapter(List<GiftItem> gifts, boolean isHistory) {
		mGifts = gifts;
		mIsHistory = isHistory;
	}

	@Override
	public int getCount() {
		return mGifts.size();
	}

	@Override
	public Object getItem(int position) {
		return mGifts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Must cover the three TYPE_ values so the list keeps a separate recycle pool for each
		// layout.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		if (!mIsHistory) {
			// For a list that is not history, every row is valid whatever its status.
			return TYPE_VALID;
		}
		// 历史券：status 1 已使用，0 未使用即已过期
		return mGifts.get(position).status == 1 ? TYPE_USED : TYPE_INVALID;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			// The layout is chosen only when inflating. A recycled view comes from the pool for
			// this row's type, so its layout already matches.
			switch (getItemViewType(position)) {
			case TYPE_VALID:
				convertView = SysUtil.inflate(R.layout.coupon_list_item);
				break;
			case TYPE_USED:
				convertView = SysUtil.inflate(R.layout.coupon_history_list_item);
				break;
			// Covers TYPE_INVALID, the only other value getItemViewType returns.
			default:
				convertView = SysUtil.inflate(R.layout.coupon_invalid_list_item);
				break;
			}
			holder.moneyTv = (TextView) convertView.findViewById(R.id.money);
			holder.titleTv = (TextView) convertView.findViewById(R.id.title);
			holder.expireTv = (TextView) convertView.findViewById(R.id.expire);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		GiftItem item = mGifts.get(position);
		// Turned into a string first, since setText with an int would be read as a resource id.
		holder.moneyTv.setText(item.value + "");
		holder.titleTv.setText(item.title);
		holder.expireTv.setText(DateUtil.formatCouponDate(item.deadtime));
		return convertView;
	}

	/**
	 * 追加下一页
	 */
	public void addItems(List<GiftItem> gifts) {
		// Changes the list given to the constructor, so the caller's list grows as well.
		mGifts.addAll(gifts);
		notifyDataSetChanged();
	}

	class Holder {
		TextView moneyTv;
		TextView titleTv;
		TextView expireTv;
	}
}
