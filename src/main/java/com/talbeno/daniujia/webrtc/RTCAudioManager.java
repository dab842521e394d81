/*
 * Puts the device audio into communication mode for a call and restores the prior settings
 * afterwards. init saves the current mode, speakerphone and mute state, then sets
 * MODE_IN_COMMUNICATION. close writes the saved values back. The initialized flag makes repeat
 * calls of either method do nothing, so close only acts after init. Speaker changes made by
 * openOrCloseSpeaker in between are reset by close.
 */
package com.talbeno.daniujia.webrtc;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

public class RTCAudioManager {
	private static final String TAG = "AppRTCAudioManager";

	private AudioManager audioManager;

	private boolean initialized = false; // 状态：音频模式开启or关闭

	private int savedAudioMode = AudioManager.MODE_INVALID;

	private boolean savedIsSpeakerPhoneOn = false;

	private boolean savedIsMicrophoneMute = false;

	private RTCAudioManager(Context context) {
		Log.d(TAG, "AppRTCAudioManager");
		audioManager = ((AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE));
	}

	public static RTCAudioManager create(Context context) {
		return new RTCAudioManager(context);
	}

	public void init() {
		Log.d(TAG, "init");
		if (initialized) {
			return;
		}

		// 保存当前设备适用的audio属性
		savedAudioMode = audioManager.getMode();
		savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
		savedIsMicrophoneMute = audioManager.isMicrophoneMute();

		// 请求音频设备MODE_IN_COMMUNICATION模式，本模式用于VoIP应用
		// 同时负责设置听筒为主要的声音输出设备（替代扬声器）
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

		initialized = true;
	}

	public void close() {
		Log.d(TAG, "close");
		if (!initialized) {
			return;
		}

		// Speaker and microphone are restored before the audio mode.
		setSpeakerphoneOn(savedIsSpeakerPhoneOn);
		setMicrophoneMute(savedIsMicrophoneMute);
		audioManager.setMode(savedAudioMode);

		initialized = false;
	}

	// 设置免提
	@SuppressWarnings("deprecation")
	private void setSpeakerphoneOn(boolean on) {
		// Skips the system call when the speaker is already in the requested state.
		boolean wasOn = audioManager.isSpeakerphoneOn();
		if (wasOn == on) {
			return;
		}

		audioManager.setSpeakerphoneOn(on);
	}

	// 开关免提
	@SuppressWarnings("deprecation")
	public boolean openOrCloseSpeaker() {
		// Returns the state read back after the toggle, not the requested value.
		audioManager.setSpeakerphoneOn(!audioManager.isSpeakerphoneOn());
		return audioManager.isSpeakerphoneOn();
	}

	private void setMicrophoneMute(boolean on) {
		boolean wasMuted = audioManager.isMicrophoneMute();
		if (wasMuted == on) {
			return;
		}
		audioManager.setMicrophoneMute(on);
	}

}
