/*
 * Plays one voice file through a single MediaPlayer reused across runs. setVoicePath must come
 * before each run. run prepares synchronously and starts playback. Completion or an outside stop
 * resets the player to idle, so the next path can be set.
 */
package com.renvator.voicechat.tools;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * 播放线程
 */
public class PlayRunnable implements Runnable {

	private MediaPlayer player;
	/**
	 * Written by run and stop, which may execute on different threads, so volatile keeps isPlaying
	 * reads current.
	 */
	private volatile boolean isPlaying;
	private String voicePath;

	public PlayRunnable() {
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stop();
			}
		});
	}

	@Override
	public void run() {
		try {
			System.out.println("play start...");
			player.setDataSource(voicePath);
			player.prepare();
			isPlaying = true;
			player.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setVoicePath(String voicePath) {
		this.voicePath = voicePath;
	}

	/**
	 * reset returns the player to its idle state, so the next run can set a new path.
	 */
	public void stop() {
		System.out.println("play stop...");
		if (isPlaying) {
			player.stop();
		}
		player.reset();
		isPlaying = false;
	}

	public boolean isPlaying() {
		return isPlaying;
	}
}
