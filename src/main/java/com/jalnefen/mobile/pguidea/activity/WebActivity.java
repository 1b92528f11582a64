/*
 * Shows clinic web pages inside a WebView, with a native header whose title and colour follow the
 * page, and bridges page events to native login, identity checks and downloads. loadPage turns
 * menuCode into a URL and loads it, sending an identifying "param" header only to clinic hosts.
 * menuCode may be a full URL, a comma-separated menu row or a bare path. setUI builds the WebView
 * and its clients once. onResume registers the download receiver and reloads the page. onPause
 * unregisters it and stores the current URL back into menuCode, so the next resume reopens the
 * same page. onNewIntent swaps in a new target and marks history to be cleared.
 */
package com.jalnefen.mobile.pguidea.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.CustomDialog;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.DialogActionListener;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.ValueListener;
import com.jalnefen.mobile.mbi.util.WindowSecurity;
import com.jalnefen.mobile.mbi.util.AppWebChromeClient;
import com.jalnefen.mobile.mbi.util.WebViewUrlClient;
import com.jalnefen.mobile.pguidea.R;
import com.jalnefen.mobile.pguidea.auth.AuthCallback;
import com.jalnefen.mobile.pguidea.auth.PassAuthHelper;
import com.jalnefen.mobile.pguidea.base.BaseActivity;
import com.jalnefen.mobile.pguidea.login.LoginHelper;
import com.jalnefen.mobile.pguidea.view.DoongDoongLayout;
import com.jalnefen.mobile.pguidea.view.HeaderLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class WebActivity extends BaseActivity {
	/**
	 * Registered in onResume and unregistered in onPause, so it only reacts while the activity is
	 * in front. On completion it opens the file in a viewer using downloadMimeType, which holds
	 * the type of the most recently started download.
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Toast.makeText(context, "Download Complete", Toast.LENGTH_SHORT).show();
			// the finished download's own content address: a file address may not leave the app
			Uri toOpen = ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).getUriForDownloadedFile(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
			Intent docIntent = new Intent(Intent.ACTION_VIEW);
			docIntent.setDataAndType(toOpen, downloadMimeType);
			// The viewer gets read access to the content address this way, since it does not own
			// the download.
			docIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(docIntent);
		}
	};
	private WebView webView;
	HeaderLayout header;
	private WebSettings webSettings;
	/**
	 * Holds a single "param" header carrying a JSON string. It stays null until onContentReady
	 * runs, which loadPage does on its first call.
	 */
	Map<String, String> extraHeaders;
	WebViewUrlClient hybridClient;
	Intent launchIntent;
	/**
	 * Set by onNewIntent and consumed by setUI, which asks hybridClient to clear history so back
	 * from the new target does not return to the previous page.
	 */
	boolean newIntentPending = false;
	/**
	 * Read only from the creating intent; onNewIntent never updates it. Used as the selMddrId
	 * query value for ehdror rows and as the path for pihnnb0101.
	 */
	String launchParam = "";
	String downloadMimeType;
	/**
	 * Called from onDestroy; it deletes every file under the cache directory tree through
	 * clearDirectory but leaves the directories themselves. Any exception is logged and stops the
	 * sweep at that point.
	 */
	private void clearCache() {
		File cacheDirectory = this.getCacheDir();
		if(cacheDirectory == null)return;
		File[] raw = cacheDirectory.listFiles();
		try {
			for (int i = 0; i < raw.length; i++) {
				if (raw[i].isDirectory())
					clearDirectory(raw[i]);
				else {
					raw[i].delete();
				}
			}
		} catch (Exception e) {
			Logger.d(e.toString());
		}
	}

	private void clearDirectory(File sel) {
		if (sel == null) {
			return;
		}
		File[] raw = sel.listFiles();
		try {
			for (int i = 0; i < raw.length; i++) {
				if (raw[i].isDirectory())
					clearDirectory(raw[i]);
				else {
					raw[i].delete();
				}
			}
		} catch (Exception e) {
			Logger.d(e.toString());
		}
	}

	/**
	 * With no TOKEN_ID, it shows a non-cancelable dialog whose confirm button starts login. With a
	 * token, it first lets openMenuPageIfEnabled redirect. If RESULT_CASE is "Y", an identity
	 * check has already matched, so it opens newpage0301 directly. Otherwise it starts the default
	 * identity check, and navCallback receives the result.
	 */
	private void handleProofIssue() {
        String tid = LoginHelper.getPref(this,"TOKEN_ID");
        if(TextUtils.isEmpty(tid)){
            CustomDialog dlg = new CustomDialog(this, 33,new DialogActionListener() {
                @Override
                public void onExtraAction(Dialog dlg, int which) {
                    dlg.dismiss();
                }

                @Override
                public void onConfirm(Dialog dlg, int sel) {
                    dlg.dismiss();
                    LoginHelper.startLogin(WebActivity.this);
                }

                @Override
                public void onCancel(Dialog dlg, int sel) {
                    dlg.dismiss();
                }
            });
            dlg.setCancelable(false);
            dlg.setMessage("제증명발급서비스 은(는) 로그인 후 가능합니다.\n로그인 하시겠습니까?");
            dlg.setLayoutType(2);
            dlg.setButtonTexts("확인", "취소", null);
            dlg.show();
        }else {
            if (LoginHelper.getPref(this, "RESULT_CASE").equals("Y")) {
                if (openMenuPageIfEnabled("newpage0301",false)) return;
                Intent intent = new Intent(this, UserMainActivity.class);
                intent.putExtra("HClass", "newpage0301");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            } else {
                if (openMenuPageIfEnabled("newpage0301",false)) return;
                new PassAuthHelper(WebActivity.this, "newpage0301", navCallback).notifyDefaultAuth();
            }
        }
	}

	/**
	 * The file name defaults to the URL's last path segment, and Content-Disposition overrides it.
	 * For example, "attachment; filename=report.pdf" gives "report.pdf". For "attachment;
	 * filename=a.pdf; x=1", the text after "filename=" is cut at its last ';', which leaves
	 * "a.pdf".
	 */
	private void startDownload(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		Uri source = Uri.parse(url);
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		String filename = source.getLastPathSegment();
		// The lowercase copy is searched so "FileName=" also matches; the index is then applied to
		// the original string, whose length is the same.
		int sp= contentDisposition.toLowerCase().lastIndexOf("filename=");
		if(sp >= 0){
			filename = contentDisposition.substring(sp+"filename=".length());
			sp = filename.lastIndexOf(";");
			// A ';' at position 0 is ignored, so the value is never cut down to an empty name.
			if(sp>0) {
				filename = filename.substring(0,sp);
			}
		}

		String ext = filename.substring(filename.lastIndexOf(".")+1, filename.length()).toLowerCase();
		mime.getMimeTypeFromExtension(ext);
		new DownloadManager.Request(Uri.parse(url));
		DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		Uri uri = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setTitle(filename);
		request.setDescription(url);
		request.setMimeType(mimetype);
		// Kept for downloadReceiver, which receives only the download id.
		downloadMimeType = mimetype;
		// The file lands in the shared Downloads folder under the derived name; mkdirs below makes
		// sure that folder exists before enqueue.
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
		File downloadDir =Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		downloadDir.mkdirs();
		manager.enqueue(request);
		Toast.makeText(getApplicationContext(), "Downloading File", //To notify the Client that the file is being downloaded
				Toast.LENGTH_LONG).show();
	}
	/**
	 * Only acts when the PID pref is empty. Each allMenuItem entry is a comma-separated row: field
	 * 2 is the menu code and field 5 is a flag. A row like "..,..,newpage0301,..,..,Y" sends the
	 * user to newpage0999 instead. When afterAuth is true, the intended menu is passed as
	 * afterHClass and a result is requested with code 1300. A true return tells the caller it has
	 * already navigated.
	 */
	private boolean openMenuPageIfEnabled(String menu,Boolean afterAuth){
		String pid = LoginHelper.getPref(WebActivity.this, "PID");
		if (pid!= null && !pid.equals("")) {
			return false;
		}
		String list[] = getResources().getStringArray(
				R.array.allMenuItem);
		String row[] = null;
		for (String r : list) {
			String[] d = r.split(",");
			// Assumes every row has at least three fields; the row check below then assumes at
			// least six.
			if (d[2].equals(menu)) {
				row = d;
				break;
			}
		}
		if( row != null &&
				row[5]!= null &&
				(row[5].toUpperCase().equals("Y"))
				) {
            Intent intent = new Intent(this,UserMainActivity.class);
            intent.putExtra("HClass", "newpage0999");
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			if (afterAuth) {
				intent.putExtra("afterHClass", menu);
				startActivityForResult(intent, 1300);
			} else {
				startActivity(intent);
			}
            return true;
		}
		return false;
	}
	/**
	 * Builds the JSON header from device id, token, package name and the stored social id and
	 * login type. It runs on the first loadPage and again after a successful login, so later loads
	 * carry the new token. Only the header keys are logged, not the values.
	 */
	@Override
	protected void onContentReady() {
		if(doongLayout!=null)doongLayout.setWebView(webView);
		String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		JSONObject obj = new JSONObject();
		try {
			obj.put("DEVICE_ID",deviceId);
			obj.put("TOKEN_ID", LoginHelper.getPref(this,"TOKEN_ID"));
			obj.put("APPL_PKG_NM",getPackageName());
			obj.put("SOCIAL_ID",LoginHelper.getCommonPref(this,"socialId"));
			obj.put("SOCIAL_GB",LoginHelper.getCommonPref(this,"loginGb"));
		}catch(JSONException e){
			Logger.d(e.toString());
		}
		extraHeaders = new HashMap<String, String>();
		extraHeaders.put("param", obj.toString());
		Logger.e("extraHeaders:"+extraHeaders.keySet());
	}


	/**
	 * Matches the clinic domain itself or any subdomain, ignoring case. A host that only starts
	 * with the domain name, such as one with an extra label appended after it, does not match. A
	 * URL without a host returns false.
	 */
	private boolean isClinicHost(String url) {
		String host = Uri.parse(url).getHost();
		if (host == null) {
			return false;
		}
		host = host.toLowerCase();
		return host.equals("clinic.example") || host.endsWith(".clinic.example");
	}

	/**
	 * Keeps the header with device and token ids to clinic hosts; every other URL is loaded
	 * without it.
	 */
	private void loadUrlWithHeaders(String url) {
		if (isClinicHost(url)) {
			webView.loadUrl(url, extraHeaders);
		} else {
			webView.loadUrl(url);
		}
	}

	/**
	 * Concatenates every run of four or more digits that follows key=. For example,
	 * "socialId=123456" gives "123456", while "socialId=12" gives an empty string. The key is used
	 * as a regex fragment without escaping.
	 */
	String extractNumericParam(String query, String key){
		StringBuffer sb = new StringBuffer();
		if (query != null) {
			String regex = key+"=([0-9]{4,})";
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(query);
			while (m.find()) {
				sb.append(m.group(1));
			}
		}
		return  sb.toString();
	}
	/**
	 * Picks the key by what the URL contains: CONT_SRC_ID needs a following '&', HEALTH_ID accepts
	 * two or more characters, and IDX is the default. For example, "…?IDX=AB12&t=1" yields "AB12".
	 */
	String extractIdParam(String url){
		StringBuffer sb = new StringBuffer();
		if (url != null) {
			String regex ="IDX=([0-9A-z]{4,})";
			if(url.contains("CONT_SRC_ID")){
				regex = "CONT_SRC_ID=([0-9A-z]{4,})"+"&";
			}else if(url.contains("HEALTH_ID")){
				regex = "HEALTH_ID=([0-9A-z]{2,})";
			}
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(url);
			while (m.find()) {
				sb.append(m.group(1));
			}
		}
		return  sb.toString();
	}
	/**
	 * Removes only the token value and keeps "tokenId=", so "p?tokenId=abcd1234&x=1" becomes
	 * "p?tokenId=&x=1". loadPage later refills that empty slot with the current token for the
	 * social page.
	 */
	String removeTokenParam(String url){
		StringBuffer sb = new StringBuffer();
		if (url != null) {
			String regex ="tokenId=([0-9A-z]{4,})"+"&";
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(url);
			while (m.find()) {
				sb.append(m.group(1));
			}
		}
		return  url.replace(sb.toString(),"");
	}


	/**
	 * Code 1119 with RESULT_OK is the return from login. Android calls this before onResume, so
	 * the menuCode changes made here decide what onResume's loadPage opens.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode==1119 && resultCode == Activity.RESULT_OK) {
			LoginHelper.onLoginResult(this,resultCode, data);
		if(menuCode!= null && menuCode.contains("[##tokenId##]")) {
				menuCode = menuCode.replace("[##tokenId##]", LoginHelper.getPref(this, "TOKEN_ID"));
				// The content id is taken from param before param is overwritten with the page
				// title.
				menuCode = menuCode.replace("[##contentId##]",param);
				param= "의견남기기";
				header.setTitle("의견남기기");
		}

			if(menuCode!= null && menuCode.contains("member/join.do")){
				finish();
			}else if( menuCode!= null && menuCode.contains("step0.do")) {
				// For example, ".../reserve_step0.do" becomes ".../reserve.do", so the flow
				// restarts at its main page.
				menuCode = menuCode.substring(0, menuCode.lastIndexOf("_step")) + ".do";
			} else {
				onContentReady();
			}
            // Now that a token exists, the proof-issue flow on that page is re-run.
            if(webView.getUrl().contains("/m/reservation/proofIssue")){
                handleProofIssue();
            }
		}
	}

	/**
	 * A visible voice layout is hidden first. On the listed pages, back always leaves the
	 * activity. Elsewhere, history is walked backward until a clinic www page or a social page is
	 * found. For example, with [clinic A, other B, other C] and C current, B is passed and A is
	 * reached with a step of -2.
	 */
	@Override
	public void onBackPressed() {
		if(doongLayout!= null && doongLayout.getDaumVisibility() == View.VISIBLE){
            Logger.t("").d("onBackPressed01");
            doongLayout.hideVoiceLayoutOnUiThread();
        }
		else if (webView.canGoBack()
				&& !webView.getUrl().contains("/m/mypage/memberModifyPass.do")
				&& !webView.getUrl().contains("vehicleNumberRegist")
				&& !webView.getUrl().contains("indHealthReservePerson.do")
				&& !webView.getUrl().contains("indHealthReserve.do")
				&& !webView.getUrl().contains("indHealthScreeningInt.do")
				&& !webView.getUrl().contains("reservation.do")
				) {
			WebBackForwardList backForwardList = webView.copyBackForwardList();
			int i = backForwardList.getCurrentIndex();
			String curUrl = backForwardList.getItemAtIndex(i).getUrl();
			for (int dst = 1; true; dst++) {
				String url;
				try {
					// An index before the first entry yields no item, so the exception here means
					// nothing suitable was found and the activity closes.
					url = backForwardList.getItemAtIndex(i - dst).getUrl();
				}catch(Exception e){
					setResult(Activity.RESULT_OK);
					finish();
					overridePendingTransition(R.anim.right_in, R.anim.right_out);
					return;
				}
				// When on a social page, earlier social pages are passed over so back leaves the
				// social flow as a whole.
				if (curUrl.contains("sns.clinic.example/Social")
						&& url.contains("sns.clinic.example/Social")) {
					continue;
				}
				if (url.contains("https://www.clinic.example") || url.contains("sns.clinic.example/Social")) {
					webView.goBackOrForward(-dst);
					break;
				}
			}	
		}else{
			setResult(Activity.RESULT_OK);
			finish();
			overridePendingTransition(R.anim.right_in, R.anim.right_out);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@TargetApi(21)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.web_activity);
		launchIntent = getIntent();
		launchParam = launchIntent.getStringExtra("Param");
		WindowSecurity.enableSecureWindow(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		clearCache();
	}

	/**
	 * Replaces the target and title with the new intent's extras; the onResume that follows loads
	 * them. launchParam keeps the value from creation.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		launchIntent = intent;
		menuCode   = intent.getStringExtra("HClass");
		param = intent.getStringExtra("Param");
		newIntentPending = true;
		super.onNewIntent(intent);
	}

	/**
	 * unregisterReceiver throws if the receiver is not registered, so that is logged instead.
	 * Unless a token placeholder is still waiting, menuCode becomes the current URL so resume
	 * reopens it. A token in the URL is blanked so loadPage can refill a fresh one. Otherwise
	 * param keeps the header title.
	 */
	@Override
	public void onPause() {
		super.onPause();
		try{
			unregisterReceiver(downloadReceiver);
		}catch(Exception e){
			Logger.d(e.toString());
		}
		if(menuCode!= null && !menuCode.contains("[##tokenId##]") ) {
			menuCode = com.annimon.stream.Optional.ofNullable(webView.getUrl()).orElse("");
			if(menuCode.contains("tokenId=")){
				menuCode = removeTokenParam(menuCode);
			}else {
				param = header.getTitle();
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Reservation steps 2–4 are not reloaded on every resume. They reload only when the LINK pref
	 * is "Y", which the inquireReservation event sets, and then LINK is reset to "N".
	 */
	@Override
	public void onResume() {
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		registerReceiver(downloadReceiver, filter);
		super.onResume();
        if(webView != null && webView.getUrl()!= null &&
                (webView.getUrl().contains("reservation_step2")||
                        webView.getUrl().contains("reservation_step3")||
                        webView.getUrl().contains("reservation_step4")
                )
                ){
            if(LoginHelper.getPref(this, "LINK").equals("Y")){
                loadPage();
                LoginHelper.putPref(this,"LINK", "N");
            }
        }else {
            loadPage();
        }
	}

	/**
	 * Receives identity-check results started by handleProofIssue. When the check is unavailable,
	 * the self-check page opens in WebAUTHActivity, with the variant chosen by API level 21. A
	 * match records RESULT_CASE "Y" so later proof-issue requests skip the check; only the
	 * newpage0311 event navigates.
	 */
	AuthCallback navCallback = new AuthCallback(){
		@Override
		public void onPassUnavailable(String message, String eventId) {
			Logger.d(message);
			String id = LoginHelper.getPref(WebActivity.this, "USER_ID");
			Intent intent;
			intent = new Intent(WebActivity.this, WebAUTHActivity.class);
			if(android.os.Build.VERSION.SDK_INT >= 21) {
				intent.putExtra("HClass", "https://www.clinic.example/m/mypage/selfChkPopup.do?user_id=" + id+"&TYPE=5");
			}else{
				intent.putExtra("HClass", "https://www.clinic.example/m/mypage/mchkfindPlus.do?user_id=" + id+"&TYPE=5");
			}
			intent.putExtra("SERVICE_EVENT_ID", eventId);
			startActivity(intent);
		}
		@Override
		public void onCiMatched(String event) {
            LoginHelper.putPref(WebActivity.this, "RESULT_CASE", "Y");
            if(event.equals("newpage0311")) {
                Intent intent = new Intent(WebActivity.this, UserMainActivity.class);
                intent.putExtra("HClass", "newpage0311");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
		}
		@Override
		public void onAuthResult(boolean result, boolean finish, String ci,
								 String phone, String name, boolean isAdult) {

		}

		@Override
		public void onDataReceived(String tag, String ci) {
		}
		@Override
		public void onMessage(String message) {
			Logger.d(message);
		}
	};

	@Override
	public void onStop() {
		super.onStop();
		CustomDialog.dismissCurrent();
	}



	/**
	 * Runs fully only once, while webView is null. Later calls only consume a pending history
	 * clear.
	 */
	@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
	@SuppressWarnings("deprecation")
	@JavascriptInterface
	@Override
	public void setUI() {
		if(webView!=null) {
			if(newIntentPending && hybridClient!=null) {
				hybridClient.requestClearHistory();
				newIntentPending = false;
			}
			return;
		}
		webView = (WebView) findViewById(R.id.web);
		if (android.os.Build.VERSION.SDK_INT > 14) {
            webView.getSettings().setTextZoom(100);
        }
		header = (HeaderLayout) findViewById(R.id.header);
		WebSettings webSettings = webView.getSettings();
		this.webSettings = webSettings;
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		// Pages are always fetched from the network rather than from the WebView cache.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setLayerType(View.LAYER_TYPE_HARDWARE,null);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(true);
		webSettings.setGeolocationDatabasePath(webView.getContext().getFilesDir().getPath());
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setGeolocationEnabled(true);
		// Downloads started by pages go to startDownload and the system DownloadManager.
		webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> startDownload(url, userAgent, contentDisposition, mimetype, contentLength));
        webView.setInitialScale(1);
		webView.setWebChromeClient(new AppWebChromeClient(this, new ValueListener(){
			@Override
			public void onError(String name, Object value) { }
			@Override
			public void onValue(String name, Object value) {
				if("TITLE".equals(name)){
						header.setTitle(value.toString());
				}
			}
		}){
			@Override
			public void onGeolocationPermissionsShowPrompt(final String origin,
														   final GeolocationPermissions.Callback callback) {
			    AlertDialog.Builder builder = new AlertDialog.Builder(WebActivity.this);
                builder.setTitle("위치정보");
                builder.setMessage("앱에서 현재 위치 정보를 사용하고자 합니다");
                // The third argument false means the choice is not remembered, so the prompt
                // appears on each request.
                builder.setPositiveButton("승인", (dialog, which) -> callback.invoke(origin, true, false));
                builder.setNegativeButton("허용 안 함", (dialog, which) -> callback.invoke(origin, false, false));
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
			}
		});
		// Page events arrive by name. "hybrid" opens a menu item, picked by whether the value has
		// IDX. "inquireReservation" sets LINK and reopens this activity single-top on ehdror0020,
		// which reaches onNewIntent when it is already on top. Values starting with "social" store
		// or clear social login data, and values containing "login" start native login.
		hybridClient = new WebViewUrlClient(this, new ValueListener(){
			@Override
			public void onError(String name, Object value) { }
			@Override
			public void onValue(String name, Object value) {
				String stringValue = value.toString();
				if("TITLE".equals(name)){
					header.setTitle(value.toString());
				}else if("hybrid".equals(name)){
					if(stringValue.contains("IDX")) {
						startMenuItemWithParam("hihmcn0301", stringValue);
					}else{
						startMenuItemWithParam("hihmcn0201", stringValue);

					}
				}else if("inquireReservation".equals(name)){
					LoginHelper.putPref(WebActivity.this,"LINK", "Y");
					Intent intent = new Intent(WebActivity.this,WebActivity.class);
					intent.putExtra("HClass", "ehdror0020");
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}else if(stringValue.startsWith("social")){
					// Without a '?', indexOf gives -1, so the whole value is treated as the query.
					String query = stringValue.substring(stringValue.indexOf("?")+1);
					if(query.contains("&")) {
						String[] tkns = query.split("&");
						for (String tkn : tkns) {
							String[] parts = tkn.split("=");
							if(parts.length>1) {
								String value1 = parts[1];
								if (parts[0].equals("socialId")) {
									value1 = extractNumericParam(tkn, "socialId");
								}
								LoginHelper.putCommonPref(WebActivity.this, parts[0], value1);
							}
						}
					}else{
						LoginHelper.removeCommonPref(WebActivity.this,"socialId");
						LoginHelper.removeCommonPref(WebActivity.this,"loginGb");
						String loginType =LoginHelper.getCommonPref(WebActivity.this, "LOGIN_TYPE");
						// The provider code is "S" plus the character at index 8 of the query.
						// Only when it equals the stored LOGIN_TYPE is the full login state
						// cleared and MainActivity.currentTokenId changed from its previous value.
						String provider = "S"+query.substring(8,9);
						if(provider.equals(loginType)) {
							LoginHelper.putCommonBoolean(WebActivity.this, "AUTO_LOGIN", false);
							LoginHelper.putCommonPref(WebActivity.this, "INPATIENT", "N");
							LoginHelper.clearPrefs(WebActivity.this);
							LoginHelper.removeCommonPref(WebActivity.this,"TOKEN_ID");
							LoginHelper.removeCommonPref(WebActivity.this,"LOGIN_TYPE");
							MainActivity.currentTokenId = MainActivity.currentTokenId+"update";
						}

					}
				}else if(stringValue.contains("login")){
					if(stringValue.contains("app_login?")) {
						// The part after '?' becomes the target, so the page opens once login
						// returns and the activity resumes.
						menuCode = stringValue.substring(stringValue.indexOf("?") + 1);
					}
					LoginHelper.startLogin(WebActivity.this);
				}
			}
		}){
			private boolean handleLocalUrl(WebView view, String url){
				if( url.contains("/m/reservation/indHealthScreeningInt.do")) {
					header.setBackGroudColor("#A7866B");
					header.setTitle("[건진]건강검진예약");
				}else if( url.contains("/m/reservation/reservation.do")) {
					header.setBackGroudColor("#567CC0");
					header.setTitle("[건진]건강검진예약");
				}
				if(url != null && url.startsWith("smc://")){
					if(url.indexOf("gfHealthChart")>0) {
						handleProofIssue();
						return true;
					}
				}
				return super.handleUrl(view, url);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest url) {
				return handleLocalUrl(view,url.getUrl().toString());
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return handleLocalUrl(view,url);
			}
		};
		// Covers a new intent that arrived before the client existed.
		if(newIntentPending) {
			hybridClient.requestClearHistory();
			newIntentPending = false;
		}
		webView.setWebViewClient(hybridClient);
	}

	@SuppressLint({"NewApi", "SetJavaScriptEnabled", "DefaultLocale"})
	@SuppressWarnings("deprecation")
	@JavascriptInterface
	public void loadPage() {
		if(header == null){
			setUI();
			onContentReady();
		}
		long now = System.currentTimeMillis();
		Date date = new Date(now);
		SimpleDateFormat sdfNow = new SimpleDateFormat("yyyyMMdd");
		// today is an eight-digit yyyyMMdd string that fills a trailing "reg_dt=".
		String today = sdfNow.format(date);
		if(menuCode!= null && menuCode.toLowerCase().contains(".pdf") && !menuCode.toLowerCase().contains("docs.google.com")) {
			menuCode = "https://docs.google.com/gview?embedded=true&url="+menuCode;
			webView.loadUrl(menuCode);
		}else if(menuCode.startsWith("http")){
			header.setTitle(param);
			// This refills the empty token slot that removeTokenParam left in the social page URL,
			// only for clinic hosts.
			if(menuCode.contains("Social/jsp/mobile.jsp") && menuCode.contains("tokenId=&") && isClinicHost(menuCode)){
				menuCode = menuCode.replace("tokenId=&", "tokenId="+LoginHelper.getPref(WebActivity.this, "TOKEN_ID")+"&");
				header.setTitle("의견남기기");
			}
			if(menuCode.contains("indHealthScreeningInt.do")) {
				header.setBackGroudColor("#A7866B");
			}else{
				header.setBackGroudColor("#384464");
			}
			loadUrlWithHeaders(menuCode);
			return;
		}else if(menuCode.contains(",")){
			String[] parts = menuCode.split(",");
			header.setBackGroudColor("#384464");
			header.setTitle(parts[0]);
			if (parts[6].startsWith("http")) {
				StringBuffer sb = new StringBuffer();
				sb.append(parts[6]);
				if (menuCode.contains("hihmsl0101")) {
					param = extractIdParam(param);
					// A TOKEN_ID longer than five characters is taken as logged in; otherwise an
					// empty tokenId is sent.
					if(LoginHelper.getPref(this,"TOKEN_ID").length()>5){
						sb.append("?tokenId=" + LoginHelper.getPref(this, "TOKEN_ID"));
					}else{
						sb.append("?tokenId=");
					}
					sb.append("&contentId=" + param);
					sb.append("&socialId=" + LoginHelper.getCommonPref(this, "socialId"));
					sb.append("&loginGb=" + LoginHelper.getCommonPref(this, "loginGb"));
				} else if (menuCode.contains("ehdror")) {
					sb.append(parts[6]);
					if (LoginHelper.getPref(this, "TOKEN_ID").length() > 5 && launchParam != null) {
						sb.append("?selMddrId=" + launchParam);
					}
				}
				webView.loadUrl(sb.toString(),extraHeaders);
				return;
			}

			String replacedMenuCode = parts[6];
			if(replacedMenuCode.endsWith("reg_dt=")){
				replacedMenuCode=replacedMenuCode+today;
			}
			if (menuCode.contains("ehdror")) {
				if (LoginHelper.getPref(this, "TOKEN_ID").length() > 5) {
					if (launchParam != null){
						replacedMenuCode = "https://www.clinic.example" + replacedMenuCode + "?selMddrId=" + launchParam;
					}else {
						replacedMenuCode = "https://www.clinic.example" + replacedMenuCode;
					}
				}else{
					replacedMenuCode = "https://www.clinic.example" + replacedMenuCode;
				}
			} else if (menuCode.contains("ehdcds0201")) {
				// param is split on '|' and its second field becomes DP_CODE; for example,
				// "Surgery|SG" gives DP_CODE=SG.
				String[] dptParts = param.split("\\|");
				webView.loadUrl("https://www.clinic.example" + parts[6] + "?DP_CODE=" + dptParts[1],extraHeaders);
				return;
			} else if (menuCode.contains("ehdcds0301")) {
				replacedMenuCode = "https://www.clinic.example" + parts[6] + "?DR_NO=" + param;
			} else if (menuCode.contains("pihnnb0101")) {
				// When the launch intent supplied a path, it replaces the row's path.
				if (launchParam != null){
					replacedMenuCode = "https://www.clinic.example" + launchParam;
				}else {
					replacedMenuCode = "https://www.clinic.example" + replacedMenuCode;
				}
			}else if (menuCode.contains("ehdrgr0101")) {
				header.setBackGroudColor("#A7866B");
				replacedMenuCode = "https://www.clinic.example" + replacedMenuCode;
			}else{
				replacedMenuCode = "https://www.clinic.example" + replacedMenuCode;
			}
			loadUrlWithHeaders(replacedMenuCode);
		}else {
			if(menuCode.endsWith("reg_dt=")){
				menuCode=menuCode+today;
			}
			loadUrlWithHeaders("https://www.clinic.example" +menuCode);
		}
	}
}
