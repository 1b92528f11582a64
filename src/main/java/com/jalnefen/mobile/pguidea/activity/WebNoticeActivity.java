/*
 * Shows a full-screen web page whose address comes from the "HClass" intent extra and keeps each
 * followed link inside the same WebView. Pressing back leaves the whole app instead of returning
 * to an earlier page or screen. Each resume reports the screen name through LoginHelper.
 */
package com.jalnefen.mobile.pguidea.activity;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.orhanobut.logger.Logger;
import com.jalnefen.mobile.mbi.util.WindowSecurity;
import com.jalnefen.mobile.pguidea.R;
import com.jalnefen.mobile.pguidea.login.LoginHelper;

public class WebNoticeActivity extends AppCompatActivity {


	WebView webView;

	/**
	 * Finishes, sends the task to the background, then kills this process, so back from here ends
	 * the app instead of showing an earlier activity.
	 */
	@Override
	public void onBackPressed() {
		finish();
		moveTaskToBack(true);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_notice_activity);

		webView =  (WebView) findViewById(R.id.web);

		Intent intent = getIntent();
		String HClass = intent.getStringExtra("HClass");

		WebSettings setting = webView.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setAppCacheEnabled(true);
		webView.setWebViewClient(new NoticeWebViewClient());
		webView.loadUrl(HClass);

		WindowSecurity.enableSecureWindow(this);

    }

	@Override
	protected void onResume() {
		LoginHelper.logScreenView(this, getClass().getSimpleName());
		super.onResume();
	}

	/**
	 * Loads each requested link in the same view and returns true, so navigation stays in this
	 * activity instead of going to a browser.
	 */
	private class NoticeWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logger.e("url: " + url);
			view.loadUrl(url);
			return true;

		}

	}

}
