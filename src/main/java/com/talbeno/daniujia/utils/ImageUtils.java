package com.talbeno.daniujia.utils;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

/**
 * 图片选择工具
 */
public class ImageUtils {

	/**
	 * 打开系统相册; the picked image comes back to onActivityResult with reqCode.
	 */
	public static void launchGallery(Activity activity, int reqCode) {
		// The result's data holds the content Uri of the picked image.
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		activity.startActivityForResult(intent, reqCode);
	}
}
