/*
 * Registers a broadcast receiver for incoming SMS and pulls the first standalone run of 4 to 6
 * digits out of the message text. Calls must come in pairs: the set call stores the context and
 * listener and registers the receiver, and the remove call unregisters through that stored context
 * and clears both fields. The receiver object is shared, so only one registration is active at a
 * time.
 */
package com.talbeno.daniujia.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 短信验证码监听: while registered, an incoming SMS that contains a 4-6 digit number hands that
 * number to the listener.
 */
public class VerCodeReceivedListener {

	private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

	private static VerCodeReceivedListener instance;

	private Context mContext;
	private OnVerCodeReceivedListener mListener;

	public static VerCodeReceivedListener get() {
		if (instance == null) {
			instance = new VerCodeReceivedListener();
		}
		return instance;
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A long SMS can arrive as several PDUs. Their bodies are joined in order so a code
			// split across parts is still found.
			Object[] pdus = (Object[]) intent.getExtras().get("pdus");
			StringBuilder body = new StringBuilder();
			for (Object pdu : pdus) {
				body.append(SmsMessage.createFromPdu((byte[]) pdu).getMessageBody());
			}
			// The lookarounds stop the match inside a longer number. In "code 123456" it finds
			// "123456". In "12345678" it finds nothing, because every 4 to 6 digit run there has a
			// digit next to it.
			Matcher matcher = Pattern.compile("(?<!\\d)\\d{4,6}(?!\\d)").matcher(body);
			if (matcher.find()) {
				mListener.onVerCodeReceived(matcher.group());
			}
		}
	};

	/**
	 * The context is kept because the remove call unregisters through the same context.
	 */
	public void setOnVerCodeReceivedListener(Context context, OnVerCodeReceivedListener listener) {
		mContext = context;
		mListener = listener;
		context.registerReceiver(mReceiver, new IntentFilter(SMS_RECEIVED));
	}

	/**
	 * Unregisters using the context stored by the set call, so it assumes a set call came first.
	 */
	public void removeOnVerCodeReceivedListener() {
		mContext.unregisterReceiver(mReceiver);
		mContext = null;
		mListener = null;
	}

	public interface OnVerCodeReceivedListener {
		void onVerCodeReceived(String vercode);
	}
}
