/*
 * Uploads a file or byte array to Qiniu under a key, and builds the public URL of a key. Each
 * upload blocks on an OkHttp request to the API server, sent with the user's token header, to get
 * an upload token. It then passes the data to one shared UploadManager, built on first use and
 * pointed at a fixed host.
 */
package com.talbeno.daniujia.utils;

import com.alibaba.fastjson.JSON;
import com.qiniu.android.common.ServiceAddress;
import com.qiniu.android.common.Zone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.talbeno.daniujia.Config;
import com.talbeno.daniujia.module.UserModule;

import java.io.File;
import java.io.IOException;

/**
 * 七牛上传. Each upload first fetches an upload token synchronously, so call it off the main
 * thread; the handler is called on the main thread.
 */
public class QiniuUtil {

	private static OkHttpClient client = new OkHttpClient();

	private static UploadManager uploadManager;

	public static void upload(File file, String key, UpCompletionHandler handler) throws IOException {
		// getUpToken runs before put, so a failed token request throws IOException and nothing is
		// uploaded.
		getUploadManager().put(file, key, getUpToken(), handler, null);
	}

	public static void upload(byte[] data, String key, UpCompletionHandler handler) throws IOException {
		getUploadManager().put(data, key, getUpToken(), handler, null);
	}

	/**
	 * 资源地址
	 */
	public static String getResUrl(String key) {
		return Config.WEB_URL_QINIU_RES_V2 + key;
	}

	private static String getUpToken() throws IOException {
		Request request = new Request.Builder().url(Config.WEB_API_SERVER + "/qiniu/uptoken")
				.header("token", UserModule.Instance.getToken()).build();
		Response response = client.newCall(request).execute();
		// The token is the uptoken field of the JSON reply body.
		return JSON.parseObject(response.body().string()).getString("uptoken");
	}

	/**
	 * Uploads go to Config.QINIU_UP_HOST:QINIU_UP_PORT, resolved by the system (no qiniu dns).
	 */
	private static synchronized UploadManager getUploadManager() {
		// synchronized makes the check and the creation one step, so uploads started on several
		// threads at once still build only one UploadManager.
		if (uploadManager == null) {
			Zone zone = new Zone(new ServiceAddress("http://" + Config.QINIU_UP_HOST + ":" + Config.QINIU_UP_PORT), null);
			Configuration config = new Configuration.Builder().zone(zone).dns(null).build();
			uploadManager = new UploadManager(config);
		}
		return uploadManager;
	}
}
