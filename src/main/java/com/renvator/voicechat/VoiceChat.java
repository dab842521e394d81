/*
 * Static front end for recording and playing voice clips, with all state held in static fields.
 * init must run before startRecord, because the recorder is built from appDirectory. startRecord
 * starts a 100 ms tick counter and hands the shared RecordRunnable to ThreadWorker. completeRecord
 * or cancelRecord then stops both and keeps or drops the file. Playback reuses one PlayRunnable on
 * the same pool.
 */
package com.renvator.voicechat;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.renvator.voicechat.tools.PlayRunnable;
import com.renvator.voicechat.tools.RecordRunnable;
import com.renvator.voicechat.tools.ThreadWorker;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 语音模块
 */
public class VoiceChat {
	private static String TAG = "VoiceChat";
	private static RecordRunnable recorder;
	private static PlayRunnable player;
	private static String appDirectory;
	private static Context context;
	private static Timer timer;
	private static long recordTime;
	/** 时间间隔 */
	private static final int TIME_INTERVAL = 100;
	/** 最低录音时间 */
	private static final int MIN_RECORD_TIME = 500;

	/**
	 * 初始化
	 */
	public static void init(Context con, String dir) {
		context = con;
		appDirectory = TextUtils.isEmpty(dir) ? Environment.getExternalStorageDirectory()
				+ File.separator + context.getPackageName() + File.separator : dir;//保证一定有目录分隔符
		// RecordRunnable appends the file name straight onto this path, so a given dir without a
		// trailing separator gets one added.
		if (!appDirectory.endsWith(File.separator)) {
			appDirectory += File.separator;
		}
		cleanVoice();
	}

	/**
	 * 清空录音缓存
	 */
	private static void cleanVoice() {
		final File directory = new File(VoiceChat.appDirectory);
		if (!directory.exists()) {
			directory.mkdirs();
		}
		ThreadWorker.execute(new Runnable() {
			@Override
			public void run() {
				File[] voiceFiles = directory.listFiles();
				long size = 0;
				for (File file : voiceFiles) {
					size += file.length();
				}
				// The threshold is 5 MiB (5,242,880 bytes). Files are deleted in listFiles order,
				// which is unsorted, until the total falls under it. For example, files of 3, 2
				// and 1 MiB total 6 MiB, so deleting the first leaves 3 MiB and stops.
				if (size >= 1024 * 1024 * 5) {
					for (File file : voiceFiles) {
						size -= file.length();
						file.delete();
						if (size < 1024 * 1024 * 5) {
							break;
						}
					}
				}
			}
		});
	}

	/** 开始录音 */
	public static void startRecord() {
		if (recorder == null) {
			recorder = new RecordRunnable(appDirectory);
		}
		if (!recorder.isRecording()) {
			timer = new Timer();
			recordTime = 0;
			// A delay of 0 makes the first tick fire at once, so recordTime counts started 100 ms
			// slots. It reaches 500 after five ticks, roughly 400 ms in.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					recordTime += TIME_INTERVAL;
				}
			}, 0, TIME_INTERVAL);
			ThreadWorker.execute(recorder);
		}else{
			Log.e(TAG, "设备正在使用..");
		}
	}

	/** 取消录音 */
	public static void cancelRecord() {
		// A recording of any length is stopped, and its file deleted.
		checkRecordTime();
		String path = recorder.stop();
		if (path != null) {
			File file = new File(path);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * 录音时长检查
	 * @return true，录制时间不少于500毫秒
	 */
	private static boolean checkRecordTime() {
		// This requires a prior startRecord, which created the timer. Cancelling first freezes
		// recordTime before the recorder is stopped.
		timer.cancel();
		timer = null;
		return recordTime >= MIN_RECORD_TIME;
	}

	/** 
	 * 结束录音
	 * @return 返回录音文件路径
	 */
	public static String completeRecord() {
		// Returns null when the recording lasted under 500 ms; it is stopped all the same.
		boolean kept = checkRecordTime();
		String path = recorder.stop();
		return kept ? path : null;
	}

	/**
	 * 开始播放
	 */
	public static void startPlay(String voice) {
		if (player == null) {
			player = new PlayRunnable();
		}
		File file = new File(voice);
		if (!file.exists()) {
			Log.e(TAG, "录音文件不存在");
		} else {
			// One player is shared, so a clip that is already playing is stopped before the player
			// is pointed at the new path.
			if (player.isPlaying()) {
				player.stop();
			}
			player.setVoicePath(voice);
			ThreadWorker.execute(player);
		}
	}

	/**
	 * 停止播放
	 */
	public static void stopPlay(){
		if (player != null) {
			player.stop();
		}
	}
	
	/**
	 * 释放资源
	 */
	public static void unInit(){
		// A released recorder cannot record again: the next startRecord makes a new one.
		if (recorder != null) {
			recorder.destroy();
			recorder = null;
		}
	}
}
