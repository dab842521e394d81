package com.talbeno.daniujia.listeners;

import java.util.ArrayList;
import java.util.List;

/**
 * 成为顾问成功的通知, so the sign-up screens opened before it can finish.
 */
public class BeConsultantSuccessListener {

	private static BeConsultantSuccessListener instance;

	private List<OnBeConsultantSuccessListener> mListeners = new ArrayList<OnBeConsultantSuccessListener>();

	/**
	 * Lazily created and not synchronized, so it must only be used from one thread.
	 */
	public static BeConsultantSuccessListener get() {
		if (instance == null) {
			instance = new BeConsultantSuccessListener();
		}
		return instance;
	}

	public void addOnBeConsultantSuccessListener(OnBeConsultantSuccessListener listener) {
		// There is no duplicate check, so adding the same listener twice calls it twice.
		mListeners.add(listener);
	}

	public void removeOnBeConsultantSuccessListener(OnBeConsultantSuccessListener listener) {
		// Removes one occurrence of the listener. It does nothing if the listener is absent.
		mListeners.remove(listener);
	}

	/**
	 * Iterates over a copy, because a listener may remove itself while being called.
	 */
	public void triggerOnBeConsultantSuccessListener() {
		for (OnBeConsultantSuccessListener listener : new ArrayList<OnBeConsultantSuccessListener>(mListeners)) {
			listener.onSuccess();
		}
	}

	public interface OnBeConsultantSuccessListener {
		void onSuccess();
	}
}
