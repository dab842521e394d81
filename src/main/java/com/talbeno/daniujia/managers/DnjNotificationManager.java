/*
 * Posts a single system notification for a new message, with a custom layout that shows the app
 * name and the message text. Tapping it opens MainActivity, flagged as coming from a notification,
 * and the notification then clears itself. On Android O and later, a channel is created before the
 * builder uses it.
 */
package com.talbeno.daniujia.managers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.talbeno.daniujia.R;
import com.talbeno.daniujia.activity.MainActivity;

/**
 * 新消息的系统通知, 点击打开消息页
 */
public class DnjNotificationManager {
	/**
	 * A fixed id, so each new message replaces the notification already shown.
	 */
	private static final int NOTIFY_ID = 1;
	private static final String CHANNEL_ID = "com.talbeno.daniujia.channel.MSG";

	private static DnjNotificationManager instance;

	private Context mContext;
	private NotificationManager mNotificationManager;

	private DnjNotificationManager(Context context) {
		// Keeps the application context, so the shared instance holds no caller activity.
		mContext = context.getApplicationContext();
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Synchronized, so concurrent first calls still create only one instance. Only the context
	 * from the first call is used.
	 */
	public static synchronized DnjNotificationManager getInstance(Context context) {
		if (instance == null) {
			instance = new DnjNotificationManager(context);
		}
		return instance;
	}

	public void notify(String msg) {
		String title = mContext.getString(R.string.app_name);
		RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.notification);
		contentView.setImageViewResource(R.id.iv_notify_logo, R.drawable.ic_launcher);
		contentView.setTextViewText(R.id.tv_notify_title, title);
		contentView.setTextViewText(R.id.tv_notify_content, msg);

		// 打开主界面的消息页
		Intent intent = new Intent(mContext, MainActivity.class);
		// The flag MainActivity reads to know it was opened from this notification.
		intent.putExtra("com.talbeno.daniujia.extra.FROM_NOTIFICATION", true);
		// Needed because the activity is started from a non-activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// With request code 0 and FLAG_UPDATE_CURRENT, every call reuses the same PendingIntent
		// and refreshes its extras. The immutable flag marks it as unchangeable by the app that
		// fires it.
		PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Notification.Builder builder;
		// From Android O on, a notification must name a channel, so the channel is created first.
		// Creating it again with the same values has no effect.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mNotificationManager.createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(mContext, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(mContext);
		}
		// Auto-cancel removes the notification once it is tapped.
		builder.setSmallIcon(R.drawable.ic_launcher)
				.setContent(contentView)
				.setTicker(msg)
				.setContentIntent(pi)
				.setAutoCancel(true);
		mNotificationManager.notify(NOTIFY_ID, builder.build());
	}
}
