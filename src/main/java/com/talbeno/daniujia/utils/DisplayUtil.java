package com.talbeno.daniujia.utils;

import android.text.TextUtils;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.talbeno.daniujia.base.App;

/**
 * 网络图片显示 (Picasso)
 */
public class DisplayUtil {

	/** an empty url loads nothing (Picasso refuses "" but takes null) */
	public static RequestCreator display(String url) {
		return Picasso.with(App.get()).load(TextUtils.isEmpty(url) ? null : url);
	}

	public static void display(ImageView iv, String url) {
		display(url).into(iv);
	}
}
