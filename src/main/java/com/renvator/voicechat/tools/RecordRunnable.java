package com.renvator.voicechat.tools;

import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.IOException;

/**
 * 录音线程
 */
public class RecordRunnable implements Runnable {

	private MediaRecorder recorder;
	private volatile boolean isRecording;
	private String dir;
	private String fileName;

	public RecordRunnable(String dir) {
		recorder = new MediaRecorder();
		this.dir = dir;
	}

	@Override
	public void run() {
		try {
			System.out.println("record start...");
			// 这里的顺序 必须按下面的来
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			// Named from elapsedRealtime milliseconds, so each start gets a new file.
			fileName = SystemClock.elapsedRealtime() + ".amr";
			recorder.setOutputFile(dir + fileName);
			recorder.prepare();
			isRecording = true;
			recorder.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String stop() {
		System.out.println("record sotp...");
		recorder.stop();
		// reset returns the recorder to its idle state, so the same instance can be configured
		// again on the next run.
		recorder.reset();
		isRecording = false;
		return dir + fileName;
	}

	public boolean isRecording() {
		return isRecording;
	}

	/**
	 * After release the recorder is null, and this instance cannot record again.
	 */
	public void destroy() {
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}
}
