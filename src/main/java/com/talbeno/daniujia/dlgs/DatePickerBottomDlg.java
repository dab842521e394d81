/*
 * Shows a bottom sheet with two wheels, years from 1950 through the current year and months "01"
 * to "12", built in onCreate and read back on confirm. Both wheels share ListWheelAdapter over the
 * lists filled here, so a wheel index maps straight to a list entry. Confirming with a listener
 * set hands the chosen year and month to the listener as a two-string array. Confirm and cancel
 * both close the dialog.
 */
package com.talbeno.daniujia.dlgs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.ui.views.wheelview.WheelView;
import com.talbeno.daniujia.utils.SysUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 年月选择。结果为 {"1990", "05"} 这样的年、月两段
 */
public class DatePickerBottomDlg extends BaseBottomDialog implements View.OnClickListener {

	/**
	 * First entry of the year list, so a year's wheel index is its value minus this.
	 */
	private static final int START_YEAR = 1950;

	private String mYear;
	private String mMonth;
	private List<String> mYears = new ArrayList<String>();
	private List<String> mMonths = new ArrayList<String>();
	private WheelView mYearWv;
	private WheelView mMonthWv;

	/**
	 * year and month preset the wheels; null for none (the current month is shown).
	 */
	public DatePickerBottomDlg(Activity context, String year, String month) {
		super(context, SysUtil.inflate(R.layout.dlg_bottom_choose_birth));
		mYear = year;
		mMonth = month;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Calendar now = Calendar.getInstance();
		int curYear = now.get(Calendar.YEAR);
		for (int y = START_YEAR; y <= curYear; y++) {
			mYears.add(String.valueOf(y));
		}
		for (int m = 1; m <= 12; m++) {
			mMonths.add(String.format("%02d", m));
		}

		mYearWv = (WheelView) findViewById(R.id.wv_year);
		mMonthWv = (WheelView) findViewById(R.id.wv_month);
		mYearWv.setAdapter(new ListWheelAdapter(mYears));
		mMonthWv.setAdapter(new ListWheelAdapter(mMonths));
		// The preset year becomes an offset from START_YEAR: "1990" gives 40, the index of "1990".
		// With no preset, the current year is used, which is the last entry.
		mYearWv.setCurrentItem((mYear == null ? curYear : Integer.parseInt(mYear)) - START_YEAR);
		// Calendar.MONTH counts from 0, so it is already an index. A preset such as "05" is
		// 1-based, so 1 is taken off to get 4, which shows "05".
		mMonthWv.setCurrentItem(mMonth == null ? now.get(Calendar.MONTH) : Integer.parseInt(mMonth) - 1);

		findViewById(R.id.confirm).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.confirm && mClickListener != null) {
			Bundle b = new Bundle();
			// Reads the selected list entries, not numbers, so the month keeps its leading zero,
			// for example {"1990", "05"}.
			b.putStringArray("com.talbeno.daniujia.extra.PROFILE_BIRTH", new String[] {
					mYears.get(mYearWv.getCurrentItem()), mMonths.get(mMonthWv.getCurrentItem()) });
			mClickListener.onOK(b);
		}
		dismiss();
	}
}
