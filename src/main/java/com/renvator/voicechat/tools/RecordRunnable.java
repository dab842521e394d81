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
			recorder.start();
			isRecording = true;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			recorder.reset();
		} catch (IOException e) {
			e.printStackTrace();
			recorder.reset();
		}
	}

	/**
	 * @return the file recorded, or null when the run failed and nothing was recorded
	 */
	public String stop() {
		System.out.println("record sotp...");
		String path = isRecording ? dir + fileName : null;
		if (isRecording) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// stop throws when no audio was received yet, as in a very short recording
				e.printStackTrace();
				path = null;
			}
		}
		// reset returns the recorder to its idle state, so the same instance can be configured
		// again on the next run.
		recorder.reset();
		isRecording = false;
		return path;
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
