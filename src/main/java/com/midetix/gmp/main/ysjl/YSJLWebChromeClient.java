/*
 * Passes each page-load progress value the WebView reports, 0 to 100, to
 * YSJLEditActivity.onLoadUrlProgressChanged after the default handling runs.
 */
package com.midetix.gmp.main.ysjl;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * 把模板页面的加载进度交给YSJLEditActivity
 */
public class YSJLWebChromeClient extends WebChromeClient {

	private YSJLEditActivity mActivity;

	public YSJLWebChromeClient(YSJLEditActivity activity) {
		mActivity = activity;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		mActivity.onLoadUrlProgressChanged(newProgress);
	}

}
