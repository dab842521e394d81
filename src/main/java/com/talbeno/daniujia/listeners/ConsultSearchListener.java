/*
 * Lazily created singleton that forwards a search text to the one registered listener. Setting a
 * listener replaces the earlier one.
 */
package com.talbeno.daniujia.listeners;

/**
 * 顾问搜索的通知: the search page listens, so searches made elsewhere join its history.
 */
public class ConsultSearchListener {

	private static ConsultSearchListener instance;

	private OnConsultSearchListener mListener;

	public static ConsultSearchListener get() {
		if (instance == null) {
			instance = new ConsultSearchListener();
		}
		return instance;
	}

	public void setOnConsultSearchListener(OnConsultSearchListener listener) {
		mListener = listener;
	}

	/**
	 * Passes the text through unchanged, and does nothing when no listener is set.
	 */
	public void triggerOnConsultSearchListener(String content) {
		if (mListener != null) {
			mListener.onSearch(content);
		}
	}

	public interface OnConsultSearchListener {
		void onSearch(String content);
	}
}
