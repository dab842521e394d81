/*
 * Sends HTTP requests through a shared OkHttp client and delivers each result on the main thread.
 * Token requests add the saved "token" header, and every response's "token" header is saved back
 * to the user module. In enqueue, an optional loading mask is shown, the request runs
 * asynchronously, and the body is either parsed with fastjson into the callback's declared type or
 * passed raw. Success, HTTP failure and exceptions reach the callback as onResponse, onFail and
 * onError. Before any of these runs, deliver closes the mask on the main thread.
 */
package com.talbeno.daniujia.managers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.talbeno.daniujia.dlgs.LoadingDlg;
import com.talbeno.daniujia.module.UserModule;
import com.talbeno.daniujia.utils.LogUtil;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 网络请求。回调都在主线程; ResultCallback<String> 收到原始内容, 其他类型用 fastjson 解析。
 * 服务器返回的 token 头都会保存, *WithToken 请求带上 token 头。
 */
public class OkHttpClientManager {
	private static final String TAG = "OkHttpClientManager";

	/**
	 * One client shared by every manager instance.
	 */
	private static OkHttpClient mOkHttpClient = new OkHttpClient();
	/**
	 * Posts to the main looper, so callbacks can touch views.
	 */
	private static Handler mDelivery = new Handler(Looper.getMainLooper());

	private Context mContext;

	private OkHttpClientManager(Context context) {
		mContext = context;
	}

	/**
	 * Returns a new manager for each call, tied to the given context. Only an Activity context
	 * lets the mask be shown.
	 */
	public static OkHttpClientManager getInstance(Context context) {
		return new OkHttpClientManager(context);
	}

	/**
	 * 不带token的get
	 */
	public <T> void get(String url, ResultCallback<T> callback) {
		enqueue(true, new Request.Builder().url(url).build(), callback);
	}

	public <T> void getWithToken(String url, ResultCallback<T> callback) {
		getWithToken(true, url, callback);
	}

	/**
	 * @param showMask 是否显示mask
	 */
	public <T> void getWithToken(boolean showMask, String url, ResultCallback<T> callback) {
		enqueue(showMask, withToken(new Request.Builder().url(url)).build(), callback);
	}

	public <T> void postWithToken(String url, ResultCallback<T> callback, FormEncodingBuilder builder) {
		postWithToken(true, url, callback, builder);
	}

	public <T> void postWithToken(boolean showMask, String url, ResultCallback<T> callback, FormEncodingBuilder builder) {
		enqueue(showMask, withToken(new Request.Builder().url(url)).post(builder.build()).build(), callback);
	}

	/**
	 * 登录、注册等不需要token的post
	 */
	public <T> void postWithPlatform(String url, ResultCallback<T> callback, FormEncodingBuilder builder) {
		postWithPlatform(true, url, callback, builder);
	}

	public <T> void postWithPlatform(boolean showMask, String url, ResultCallback<T> callback, FormEncodingBuilder builder) {
		enqueue(showMask, new Request.Builder().url(url).post(builder.build()).build(), callback);
	}

	/**
	 * 同步post, 不能在主线程调用
	 */
	public Response postSyncWithToken(String url, FormEncodingBuilder builder) throws IOException {
		// Runs on the calling thread. The caller receives the Response and must read or close its
		// body.
		Response response = mOkHttpClient.newCall(withToken(new Request.Builder().url(url)).post(builder.build()).build()).execute();
		saveToken(response);
		return response;
	}

	/**
	 * Adds the header only when a token is stored. Otherwise the request goes out without it.
	 */
	private static Request.Builder withToken(Request.Builder builder) {
		String token = UserModule.Instance.getToken();
		if (token != null) {
			builder.header("token", token);
		}
		return builder;
	}

	/**
	 * Overwrites the stored token whenever a response carries one, whatever the HTTP status.
	 */
	private static void saveToken(Response response) {
		String token = response.header("token");
		if (token != null) {
			UserModule.Instance.setToken(token);
		}
	}

	private <T> void enqueue(boolean showMask, final Request request, final ResultCallback<T> callback) {
		// A mask needs an Activity to attach to, so for any other context, or when showMask is
		// false, it stays null and is skipped throughout.
		final LoadingDlg mask = showMask && mContext instanceof Activity ? new LoadingDlg((Activity) mContext) : null;
		if (mask != null) {
			mask.show();
		}
		mOkHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request req, final IOException e) {
				deliver(new Runnable() {
					@Override
					public void run() {
						callback.onError(request, e);
					}
				});
			}

			@Override
			public void onResponse(Response response) {
				// Saved before the body is read, so the token is stored even if parsing fails
				// later.
				saveToken(response);
				try {
					final String body = response.body().string();
					final boolean success = response.isSuccessful();
					// Parsing happens only for a successful status and a non-String type. A
					// ResultCallback<String> therefore gets the raw body, and a failed status
					// always passes the raw body on to onFail.
					final Object result = success && callback != null && callback.mType != String.class
							? JSON.parseObject(body, callback.mType) : body;
					deliver(new Runnable() {
						@Override
						public void run() {
							if (success) {
								callback.onResponse((T) result);
							} else {
								// Non-2xx status. The raw body, for example an {"errmsg":"..."}
								// JSON, goes to onFail.
								callback.onFail(body);
							}
						}
					});
				} catch (final Exception e) {
					// Covers body reading and JSON parsing. Failures there go to onError along
					// with the original request.
					deliver(new Runnable() {
						@Override
						public void run() {
							callback.onError(request, e);
						}
					});
				}
			}

			/**
			 * 在主线程关闭mask并回调, 没有回调时只关闭mask
			 */
			private void deliver(final Runnable r) {
				mDelivery.post(new Runnable() {
					@Override
					public void run() {
						// Skips the dismiss when the activity is already finishing, since its
						// window may already be gone.
						if (mask != null && !((Activity) mContext).isFinishing()) {
							mask.dismiss();
						}
						// With no callback, only the mask is handled.
						if (callback != null) {
							r.run();
						}
					}
				});
			}
		});
	}

	public static abstract class ResultCallback<T> {
		Type mType;

		public ResultCallback() {
			// Reads T from the subclass's declared superclass, so callers must subclass with a
			// concrete type, for example new ResultCallback<ServeVo>() { ... }. That type is the
			// target for JSON parsing.
			mType = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
		}

		public abstract void onResponse(T response);

		public void onError(Request request, Exception e) {
			e.printStackTrace();
		}

		/**
		 * 服务器返回的错误内容, 如 {"errmsg":"..."}
		 */
		public void onFail(String errorMsg) {
			LogUtil.e(TAG, errorMsg);
		}
	}
}
