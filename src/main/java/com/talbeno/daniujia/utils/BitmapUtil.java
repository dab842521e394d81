package com.talbeno.daniujia.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * 图片处理工具
 */
public class BitmapUtil {

	/**
	 * JPEG at full quality, e.g. for upload.
	 */
	public static byte[] bitmap2Bytes(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		return baos.toByteArray();
	}

	/**
	 * Decodes the file sampled down by a power of two until it fits within width x height, e.g.
	 * a 1280x1920 photo with 320x480 gives inSampleSize 4.
	 */
	public static Bitmap getBitmapFromFile(File file, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass only reads the size and allocates no pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
		int sampleSize = 1;
		// Halves again only while the next step still reaches width x height in both dimensions,
		// so the result is never smaller than requested unless the file is.
		while (opts.outWidth / (sampleSize * 2) >= width && opts.outHeight / (sampleSize * 2) >= height) {
			sampleSize *= 2;
		}
		// Must be reset; with it still set, decodeFile returns no bitmap.
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
	}

	/**
	 * 圆形头像: corner radius is half the shorter side.
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap) {
		// ARGB_8888 lets the cut-away corners stay transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		float radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2f;
		paint.setAntiAlias(true);
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		// Must come after the mask: SRC_IN keeps the bitmap's pixels only where the rounded rect
		// was drawn.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
