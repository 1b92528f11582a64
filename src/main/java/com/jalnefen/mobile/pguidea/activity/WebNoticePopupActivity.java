/*
 * Shows a web notice popup from the URL in the "HClass" extra. The exit button and back both close
 * it the same way and return RESULT_OK with an empty intent. If the "today" checkbox is ticked
 * when the popup closes, the current day is stored under the common preference key "TODAY_DATE".
 * Links tapped inside the page go to other apps instead of loading in the popup.
 */
package com.jalnefen.mobile.pguidea.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import com.orhanobut.logger.Logger;
import com.jalnefen.mobile.mbi.util.WindowSecurity;
import com.jalnefen.mobile.pguidea.R;
import com.jalnefen.mobile.pguidea.login.LoginHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WebNoticePopupActivity extends AppCompatActivity {

	WebView webView;
	CheckBox checkBox;

	/**
	 * Does the same as onExitClicked, so leaving by back or by the button has the same effect on
	 * the stored date and on the result.
	 */
	@Override
	public void onBackPressed() {
		if (checkBox.isChecked()) {
			saveTodayDate();
		}
		setResult(RESULT_OK, new Intent());
		finish();
	}
	private void onExitClicked(View v) {
		if (checkBox.isChecked()) {
			saveTodayDate();
		}
		setResult(RESULT_OK, new Intent());
		finish();
	}

	/**
	 * The pattern yields six digits, two each for year, month and day, using the device's default
	 * time zone and locale because neither is passed. A second call on the same day writes the
	 * same value again.
	 */
	public void saveTodayDate( ) {
		// 오늘 날짜를 얻고, 'YYMMDD' 형식으로 변환
		SimpleDateFormat date_format = new SimpleDateFormat("yyMMdd");
		long now = System.currentTimeMillis();
		Date date = new Date(now);
		String mCurrentDate = date_format.format(date);

		LoginHelper.putCommonPref(this, "TODAY_DATE", mCurrentDate);
	}


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_notice_popup_activity);


		webView =  (WebView) findViewById(R.id.web);
		checkBox =  (CheckBox) findViewById(R.id.todayCheck);
		Button exitButton =  (Button) findViewById(R.id.exitBut);


		Intent intent = getIntent();
		String HClass = intent.getStringExtra("HClass");

		WebSettings setting = webView.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setAppCacheEnabled(true);
		webView.setWebViewClient(new PopupWebViewClient());
		webView.loadUrl(HClass);

		WindowSecurity.enableSecureWindow(this);

		exitButton.setOnClickListener(
				(v)   -> {
					this.onExitClicked(v);
				}
		);

    }

	@Override
	protected void onResume() {
		LoginHelper.logScreenView(this, getClass().getSimpleName());
		super.onResume();
	}

	private class PopupWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logger.e("url: " + url);

			// links open in an external app instead of inside the popup
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// If no installed app can open the URL, the exception is only logged and the popup
			// stays on its current page. In both cases returning true stops the WebView from
			// loading the link itself.
			try {
				view.getContext().startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Logger.d(e.toString());
			}

			return true;

		}

	}

}
