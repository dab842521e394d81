package com.talbeno.daniujia.listeners;

/**
 * 知识库搜索的通知: the search page listens, so searches made on the result page join its
 * history. Fired through KBSearchListener.
 */
public class QuestionSearchListener {

	private static QuestionSearchListener instance;

	private OnQuestionSearchListener mListener;

	public static QuestionSearchListener get() {
		if (instance == null) {
			instance = new QuestionSearchListener();
		}
		return instance;
	}

	public void setOnQuestionSearchListener(OnQuestionSearchListener listener) {
		// Single slot: a new listener replaces the old one, and null clears it.
		mListener = listener;
	}

	/**
	 * Also reached through KBSearchListener. Does nothing when no listener is set.
	 */
	public void triggerOnQuestionSearchListener(String content) {
		if (mListener != null) {
			mListener.onSearch(content);
		}
	}

	public interface OnQuestionSearchListener {
		void onSearch(String content);
	}
}
