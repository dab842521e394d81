/*
 * Opens the URL from the starting intent in an in-screen WebView, under a title bar set from the
 * other extra.
 */
package com.talbeno.daniujia.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.talbeno.daniujia.R;
import com.talbeno.daniujia.base.AbsBaseActivity;
import com.talbeno.daniujia.module.TitleModule;

/**
 * 网页展示页，标题和地址由启动方通过extra传入
 */
@ContentView(R.layout.activity_web)
public class WebActivity extends AbsBaseActivity {
	@ViewInject(R.id.layout_title)
	private View titleView;
	@ViewInject(R.id.webview)
	private WebView mWebView;
	private TitleModule titleModule;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		titleModule = new TitleModule(activity, titleView);
		titleModule.setTitle(getIntent().getStringExtra("com.talbeno.daniujia.extra.WEB_TITLE"));
		// 页面内的链接仍在本页打开
		mWebView.setWebViewClient(new WebViewClient());
		// Loading starts only after the client is set, so redirects of the first load also stay in
		// this WebView.
		mWebView.loadUrl(getIntent().getStringExtra("com.talbeno.daniujia.extra.WEB_URL"));
	}
}
