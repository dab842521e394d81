/*
 * Lets the user take a photo or pick one from the gallery and hands the image back to the caller.
 * A camera shot is returned as is, while a gallery pick first goes through the crop activity. Both
 * paths end in onActivityResult, which passes the returned intent back with result code 1.
 */
package com.talbeno.daniujia.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.utils.ImageUtils;

/**
 * 选择头像：拍照或从相册选取(相册图片再裁剪)，以resultCode 1返回，图片(Bitmap)在extra "data"里
 */
@ContentView(R.layout.dlg_bottom_choose_pic)
public class ChoosePicActivity extends AbsBaseActivity {
	private static final int TAKE_PHOTO_REQ_CODE = 1;//拍照
	private static final int PICK_PHOTO_REQ_CODE = 2;//相册
	private static final int CROP_PHOTO_REQ_CODE = 3;//裁剪

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
	}

	@OnClick({R.id.take_photo, R.id.choose_from_album, R.id.cancel})
	private void onClick(View v) {
		switch (v.getId()) {
		case R.id.take_photo://拍照，不指定输出文件时相机把缩略图放在extra "data"里
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PHOTO_REQ_CODE);
			break;
		case R.id.choose_from_album://从相册选取
			ImageUtils.launchGallery(activity, PICK_PHOTO_REQ_CODE);
			break;
		case R.id.cancel:
			finish();
			break;
		}
	}

	/**
	 * 裁剪成正方形，裁剪结果直接放在返回的extra "data"里
	 */
	private void cropPhoto(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// With the 1:1 aspect set above, the returned bitmap is 200 by 200 pixels.
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, CROP_PHOTO_REQ_CODE);
	}

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		// Cancelling the camera, gallery or crop step returns here without finishing, so this
		// screen stays open and the user can choose again.
		if (resultCode != RESULT_OK)
			return;

		switch (reqCode) {
		case PICK_PHOTO_REQ_CODE:
			// The picked image's Uri goes to the crop step, whose result comes back under
			// CROP_PHOTO_REQ_CODE.
			cropPhoto(data.getData());
			break;
		case TAKE_PHOTO_REQ_CODE:
		case CROP_PHOTO_REQ_CODE:
			// 调用方只认resultCode 1
			setResult(1, data);
			finish();
			break;
		}
	}
}
