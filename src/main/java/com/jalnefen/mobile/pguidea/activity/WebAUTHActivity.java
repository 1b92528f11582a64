/*
 * Runs a WebView-based identity check. onResume calls loadPage, which on first use builds the view
 * (setUI, then onContentReady) and loads the page chosen by the inherited menuCode field, sending
 * a JSON "param" header. Messages from the page reach the bridge's ValueListener. Depending on the
 * key or the text of the value, it retitles the header, stores social login values, opens other
 * screens, or calls routeByPage to forward to a screen chosen by serviceEventId. When the
 * self-check popup page finishes loading, a PassAuthHelper is created, and its callback routes the
 * same way once the CI matches. Downloads go through the system DownloadManager, and a receiver
 * that is registered only between onResume and onPause opens the finished file.
 */
package com.jalnefen.mobile.pguidea.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.CustomDialog;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.DialogActionListener;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.NewMBILoginActivity;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.SocialWebActivity;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.ValueListener;
import com.jalnefen.mobile.mbi.util.AppWebChromeClient;
import com.jalnefen.mobile.mbi.util.WebViewUrlClient;
import com.jalnefen.mobile.mbi.util.WindowSecurity;
import com.jalnefen.mobile.pguidea.R;
import com.jalnefen.mobile.pguidea.auth.AuthCallback;
import com.jalnefen.mobile.pguidea.auth.PassAuthHelper;
import com.jalnefen.mobile.pguidea.base.BaseActivity;
import com.jalnefen.mobile.pguidea.login.LoginHelper;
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

/**
 * 본인인증을 위한 웹뷰호출용
 */
@TargetApi(16)
public class WebAUTHActivity extends BaseActivity{

	/**
	 * Shown in titleText when setUI first builds the view. Later TITLE values from the page go to
	 * headerLayout instead.
	 */
	private String defaultTitle = "본인 인증";

	/**
	 * Copied from the launching intent in onCreate and passed on unchanged to NewMBILoginActivity
	 * when the page reports "smcnice". loginCheck defaults to true and snsCheck to false.
	 */
	private Bundle bundle;
	private boolean loginCheck;
	private String fingerId;
	private String tokenId;
	private String idCheck;
	private boolean snsCheck = false;
	/**
	 * Chooses the destination in routeByPage and is the tag given to each new PassAuthHelper.
	 * onNewIntent replaces it.
	 */
	private String serviceEventId;
	private TextView titleText;

	HeaderLayout headerLayout;
	/**
	 * Stays null until the first setUI. setUI treats a non-null web as meaning the view is already
	 * built.
	 */
	private WebView web;	private WebSettings webSettings;
	/**
	 * The WebViewClient built in setUI. It also clears history when needsReload is set.
	 */
	WebViewUrlClient bridge;
	Intent intent;
	/**
	 * Built by onContentReady. It is sent with every loadUrl except the PDF viewer branch.
	 */
	Map<String, String> extraHeaders;
	/**
	 * Written by startDownload and read by downloadReceiver to type the view intent. It holds one
	 * value for all downloads.
	 */
	String downloadMimeType;
	/**
	 * Set by onNewIntent and reset to false once setUI has asked the bridge to clear history.
	 */
	boolean needsReload = false;

	/**
	 * Empties the app cache directory from onDestroy. Files are deleted at every depth by
	 * clearDirectory, but the directories themselves are left in place. Any exception is swallowed
	 * so teardown cannot fail here.
	 */
	private void clearCache() {
		File dir = getCacheDir();

		if(dir==null){
			return;
		}
		File[] fileList = dir.listFiles();
		try {
			for(int i=0;i<fileList.length;i++){
				if(fileList[i].isDirectory()){
					clearDirectory(fileList[i]);
				}else{
					fileList[i].delete();
				}
			}
		}catch(Exception e){

		}
	}

	/**
	 * Depth-first: each subdirectory is emptied before moving on to the next entry. Only files are
	 * deleted.
	 */
	private void clearDirectory(File dir){
		if(dir==null){
			return;
		}
		File[] fileList = dir.listFiles();
		try{
			for(int i=0;i<fileList.length;i++){
				if(fileList[i].isDirectory()){
					clearDirectory(fileList[i]);
				}else{
					fileList[i].delete();
				}
			}
		}catch(Exception e){

		}
	}

	/**
	 * Names the download from the first character after the last "filename=" in
	 * contentDisposition, or otherwise from the URL's last path segment. For example, "attachment;
	 * filename=report.pdf; size=10" gives "report.pdf; size=10" and then "report.pdf".
	 */
	private void startDownload(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		final Uri uri = Uri.parse(url);
		final MimeTypeMap mime = MimeTypeMap.getSingleton();
		String path = uri.getLastPathSegment();
		// The search uses a lowercased copy, but the substring is taken from the original, so the
		// name keeps its case. Adding 9 skips the nine characters of "filename=".
		int idx = contentDisposition.toLowerCase().lastIndexOf("filename=");
		if(idx>=0){
			path = contentDisposition.substring(idx+9);
			int del = path.lastIndexOf(";");
			// The cut is made only when a ';' follows the start of the name. Without one, the rest
			// of the header is kept as the name.
			if(del>0){
				path = path.substring(0,del);
			}
		}
		// getName drops any directory part so the file is saved directly in the public Downloads
		// folder.
		path = new File(path).getName();
		String ext = path.substring(path.lastIndexOf(".")+1);
		String type = mime.getMimeTypeFromExtension(ext.toLowerCase());
		DownloadManager.Request requestd = new DownloadManager.Request(Uri.parse(url));
		DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setTitle(path);
		request.setDescription(url);
		// The server-supplied mimetype is used for the request and kept for the completion
		// receiver.
		request.setMimeType(mimetype);
		downloadMimeType = mimetype;
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, path);

		// Makes sure the public Downloads folder exists before the request that writes into it is
		// queued.
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		dir.mkdirs();

		// The returned id is not kept. The completion broadcast carries the id instead.
		dm.enqueue(request);

		Toast.makeText(getApplicationContext(), "Downloading File", Toast.LENGTH_LONG).show();

	}

	/**
	 * Handles ACTION_DOWNLOAD_COMPLETE. It is registered in onResume and unregistered in onPause,
	 * so it only acts while this screen is in the foreground.
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Toast.makeText(context, "Download Complete", Toast.LENGTH_SHORT).show();
			// the finished download's own content address: a file address may not leave the app
			Uri file = ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).getUriForDownloadedFile(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));

			// The read grant lets whichever app handles ACTION_VIEW open the content URI.
			Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
			pdfIntent.setDataAndType(file, downloadMimeType);
			pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			startActivity(pdfIntent);
		}
	};

	/**
	 * Maps serviceEventId to a destination. Most cases set RESULT_CASE to "Y" and then share the
	 * tail below. An unknown or null id leaves i null, so nothing starts and this activity stays
	 * open.
	 */
	private void routeByPage(String serviceEventId) {
		Intent i = null;
		String code = null;
		if("ehgsee0101".equals(serviceEventId)){
			code = "ehgsee0101";
			i = new Intent(this, UserMainActivity.class);
			LoginHelper.putPref(this, "RESULT_CASE", "Y");
		}else if("ehgsre0101".equals(serviceEventId)){
			code = "ehgsre0101";
			i = new Intent(this, UserMainActivity.class);
			LoginHelper.putPref(this, "RESULT_CASE", "Y");
		}else if("newpage0106".equals(serviceEventId)){
			LoginHelper.putPref(this, "RESULT_CASE", "Y");
			String PID = LoginHelper.getPref(this, "PID");
			if(PID!=null && !PID.equals("")){
				i = new Intent(this, UserMainActivity.class);
				code = "newpage0106";
			}else{
				String[] allMenu = getResources().getStringArray(R.array.allMenuItem);
				String[] allMenuItems = null;
				for(String menu : allMenu){
					String[] values = menu.split(",");
					if(values[2].equals("newpage0106")){
						allMenuItems = values;
						break;
					}
				}
				if(allMenuItems != null && allMenuItems[5] != null && allMenuItems[5].toUpperCase().equals("Y")){
					i = new Intent(this, UserMainActivity.class);
					code = "newpage0999";
				}else{
					i = new Intent(this, UserMainActivity.class);
					code = "newpage0106";
				}
			}
		}else if("newpage0111".equals(serviceEventId)){
			LoginHelper.putPref(this, "RESULT_CASE", "Y");
			String PID = LoginHelper.getPref(this, "PID");
			if(PID!=null && !PID.equals("")){
				i = new Intent(this, UserMainActivity.class);
				code = "newpage0111";
			}else{
				String[] allMenu = getResources().getStringArray(R.array.allMenuItem);
				String[] allMenuItems = null;
				for(String menu : allMenu){
					String[] values = menu.split(",");
					if(values[2].equals("newpage0111")){
						allMenuItems = values;
						break;
					}
				}
				if(allMenuItems != null && allMenuItems[5] != null && allMenuItems[5].toUpperCase().equals("Y")){
					i = new Intent(this, UserMainActivity.class);
					code = "newpage0999";
				}else{
					i = new Intent(this, UserMainActivity.class);
					code = "newpage0111";
				}
			}
		}else if(passGunKey.equals(serviceEventId)){
			code = "ehdszz0101";
			i = new Intent(this, WebActivity.class);
			LoginHelper.putPref(this, "RESULT_CASE", "Y");
		}else if("ehgsss0101".equals(serviceEventId)){
			code = "ehgsss0101";
			i = new Intent(this, UserMainActivity.class);
			LoginHelper.putPref(this, "RESULT_CASE", "Y");
		}else if("ehgses0101".equals(serviceEventId)){
			code = "ehgses0101";
			i = new Intent(this, UserMainActivity.class);
			LoginHelper.putPref(this, "RESULT_CASE", "Y");
		}else if("ehdszz0101".equals(serviceEventId)){
			code = "ehdszz0101";
			i = new Intent(this, UserMainActivity.class);
			LoginHelper.putPref(this, "RESULT_CASE", "Y");
		} else if ("newpage0301".equals(serviceEventId)){
			code = "newpage0301";
			i = new Intent(this, UserMainActivity.class);
			LoginHelper.putPref(this, "RESULT_CASE", "Y");
		}else if ("newpage0311".equals(serviceEventId)){
			code = "newpage0311";
			i = new Intent(this, UserMainActivity.class);
			LoginHelper.putPref(this, "RESULT_CASE", "Y");
		}else if ("newpage2000".equals(serviceEventId)){
			LoginHelper.putPref(this, "RESULT_CASE", "Y");
			String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("DEVICE_ID", deviceId);
				jsonObj.put("TOKEN_ID", LoginHelper.getPref(this, "TOKEN_ID"));
				jsonObj.put("APPL_PKG_NM", getPackageName());
				jsonObj.put("SOCIAL_ID", LoginHelper.getCommonPref(this, "socialId"));
				jsonObj.put("SOCIAL_GB", LoginHelper.getCommonPref(this, "loginGb"));
				jsonObj.put("tutorialYn", LoginHelper.getBooleanPref(this, "WEB_TITORIAL_YN", true) ? "Y" : "N");
			} catch (JSONException e) {
				Logger.d(e.toString());
			}
			i = new Intent(this, SocialWebActivity.class);
			i.putExtra("SOCIAL", "https://www.hospital.example/apphome/opencard/openCard.do");
			i.putExtra("TYPE", "");
			i.putExtra("TITLE", "");
			i.putExtra("HEADER", jsonObj.toString());
			startActivity(i);
			finish();
			return;
		}

		// Shared tail: passes the code as HClass, brings an existing instance to the front, and
		// closes this screen.
		if(i != null){
			i.putExtra("HClass", code);
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
			finish();
		}
	}

	/**
	 * Created fresh in onPageFinished each time the self-check popup page loads, and used by
	 * handleUrl.
	 */
	private PassAuthHelper selfCheckHelper;
	private String passGunKey = "pass_gun";
	/**
	 * Only onCiMatched and onMessage act. onCiMatched routes with the tag, which is the
	 * serviceEventId the helper was created with.
	 */
	AuthCallback selfCheckCallback = new AuthCallback() {

		@Override
		public void onPassUnavailable(String message, String tag) {

		}

		@Override
		public void onDataReceived(String tag, String ci) {

		}

		@Override
		public void onCiMatched(String tag) {
			routeByPage(tag);
		}

		@Override
		public void onAuthResult(boolean isLogin, boolean isPrivacy, String name, String birth, String continfo, boolean isAdult) {
		}

		@Override
		public void onMessage(String message) {
			Logger.d(message);
			LoginHelper.showMessage(WebAUTHActivity.this, message);
		}
	};

	/**
	 * Builds the WebView only once. Later calls just clear the bridge history when onNewIntent has
	 * set needsReload.
	 */
	@Override
	@JavascriptInterface
	@SuppressLint("NewApi")
	public void setUI(){
		if(web != null){
			if(needsReload  && bridge != null){
				bridge.requestClearHistory(); // 현 페이지에서 재 로딩이 가능하도록
				needsReload = false;
			}
			return;
		}
		web = (WebView)findViewById(R.id.web);
		titleText = (TextView)findViewById(R.id.titletext);
		titleText.setText(defaultTitle);
		headerLayout = (HeaderLayout)findViewById(R.id.header);
		webSettings = web.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportZoom(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Pages are fetched from the network on every load, and onDestroy also empties the cache
        // directory.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        web.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(true);
		webSettings.setGeolocationDatabasePath(web.getContext().getFilesDir().getPath());
		webSettings.setDatabaseEnabled(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setGeolocationEnabled(true);

		// Every download the page starts is handed to DownloadManager via startDownload.
		web.setDownloadListener((String url, String userAgent, String contentDisposition, String mimetype,
								 long contentLength) -> {
			startDownload(url, userAgent, contentDisposition, mimetype, contentLength);
		});

		// The smallest initial scale, together with the wide viewport and overview mode, shows the
		// page fully zoomed out to its width.
		web.setInitialScale(1);
		web.setWebChromeClient(
				new AppWebChromeClient(WebAUTHActivity.this, new ValueListener() {
					@Override
					public void onError(String key, Object value) {
						
					}

					@Override
					public void onValue(String key, Object data) {
						if("TITLE".equals(key)) {
							headerLayout.setTitle(data.toString());
						}
					}
				}) {
					@Override
					public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
						AlertDialog.Builder builder = new AlertDialog.Builder(WebAUTHActivity.this);
						builder.setTitle("위치정보");
						builder.setMessage("앱에서 현재 위치 정보를 사용하고자 합니다");
						builder.setPositiveButton("승인", (dialog, which) -> callback.invoke(origin, true, false));
						builder.setNegativeButton("허용 안 함", (dialog, which) -> callback.invoke(origin, false, false));
						builder.create().show();
					}
				}
		);

		bridge = new WebViewUrlClient(this,
				new ValueListener() {

					@Override
					public void onError(String key, Object value) {

					}

					@Override
					public void onValue(String key, Object data) {
						Logger.e(data + "");
						// Keys TITLE, hybrid and inquireReservation are checked first. After that,
						// the value text is tested in order (social prefix, login, smcnice,
						// inqMedChkResult, recomDoctor), and the first match wins. For example, a
						// value containing both "login" and "smcnice" takes the login branch.
						String dataStr = data.toString();
						if ("TITLE".equals(key)) {
							headerLayout.setTitle(data.toString());
						} else if("hybrid".equals(key)){
							// Values containing "IDX" go to hihmcn0301, others to hihmcn0201, and
							// the whole value is passed as the parameter.
							if (dataStr.contains("IDX")) {
								startMenuItemWithParam("hihmcn0301", dataStr);
							} else {
								startMenuItemWithParam("hihmcn0201", dataStr);
							}
						} else if("inquireReservation".equals(key)) {
							// Sets LINK to "Y" and relaunches this activity with SINGLE_TOP, so
							// when it is on top the intent arrives through onNewIntent. onResume
							// then reloads reservation steps 2 to 4 and resets LINK.
							Intent i = null;
							LoginHelper.putPref(WebAUTHActivity.this, "LINK", "Y");
							i = new Intent(WebAUTHActivity.this, WebAUTHActivity.class);
							i.putExtra("HClass", "ehdror0020");
							i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(i);
						}else if(dataStr.startsWith("social")) {
							// Keeps the text after "?". Without a "?", indexOf gives -1, so the
							// whole value is kept. For example, "social?socialId=12345&loginGb=K"
							// stores socialId "12345" (only the digits extracted) and loginGb "K".
							// Pairs without "=" are skipped.
							dataStr = dataStr.substring(dataStr.indexOf("?") + 1);
							if (dataStr.contains("&")) {
								String[] beans = dataStr.split("&");
								for (String bean : beans) {
									String[] values = bean.split("=");
									if (values.length > 1) {
										String value = values[1];
										if (values[0].equals("socialId")) {
											value = extractIdByKey(bean, "socialId");
										}
										LoginHelper.putCommonPref(WebAUTHActivity.this, values[0], value);
									}
								}
								return;
							} else {
								LoginHelper.removeCommonPref(WebAUTHActivity.this, "socialId");
								LoginHelper.removeCommonPref(WebAUTHActivity.this, "loginGb");
								String currentLoginType = LoginHelper.getCommonPref(WebAUTHActivity.this, "LOGIN_TYPE");
								String newLoginType = "S" + dataStr.substring(9 - 1, 9);
								if (newLoginType.equals(currentLoginType)) {
									LoginHelper.putCommonBoolean(WebAUTHActivity.this, "AUTO_LOGIN", false);
									LoginHelper.putCommonPref(WebAUTHActivity.this, "INPATIENT", "N");
									LoginHelper.clearPrefs(WebAUTHActivity.this);
									LoginHelper.removeCommonPref(WebAUTHActivity.this, "TOKEN_ID");
									LoginHelper.removeCommonPref(WebAUTHActivity.this, "LOGIN_TYPE");
									MainActivity.currentTokenId = MainActivity.currentTokenId + "update";
								}
								return;
							}
						}else if(dataStr.contains("login")) {
							if(!dataStr.contains("400")) {
								routeByPage(serviceEventId);
							}else{
								LoginHelper.putPref(WebAUTHActivity.this, "RESULT_CASE", "N");
								CustomDialog dialog = new CustomDialog(WebAUTHActivity.this
										, 0
										, new DialogActionListener() {
									@Override
									public void onExtraAction(final Dialog dialog, final int type) {
										dialog.dismiss();
										finish(); 
									}

									@Override
									public void onConfirm(final Dialog dialog, final int confirmType) {
										dialog.dismiss();
										finish(); 
									}

									@Override
									public void onCancel(final Dialog dialog, final int confirmType) {
										dialog.dismiss();
										finish(); 
									}
								});
								dialog.setMessage("본인인증이 실패하였습니다");
								dialog.setLayoutType(1);
								dialog.setButtonTexts("확인", null, null);
								dialog.show();
								return;
							}
						}else if(dataStr.contains("smcnice")) {
							Intent intent = new Intent(WebAUTHActivity.this, NewMBILoginActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							intent.putExtra("BUNDLE", bundle != null ? bundle : LoginHelper.buildLoginBundle(WebAUTHActivity.this));
							intent.putExtra("SNSCHECK", snsCheck);
							intent.putExtra("FINGER", true);
							intent.putExtra("LOGIN_CHECK", loginCheck);
							intent.putExtra("FINGER_ID", fingerId);
							intent.putExtra("TOKEN_ID", tokenId);
							intent.putExtra("IDCHECK", idCheck);
							startActivity(intent);
							finish();
							return;
						}else if(dataStr.contains("inqMedChkResult")) {
							Intent intent = new Intent(WebAUTHActivity.this, WebActivity.class);
							intent.putExtra("HClass", "ehdszz0101");
							intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							startActivity(intent);
							return;
						} else if(dataStr.contains("recomDoctor")) {
							// The second "&" field loses its first six characters. For example,
							// "recomDoctor&docId=ABC" gives "ABC|DCDS0301". The value must contain
							// at least one "&".
							String[] strs = dataStr.split("&");
							Intent intent = new Intent(WebAUTHActivity.this, WebActivity.class);
							intent.putExtra("HClass", "ehdcds0301");
							intent.putExtra("Param", strs[1].substring(6).trim() + "|DCDS0301");
							intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							startActivity(intent);
							return;
						}
					}
				}) {
			@Override
			public boolean handleUrl(WebView view, String url) {
				if(url.startsWith("smc://gfSPassChk")){
					if(selfCheckHelper.checkPassAvailable()) {
						selfCheckHelper.startDefaultAuth();
					}
					return true;
				}
				return super.handleUrl(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if(url.contains("/m/mypage/selfChkPopup.do")){
					selfCheckHelper = new PassAuthHelper(WebAUTHActivity.this, serviceEventId, selfCheckCallback);
					try {
						if (selfCheckHelper.checkPassAvailable()) {
							view.loadUrl("javascript:gfAppConnAjax('Y')");
						}
					} catch (NullPointerException e) {
					}
				}
				super.onPageFinished(view, url);
			}
		};
		// Covers an onNewIntent that arrived before the view was first built.
		if(needsReload  && bridge != null){
			bridge.requestClearHistory(); // 현 페이지에서 재 로딩이 가능하도록
			needsReload = false;
		}

		// The client is attached only after it is fully built.
		web.setWebViewClient(bridge);


	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.web_auth_activity);

		intent = getIntent();
		bundle = intent.getBundleExtra("BUNDLE");
		fingerId = intent.getStringExtra("FINGER_ID");
		tokenId = intent.getStringExtra("TOKEN_ID");
		idCheck = intent.getStringExtra("IDCHECK");
		snsCheck = intent.getBooleanExtra("SNSCHECK", false);
		loginCheck = intent.getBooleanExtra("LOGIN_CHECK", true);
		serviceEventId = intent.getStringExtra("SERVICE_EVENT_ID");

		WindowSecurity.enableSecureWindow(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		finish();
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		clearCache();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		this.intent = intent;
		this.menuCode = intent.getStringExtra("HClass");
		this.param = intent.getStringExtra("Param");
		this.serviceEventId = this.intent.getStringExtra("SERVICE_EVENT_ID");
		needsReload = true;
		super.onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
			case 1119	:
				if(resultCode == RESULT_OK)	{
					LoginHelper.onLoginResult(this, resultCode, data);
					if(this.menuCode != null && this.menuCode.contains("[##tokenId##]")) {
						this.menuCode = this.menuCode.replace("[##tokenId##]", LoginHelper.getPref(this, "TOKEN_ID"));
						this.menuCode = this.menuCode.replace("[##contentId##]", param);
						this.param = "의견남기기";
						headerLayout.setTitle("의견남기기");
					}
					if(this.menuCode != null && this.menuCode.contains("member/join.do")){
						finish();
					} else if(this.menuCode != null && this.menuCode.contains("step0.do")){
						this.menuCode = this.menuCode.substring(0, this.menuCode.lastIndexOf("_step")) + ".do";
					} else {
						onContentReady();
					}

				}
				break;


		}
	}

	/**
	 * Joins every run of four or more digits that follows "key=". For example, "socialId=12345"
	 * gives "12345", while "socialId=12" gives "". A null input gives "".
	 */
	String extractIdByKey(String parm, String key){
		StringBuffer sb = new StringBuffer();

		if(parm != null) {
			Pattern p = Pattern.compile(key + "=([0-9]{4,})");
			Matcher m = p.matcher(parm);
			while(m.find()){
				sb.append(m.group(1));
			}
			return sb.toString();
		}

		return "";
	}

	/**
	 * Chooses the pattern from the keys present: CONT_SRC_ID needs a following "&", HEALTH_ID
	 * needs two or more characters, and otherwise IDX needs four or more. For example,
	 * "IDX=AB12&x=1" gives "AB12".
	 */
	String extractContentId(String parm){
		StringBuffer sb = new StringBuffer();
		if(parm != null) {
			String regex = "IDX=([0-9A-z]{4,})";
			if(parm.contains("CONT_SRC_ID")){
				regex = "CONT_SRC_ID=([0-9A-z]{4,})&";
			} else if (parm.contains("HEALTH_ID")) {
				regex = "HEALTH_ID=([0-9A-z]{2,})";
			}
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(parm);
			while(m.find()){
				sb.append(m.group(1));
			}
			return sb.toString();
		}

		return "";
	}

	/**
	 * Removes token values that are followed by "&", leaving "tokenId=&". For example,
	 * "a?tokenId=ABCD1234&b=1" becomes "a?tokenId=&b=1", which loadPage's mobile.jsp branch later
	 * refills.
	 */
	String removeTokenId(String url){
		StringBuffer idSb = new StringBuffer();

		if(url != null) {
			String regex = "tokenId=([0-9A-z]{4,})&";
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(url);
			while(m.find()) {
				idSb.append(m.group(1));
			}
		}

		return url.replace(idSb.toString(), "");
	}

	@Override
	public void onStop() {
		super.onStop();
		CustomDialog.dismissCurrent();
	}

	@Override
	protected void onResume() {
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		registerReceiver(downloadReceiver, filter);

		super.onResume();
		if(web == null || web.getUrl() == null){
			loadPage();
		} else if((web.getUrl().contains("reservation_step2") || web.getUrl().contains("reservation_step3") || web.getUrl().contains("reservation_step4")) && LoginHelper.getPref(this, "LINK").equals("Y")) {
			loadPage();
			LoginHelper.putPref(this, "LINK", "N");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(downloadReceiver);
		try{
			if(this.menuCode != null && !this.menuCode.contains("[##tokenId##]")) {
				this.menuCode = web.getUrl();
				if(this.menuCode.contains("tokenId=")) {
					this.menuCode = removeTokenId(this.menuCode);
				}else
					this.param = headerLayout.getTitle();
			}
		} catch(NullPointerException e) {
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onContentReady() {
		if(doongLayout != null)	{
			doongLayout.setWebView(web);
		}

		String deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("DEVICE_ID", deviceId);
			jsonObj.put("TOKEN_ID", LoginHelper.getPref(this, "TOKEN_ID"));
			jsonObj.put("APPL_PKG_NM", getPackageName());
			jsonObj.put("SOCIAL_ID", LoginHelper.getCommonPref(this, "socialId"));
			jsonObj.put("SOCIAL_GB", LoginHelper.getCommonPref(this, "loginGb"));
		} catch (JSONException e) {
			Logger.d(e.toString());
		}
		extraHeaders = new HashMap<String, String>();
		extraHeaders.put("param", jsonObj.toString());
	}

	@JavascriptInterface
	public void loadPage() {

		if(headerLayout == null){
			setUI();
			onContentReady();
		}

		long now = System.currentTimeMillis();
		Date date = new Date(now);
		SimpleDateFormat sdfNow = new SimpleDateFormat("yyyyMMdd");
		String today = sdfNow.format(date);

		// menuCode is overwritten with the wrapped URL, so a later load fails this check and the
		// link is not wrapped twice.
		if(this.menuCode != null && this.menuCode.toLowerCase().contains(".pdf") && !this.menuCode.toLowerCase().contains("docs.google.com")){ //외부링크 PDF
			this.menuCode = "https://docs.google.com/gview?embedded=true&url=" + this.menuCode;
			web.loadUrl(this.menuCode);
			return;
		} else if(this.menuCode.startsWith("http")){ // http나 https 로 시작하면 외부링크
			headerLayout.setTitle(param);
			// Fills the empty token left by removeTokenId with the stored token.
			if(this.menuCode.contains("Social/jsp/mobile.jsp") && this.menuCode.contains("tokenId=&")) {
				this.menuCode = this.menuCode.replace("tokenId=&", "tokenId=" + LoginHelper.getPref(this, "TOKEN_ID") + "&");
				headerLayout.setTitle("의견남기기");
			}
			headerLayout.setBackGroudColor("#384464");
			web.loadUrl(this.menuCode, this.extraHeaders);
		} else if(this.menuCode.contains(",")){
			String[] itemVals = this.menuCode.split(",");
			headerLayout.setBackGroudColor("#384464");
			headerLayout.setTitle(itemVals[0]);
			// The row must have at least seven comma fields. For hihmsl0101, param is replaced by
			// its extracted content id, and the stored token is appended only when it is longer
			// than five characters.
			if(itemVals[6].startsWith("http")){ 
				StringBuffer sb = new StringBuffer();
				sb.append(itemVals[6]);
				if(this.menuCode.contains("hihmsl0101")){
					param = extractContentId(param);
					if(LoginHelper.getPref(this, "TOKEN_ID").length() > 5)
						sb.append("?tokenId=" + LoginHelper.getPref(this, "TOKEN_ID"));
					else
						sb.append("?tokenId=");
					sb.append("&contentId=" + param);
					sb.append("&socialId=" + LoginHelper.getCommonPref(this, "socialId"));
					sb.append("&loginGb=" + LoginHelper.getCommonPref(this, "loginGb"));
				}
				web.loadUrl(sb.toString(), this.extraHeaders);
			}else{ 
				String url = itemVals[6];
				// A URL ending in "reg_dt=" gets today's date appended as eight digits in yyyyMMdd
				// form.
				if(url.endsWith("reg_dt=")){
					url += today;
				}
				web.loadUrl("https://www.hospital.example" + url, this.extraHeaders);
			}
		} else {
			// Same date fill for a plain relative path, which is then prefixed with the site host.
			if(this.menuCode.endsWith("reg_dt=")){
				this.menuCode = this.menuCode + today;
			}
			web.loadUrl("https://www.hospital.example" + this.menuCode, this.extraHeaders);
		}
	}

}
