/*
 * Bottom dialog listing coupons with a single radio selection. The adapter renders each GiftItem's
 * value and formatted deadline, and a row tap moves mCurrentCheckedPos and redraws the list. The
 * confirm button hands the chosen position and its value to the click listener in a Bundle, and
 * any button click then dismisses the dialog. The selected index starts at the caller's initPos
 * and is read straight from the coupon list, so it must stay inside the list's bounds.
 */
package com.talbeno.daniujia.dlgs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.domain.resp.ServeVo;
import com.talbeno.daniujia.utils.DateUtil;
import com.talbeno.daniujia.utils.SysUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 优惠券Dialog
 * 
 */
public class CouponDlg extends BaseBottomDialog implements View.OnClickListener {

	private ListView mListView;
	private MyAdapter mAdapter;

	/**
	 * Records the holder last bound at each position; a row recycled to a new position is stored
	 * again under that position.
	 */
	private Map<Integer, Holder> mHolderMap = new HashMap<Integer, Holder>();

	/** 优惠劵列表 */
	private List<ServeVo.GiftItem> mCouponList;

	/**
	 * Index into mCouponList of the selected coupon; starts at initPos and is changed only by
	 * setChecked.
	 */
	private int mCurrentCheckedPos;

	public CouponDlg(Activity context, List<ServeVo.GiftItem> gifts, int initPos) {
		super(context, SysUtil.inflate(R.layout.dlg_bottom_coupon));
		mCouponList = gifts;
		mCurrentCheckedPos = initPos;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mListView = (ListView) mView.findViewById(R.id.list);

		mView.findViewById(R.id.confirm).setOnClickListener(this);
		mView.findViewById(R.id.cancel).setOnClickListener(this);

		mAdapter = new MyAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setChecked(position);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirm:
			// Example: with initPos 0 and row 2 tapped, the bundle carries POSITION 2 and the
			// value of coupon 2. The value is read even when no listener is set.
			float chooseMoney = getChosenMoney();
			if (mClickListener != null) {
				Bundle bundle = new Bundle();
				bundle.putInt("com.talbeno.daniujia.extra.POSITION", mCurrentCheckedPos);
				bundle.putFloat("com.talbeno.daniujia.extra.COUPON_TOTAL_MONEY", chooseMoney);
				mClickListener.onOK(bundle);
			}
			break;
		}
		// Reached for both confirm and cancel, so either button closes the dialog.
		dismiss();
	}

	public void setChecked(int position) {
		mCurrentCheckedPos = position;
		// Before onCreate the adapter is null, so the position is only stored and shows once the
		// list is first drawn.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reads the value of the checked coupon from the list, whether or not its row is shown.
	 */
	public float getChosenMoney() {
		// An empty list or a position outside it makes get throw IndexOutOfBoundsException.
		return mCouponList.get(mCurrentCheckedPos).value;
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mCouponList.size();
		}

		@Override
		public Object getItem(int position) {
			return mCouponList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// A recycled row keeps its Holder in the view tag, so the child views are looked up
			// only when a row is first inflated.
			if (convertView == null) {
				holder = new Holder();
				convertView = SysUtil.inflate(R.layout.dlg_bottom_coupon_list_item);
				holder.moneyTv = (TextView) convertView.findViewById(R.id.money);
				holder.expireTv = (TextView) convertView.findViewById(R.id.expire);
				holder.radioBtn = (RadioButton) convertView.findViewById(R.id.radio);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			mHolderMap.put(position, holder);
			ServeVo.GiftItem item = mCouponList.get(position);
			holder.money = item.value;
			// Concatenation prints the float as Java formats it; a value of 10 shows as 10.0.
			holder.moneyTv.setText(item.value + "");
			holder.expireTv.setText(DateUtil.formatCouponDate(item.deadtime));
			
			// Both branches set the radio button because a recycled row may still show the check
			// from its previous position.
			if (position == mCurrentCheckedPos) {
				holder.radioBtn.setChecked(true);
			} else {
				holder.radioBtn.setChecked(false);
			}
			
			return convertView;
		}
	}

	class Holder {
		TextView moneyTv;
		TextView expireTv;
		/** 金额 */
		float money;

		RadioButton radioBtn;
	}
}
