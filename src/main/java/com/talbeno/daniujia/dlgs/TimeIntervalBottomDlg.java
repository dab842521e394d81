/*
 * Bottom sheet with two wheels of whole hours for a contact time range. On confirm the selected
 * start and end are joined with "-" and handed to the listener as one string. Cancel only closes
 * the sheet.
 */
package com.talbeno.daniujia.dlgs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.ui.views.wheelview.WheelView;
import com.talbeno.daniujia.utils.SysUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 联系时间段选择，结果如 "12:00-13:00"
 */
public class TimeIntervalBottomDlg extends BaseBottomDialog implements View.OnClickListener {

	/**
	 * One list backs both wheels, so index n stands for hour n on both.
	 */
	private List<String> mHours = new ArrayList<String>();
	private WheelView mStartWv;
	private WheelView mEndWv;

	public TimeIntervalBottomDlg(Activity context) {
		super(context, SysUtil.inflate(R.layout.dlg_bottom_time_interval));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Builds 24 entries from "00:00" to "23:00". Index 12 is "12:00", which the preset below
		// depends on.
		for (int h = 0; h < 24; h++) {
			mHours.add(String.format("%02d:00", h));
		}
		mStartWv = (WheelView) findViewById(R.id.wv_time_start);
		mEndWv = (WheelView) findViewById(R.id.wv_time_end);
		mStartWv.setAdapter(new ListWheelAdapter(mHours));
		mEndWv.setAdapter(new ListWheelAdapter(mHours));
		// 与页面默认值 12:00-13:00 一致
		mStartWv.setCurrentItem(12);
		mEndWv.setCurrentItem(13);

		findViewById(R.id.confirm).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.confirm && mClickListener != null) {
			// The wheels are read on their own, so start index 9 and end index 18 give
			// "09:00-18:00".
			mClickListener.onOK(mHours.get(mStartWv.getCurrentItem()) + "-" + mHours.get(mEndWv.getCurrentItem()));
		}
		dismiss();
	}
}
