package com.talbeno.daniujia.utils;

import com.talbeno.daniujia.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 时间显示工具; times are in milliseconds.
 */
public class TimeUtils {

	public static String getTime(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
	}

	/**
	 * 通话时长, e.g. 75 gives "01:15" and 3675 gives "01:01:15".
	 */
	public static String second2TimeStr(int seconds) {
		int hour = seconds / 3600;
		// 3675 s: 1 hour, 75 s left, so 1 minute and 15 seconds.
		int minute = seconds % 3600 / 60;
		int second = seconds % 60;
		if (hour > 0) {
			return String.format("%02d:%02d:%02d", hour, minute, second);
		}
		return String.format("%02d:%02d", minute, second);
	}

	/**
	 * 聊天时间显示. Today shows the time only; yesterday and the day before show their names;
	 * earlier days show the date. mode 0 (会话列表) leaves the time off those days, mode 1 (聊天
	 * 界面) adds it.
	 */
	public static String timeFormateShow(long time, int mode) {
		String hm = new SimpleDateFormat("HH:mm").format(new Date(time));
		Calendar today = Calendar.getInstance();
		// Midnight today in the device time zone.
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		long dayStart = today.getTimeInMillis();
		long oneDay = 24 * 60 * 60 * 1000L;

		String day;
		// Future times also show only the time.
		if (time >= dayStart) {
			return hm;
		} else if (time >= dayStart - oneDay) {
			day = SysUtil.getString(R.string.yesterday);
		} else if (time >= dayStart - 2 * oneDay) {
			day = SysUtil.getString(R.string.the_day_before_yesterday);
		} else {
			day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
		}
		// Any mode other than 0 behaves like 1.
		return mode == 0 ? day : day + " " + hm;
	}
}
