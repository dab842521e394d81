/*
 * Lazily created singleton that holds a single listener and calls it when the followed fields
 * change.
 */
package com.talbeno.daniujia.listeners;

/**
 * 关注领域变化的通知; one listener slot, a new one replaces the old.
 */
public class ConcernFieldChangedListener {

	private static ConcernFieldChangedListener instance;

	private OnConcernFieldChangedListener mListener;

	/**
	 * Created on the first call and shared after that.
	 */
	public static ConcernFieldChangedListener get() {
		if (instance == null) {
			instance = new ConcernFieldChangedListener();
		}
		return instance;
	}

	public void setOnConcernFieldChangedListener(OnConcernFieldChangedListener listener) {
		mListener = listener;
	}

	/**
	 * Does nothing when no listener is set, so calling it with no listener is harmless.
	 */
	public void triggerOnConcernFieldChangedListener() {
		if (mListener != null) {
			mListener.onConcernFieldChange();
		}
	}

	public interface OnConcernFieldChangedListener {
		void onConcernFieldChange();
	}
}
