/*
 * Shows the page given by the url intent extra in a WebView. The title bar tracks the page title,
 * and a progress bar disappears once loading reaches 100. Link clicks are not followed in place:
 * tel links go to the system through ACTION_VIEW, and any other link starts a new instance of this
 * activity. Server redirects still load in the current view.
 */
package com.midetix.gmp.main.web;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.ab.activity.AbActivity;
import com.ab.view.titlebar.AbTitleBar;
import com.midetix.gmp.R;

public class WebViewActivity extends AbActivity {

	private WebView mWebView;

	private ProgressBar mProgressBar;
	
	/** 标题栏 */
	AbTitleBar titleBar = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAbContentView(R.layout.webview);
		
		titleBar = getTitleBar();
        // Placeholder until onReceivedTitle replaces it with the page's own title.
        titleBar.setTitleText("加载中...");
        titleBar.setTitleBarBackground(R.drawable.ic_title_bg);
        titleBar.setLogo(R.layout.image_text_btn); 
        Button imageButton = (Button)titleBar.findViewById(R.id.image_text_Btn);
        imageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The title bar button only closes this instance, returning to whatever started
				// it.
				finish();
			}
		});
        titleBar.setTitleBarGravity(Gravity.CENTER, Gravity.CENTER);
		
		mWebView = (WebView) this.findViewById(R.id.mWebView);
		
		mProgressBar = (ProgressBar) this.findViewById(R.id.mProgressBar);
		
		WebSettings webSettings = mWebView.getSettings();
		//js交互  
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true); // 启用缩放
        webSettings.setDisplayZoomControls(false); // 隐藏缩放按钮
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setAllowFileAccess(true);
		// Scripts in file URLs may neither read other file URLs nor reach other origins.
		webSettings.setAllowFileAccessFromFileURLs(false);
		webSettings.setAllowUniversalAccessFromFileURLs(false);
		webSettings.setDomStorageEnabled(true);
		MWebChromeClient mChromeClient = new MWebChromeClient();
		mWebView.setWebChromeClient(mChromeClient);
		mWebView.setWebViewClient(new MyWebViewClient());
		
		
		String url = this.getIntent().getStringExtra("url");
		
		mWebView.loadUrl(url);
		
	}

	private class MWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {

			super.onProgressChanged(view, newProgress);
			LoadUrlProgressChanged(newProgress);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {

			super.onReceivedTitle(view, title);
			titleBar.setTitleText(title);
		}

	}

	private class MyWebViewClient extends WebViewClient {

		// 电话链接交给系统处理，其他链接在新的WebViewActivity中打开，不跳到浏览器
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.e("AA", url);
			if (url.startsWith("tel")) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				startActivity(intent);
			}else{
				Intent intent = new Intent(WebViewActivity.this,
						WebViewActivity.class);
				intent.putExtra("url", url);
				startActivity(intent);
			}

			// Returning true stops this WebView from loading the link itself, for tel links and
			// other links alike.
			return true;
		}

		// 服务器重定向在本页继续加载，不另开页面
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// A redirect returns false, so this WebView follows it in place; other requests go to
			// the string overload above.
			return !request.isRedirect() && shouldOverrideUrlLoading(view, request.getUrl().toString());
		}
	}

	private void LoadUrlProgressChanged(int newProgress) {

		// Any value below 100 is shown as is; reaching 100 hides the bar, and nothing here shows
		// it again.
		if (newProgress != 100) {
			mProgressBar.setProgress(newProgress);

		} else {

			mProgressBar.setProgress(100);
			mProgressBar.setVisibility(View.GONE);
		}

	}

}
