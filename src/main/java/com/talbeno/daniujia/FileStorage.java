/*
 * Builds the image and voice directory paths under the app's external files directory. They are
 * resolved through App when the class first loads, so App.onCreate must already have run.
 */
package com.talbeno.daniujia;

import com.talbeno.daniujia.base.App;

import java.io.File;

/**
 * 应用的文件目录, 都在应用自己的外部存储目录下
 */
public class FileStorage {
	private static final String APP_DIR = App.get().getExternalFilesDir(null).getAbsolutePath();

	/** 聊天图片 */
	public static final String APP_IMG_DIR = APP_DIR + File.separator + "img";

	/** 语音 */
	public static final String APP_VOICE_DIR = APP_DIR + File.separator + "voice";
}
