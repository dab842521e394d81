package com.talbeno.daniujia.utils;

import android.view.View;
import android.widget.TextView;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.domain.resp.GraphicConsultHistoryVo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 日期显示工具; times are the server's seconds.
 */
public class DateUtil {

	private static String format(String pattern, long seconds) {
		return new SimpleDateFormat(pattern).format(new Date(seconds * 1000L));
	}

	public static String formatCouponDate(long seconds) {
		return format("yyyy-MM-dd", seconds);
	}

	public static String formatOrderDate(long seconds) {
		return format("yyyy-MM-dd HH:mm", seconds);
	}

	public static String formatQuestionDetailDate(long seconds) {
		return format("yyyy-MM-dd HH:mm", seconds);
	}

	/**
	 * 工作/教育经历日期 "year/month"; -1 (no end date yet, see ExpertExpVo) shows "至今".
	 */
	public static String formatWorkExpDate(long seconds) {
		if (seconds == -1) {
			return SysUtil.getString(R.string.so_far);
		}
		return format("yyyy/MM", seconds);
	}

	/**
	 * 列表时间, shown like the conversation list.
	 */
	public static String getTimeStr(long seconds) {
		return TimeUtils.timeFormateShow(seconds * 1000L, 0);
	}

	/**
	 * 服务时长 in minutes, as a bare number for R.string.serve_time.
	 */
	public static String formatServiceTime(int seconds) {
		return String.valueOf(seconds / 60);
	}

	/**
	 * 服务时长 in minutes, with its unit.
	 */
	public static String formatServiceTime2(int seconds) {
		return SysUtil.getString(R.string.minute_count, seconds / 60);
	}

	/**
	 * Like the chat screen: the time shows on the first item and whenever more than 2 minutes
	 * have passed since the previous item.
	 */
	public static void setChatHistTime(TextView timeTv, List<GraphicConsultHistoryVo.GraphicConsultHistItem> histList, int position) {
		long sendTime = histList.get(position).sendtime;
		if (position == 0 || sendTime - histList.get(position - 1).sendtime > 2 * 60) {
			timeTv.setVisibility(View.VISIBLE);
			timeTv.setText(TimeUtils.timeFormateShow(sendTime * 1000L, 1));
		} else {
			timeTv.setVisibility(View.GONE);
		}
	}
}
