/*
 * Shows the full-menu screen: an expandable list of menu groups, a row of tab images that jump to
 * and highlight sections, and a footer of app links and guide downloads, with one shared click
 * listener handling the taps. onCreate sets the layout through an overridden setContentView that
 * applies fonts, and it creates the MenuLoader. Every onResume calls setUI, which binds the views,
 * reloads the menu, builds a new adapter and ends with refreshLoginState to switch between the
 * logged-in and logged-out views. Items that need a session start login through LoginHelper,
 * either directly or after a dialog, and some first record their target in the static
 * pendingAction. onActivityResult reads the login result and that target to pick the next screen.
 * Logout results arrive in loginResultListener, which clears the session and returns to
 * MainActivity.
 */
package com.jalnefen.mobile.pguidea.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.orhanobut.logger.Logger;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.CustomDialog;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.DialogActionListener;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.ValueListener;
import com.jalnefen.mobile.mbi.util.ViewEnabler;
import com.jalnefen.mobile.mbi.util.WindowSecurity;
import com.jalnefen.mobile.pguidea.R;
import com.jalnefen.mobile.pguidea.adapter.MenuExpandableAdapter;
import com.jalnefen.mobile.pguidea.model.Guide;
import com.jalnefen.mobile.pguidea.login.LoginHelper;
import com.jalnefen.mobile.pguidea.login.MenuLoader;
import com.jalnefen.mobile.pguidea.login.QrCodeEncoder;

import com.google.zxing.WriterException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuActivity  extends AppCompatActivity {  

	// Target after login: 1 = user name tapped, otherwise the id of the button that asked for login
	public static int pendingAction = -1;

	/**
	 * Set by createFooterView and read by refreshLoginState to find the app1 row; setUI attaches
	 * the footer only once, so this keeps pointing at the footer that is actually in the list.
	 */
	View          footerView;
	LinearLayout  allMenuLayout;
	TextView      userNameText, itemText;
	View          menuLine;
	RelativeLayout appListMenu;
	ImageView     appIndicatorImage;
	ExpandableListView expandableList;
	ImageButton   ico5Button, ico6Button;

	// Button id
	int[] buttonIds = {R.id.btn_login, R.id.homeBut, R.id.settingBut, 
			R.id.menuClose,
			R.id.ehdrorBut, R.id.ehdcdsBut, R.id.ehrsmsBut };

	/**
	 * Filled in buttonIds order by setUI, so index 0 is btn_login, 2 is settingBut, 3 is
	 * menuClose, 4 is ehdrorBut and 6 is ehrsmsBut; the click handler addresses them by these
	 * indices, so reordering buttonIds changes which button each case disables.
	 */
	ImageButton buttons[]  = new ImageButton[buttonIds.length];
	ImageView   menu1Image, menu2Image, menu3Image, menu4Image, menu5Image, menu6Image, menu7Image;

	com.jalnefen.mobile.mbi.login.mbiclientlibrary.CustomDialog loginDialog;

	ScrollView scrollView;

	/**
	 * Replaced by menuLoader.loadMenu in both setUI and refreshLoginState; the scroll listener
	 * reads the sections of its first six groups to find where each tab's range begins.
	 */
	ArrayList<Guide> menuGroups;
	MenuExpandableAdapter    adapter;

	/**
	 * Created in onCreate, which runs before the first onResume, so setUI can use it.
	 */
	MenuLoader menuLoader;

	/**
	 * Taken from the "Name" extra in onCreate; it is null when the starting intent has no such
	 * extra.
	 */
	public String screenName;

	/** Callback when login/logout completes */
	ValueListener loginResultListener = new ValueListener() {
		@Override
		public void onError(String key, Object value) {
			// Both callbacks first close any open login dialog through CustomDialog.dismissCurrent
			// and null the field, so a later result does not try to close it again.
			if (loginDialog != null) {
				CustomDialog.dismissCurrent();
				loginDialog = null;
			}
			// A key beginning with "LOGOUT" counts as a finished logout even on this error path:
			// the local session is cleared, and MainActivity is brought forward with CLEAR_TOP and
			// SINGLE_TOP, which removes the activities above it, before this screen finishes.
			if (key.startsWith("LOGOUT")) {
				// Logout success — clear session and go back to main.
				LoginHelper.clearSession(MenuActivity.this);
				Intent intent = new Intent(MenuActivity.this, MainActivity.class);
				MainActivity.introShown = true;
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.right_in, R.anim.right_out);
			} else {
				// Any other error is shown in dialog id 5001 with logoutDialogListener; that
				// listener acts only on id 0, so confirming this dialog just closes it.
				CustomDialog errDialog = new CustomDialog(MenuActivity.this, 5001, logoutDialogListener);
				errDialog.setMessage(value.toString());
				errDialog.show();
			}
		}

		@Override
		public void onValue(String key, Object value) {
			if (loginDialog != null) {
				CustomDialog.dismissCurrent();
				loginDialog = null;
			}
			// Non-logout values need no action beyond closing the login dialog above.
			if (key.startsWith("LOGOUT")) {
				LoginHelper.clearSession(MenuActivity.this);
				Intent intent = new Intent(MenuActivity.this, MainActivity.class);
				MainActivity.introShown = true;
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.right_in, R.anim.right_out);
			}
		}
	};

	/** Logout confirmation dialog listener */
	DialogActionListener logoutDialogListener = new DialogActionListener() {
		@Override
		public void onExtraAction(Dialog dialog, int id) {
			dialog.dismiss();
		}
		// This listener is shared by the logout confirmation (id 0), the social-login notices (id
		// 1) and the error dialog (id 5001); every button closes the dialog, and only a confirm
		// with id 0 calls LoginHelper.logout.
		@Override
		public void onConfirm(Dialog dialog, int id) {
			dialog.dismiss();
			if (id == 0) {
				// Logout; the result is delivered to loginResultListener
				LoginHelper.logout(MenuActivity.this, loginResultListener);
			}
		}
		@Override
		public void onCancel(Dialog dialog, int id) {
			dialog.dismiss();
		}
	};

	/** Login-required dialog listener (shared for ico5/ico6) */
	DialogActionListener loginRequiredDialogListener = new DialogActionListener() {
		@Override
		public void onExtraAction(Dialog dialog, int id) {
			dialog.dismiss();
		}
		@Override
		public void onConfirm(Dialog dialog, int id) {
			dialog.dismiss();
			// Both login-required dialogs use id 33. pendingAction is cleared on this path, so
			// an earlier login's target does not lead this one.
			if (id == 33) {
				pendingAction = -1;
				LoginHelper.startLogin(MenuActivity.this);
			}
		}
		@Override
		public void onCancel(Dialog dialog, int id) {
			dialog.dismiss();
		}
	};

	@SuppressLint("NewApi")
	View.OnClickListener menuClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A new Handler per click posts the delayed ViewEnabler tasks to this thread's looper.
			Handler handler = new Handler();
			switch(v.getId()){
			// The seven tabs jump to fixed flat list positions (0, 8, 14, 22, 29, 33, 11) that are
			// not derived from menuGroups, so they must be changed by hand when group or item
			// counts change. menu_7 maps to 11, between menu_2 and menu_3, which matches the order
			// in which the scroll listener highlights the tabs.
			case R.id.menu_1:
				expandableList.setSelection(0);
				break;
			case R.id.menu_2:
				expandableList.setSelection(8);
				break;
			case R.id.menu_3:
				expandableList.setSelection(14);
				break;
			case R.id.menu_4:
				expandableList.setSelection(22);
				break;
			case R.id.menu_5:
				expandableList.setSelection(29);
				break;
			case R.id.menu_6:
				expandableList.setSelection(33);
				break;
			case R.id.menu_7:
				expandableList.setSelection(11);
				break;

			// The close button and the background layout both close the screen with a right-slide
			// animation; each is disabled at once and handed to a ViewEnabler posted 1000 ms
			// later, so a quick second tap during the exit is ignored.
			case R.id.menuClose:
			case R.id.allMenuRelative:
				buttons[3].setEnabled(false);
				allMenuLayout.setEnabled(false);
				finish();
				overridePendingTransition(R.anim.right_in, R.anim.right_out);
				handler.postDelayed(new ViewEnabler(buttons[3]), 1000);
				handler.postDelayed(new ViewEnabler(allMenuLayout), 1000);
				break;

				/* 서브메뉴 각각의 버튼에 대한 onclick 처리 */
			case R.id.ehdrorBut:
				buttons[4].setEnabled(false);
				handler.postDelayed(new ViewEnabler(buttons[4]), 1000);
				/* 소셜로그인 or 아이디로그인 여부 판단 후 웹뷰 로딩 여부 결정...*/
				if(LoginHelper.getCommonPref(MenuActivity.this, "LOGIN_TYPE").startsWith("S")) {
					// A LOGIN_TYPE starting with "S" gets a one-button notice with id 1, and
					// neither the page nor login is opened.
					CustomDialog dialog = new CustomDialog(MenuActivity.this, 1, logoutDialogListener);
					dialog.setMessage(getResources().getString(R.string.socail_dialog_message));
					dialog.setLayoutType(1);
					dialog.setButtonTexts("확인", null, null);
					dialog.show();
				} else {
					// An empty TOKEN_ID means no session: the button id is stored in pendingAction
					// so that onActivityResult can open this page through openEhdrWeb once login
					// succeeds.
					if(LoginHelper.getPref(MenuActivity.this, "TOKEN_ID").equals("")) {
						pendingAction = R.id.ehdrorBut;
						LoginHelper.startLogin(MenuActivity.this);
					} else {
						Intent intent = new Intent(MenuActivity.this, WebActivity.class);
						intent.putExtra("HClass", "ehdrsp0101");
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(intent);
						finish();
						overridePendingTransition(R.anim.left_in, R.anim.left_out);
					}
				}
				break;
			case R.id.homeBut:
				userNameText.setEnabled(false);
				buttons[0].setEnabled(false);
				Intent homeIntent = new Intent(MenuActivity.this, MainActivity.class);
				// REORDER_TO_FRONT brings an existing MainActivity in the task to the front
				// instead of stacking a new one.
				homeIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(homeIntent);
				finish();
				handler.postDelayed(new ViewEnabler(userNameText), 1000);
				handler.postDelayed(new ViewEnabler(buttons[0]), 1000);
				break;

			case R.id.userName:
				userNameText.setEnabled(false);
				buttons[0].setEnabled(false);
				// With a session, dialog id 0 asks for confirmation and its confirm goes through
				// logoutDialogListener to LoginHelper.logout; without one, pendingAction 1 marks
				// the login as started from the name, which sends onActivityResult into its
				// pCheckYn branch.
				if(!LoginHelper.getPref(MenuActivity.this, "TOKEN_ID").equals("")) {
					// 로그인 상태: 로그아웃 확인
					CustomDialog dialog = new CustomDialog(MenuActivity.this, 0, logoutDialogListener);
					dialog.setMessage("로그아웃하시겠습니까?");
					dialog.setLayoutType(2);
					dialog.setButtonTexts("확인", "취소", null);
					dialog.show();
				} else {
					pendingAction = 1;
					LoginHelper.startLogin(MenuActivity.this);
				}
				handler.postDelayed(new ViewEnabler(userNameText), 1000);
				handler.postDelayed(new ViewEnabler(buttons[0]), 1000);
				break;

			case R.id.settingBut:
				buttons[2].setEnabled(false);
				Intent settingsIntent = new Intent(MenuActivity.this, Mpcfzz01.class);
				settingsIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(settingsIntent);
				finish();
				overridePendingTransition(R.anim.left_in, R.anim.left_out);
				handler.postDelayed(new ViewEnabler(buttons[2]), 1000);
				break;

			case R.id.ehrsmsBut:
				buttons[6].setEnabled(false);
				handler.postDelayed(new ViewEnabler(buttons[6]), 1000);
				// Uses the same social-login check as ehdrorBut; without a token, the button id is
				// stored in pendingAction before login starts.
				if(LoginHelper.getCommonPref(MenuActivity.this, "LOGIN_TYPE").startsWith("S")) {
					CustomDialog dialog = new CustomDialog(MenuActivity.this, 1, logoutDialogListener);
					dialog.setMessage(getResources().getString(R.string.socail_dialog_message));
					dialog.setLayoutType(1);
					dialog.setButtonTexts("확인", null, null);
					dialog.show();
				} else {
					if(LoginHelper.getPref(MenuActivity.this, "TOKEN_ID").equals("")) {
						pendingAction = R.id.ehrsmsBut;
						LoginHelper.startLogin(MenuActivity.this);
					}
				}
				break;

			case R.id.barCodeGo:
				// Reachable only after refreshLoginState attaches this listener to barCodeGo,
				// which it does only in its logged-in branch.
				Intent barcodeIntent = new Intent(MenuActivity.this, BarcodeActivity.class);
				barcodeIntent.putExtra("HClass", "ehmczz0101");
				barcodeIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(barcodeIntent);
				finish();
				overridePendingTransition(R.anim.left_in, R.anim.left_out);

				handler.postDelayed(new ViewEnabler(ico5Button), 1000);
				break;


			case R.id.n_ico5:
				handler.postDelayed(new ViewEnabler(ico5Button), 1000);
				// Without a token this shows dialog id 33, and loginRequiredDialogListener starts
				// login only on confirm; with a token it opens the web page straight away and
				// finishes this screen.
				if(LoginHelper.getPref(MenuActivity.this, "TOKEN_ID").equals("")) {
					CustomDialog dialog = new CustomDialog(MenuActivity.this, 33, loginRequiredDialogListener);
					dialog.setMessage("칭찬합시다는 로그인 후 가능합니다.\n로그인 하시겠습니까?");
					dialog.setLayoutType(2);
					dialog.setButtonTexts("확인", "취소", null);
					dialog.show();
				} else {
					Intent intent = new Intent(MenuActivity.this, WebActivity.class);
					intent.putExtra("HClass", "nstnzz0101");
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.left_in, R.anim.left_out);
				}
				break;

			case R.id.n_ico6:
				handler.postDelayed(new ViewEnabler(ico6Button), 1000);
				if(LoginHelper.getPref(MenuActivity.this, "TOKEN_ID").equals("")) {
					CustomDialog dialog = new CustomDialog(MenuActivity.this, 33, loginRequiredDialogListener);
					dialog.setMessage("고객의소리는 로그인 후 가능합니다.\n로그인 하시겠습니까?");
					dialog.setLayoutType(2);
					dialog.setButtonTexts("확인", "취소", null);
					dialog.show();
				} else {
					Intent intent = new Intent(MenuActivity.this, WebActivity.class);
					intent.putExtra("HClass", "nsvczz0101");
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.left_in, R.anim.left_out);
				}
				break;

			// 앱 목록 펼침/접기
			case R.id.item_text:
			// Toggles the footer's app list and its divider line together, and the indicator image
			// switches between the open and close icons to match the new state.
			case R.id.appIndicatorImg:
				if(appListMenu.getVisibility() == View.VISIBLE){
					menuLine.setVisibility(View.GONE);
					appListMenu.setVisibility(View.GONE);
					appIndicatorImage.setBackgroundResource(R.drawable.menu_open_icon);
				} else {
					menuLine.setVisibility(View.VISIBLE);
					appListMenu.setVisibility(View.VISIBLE);
					appIndicatorImage.setBackgroundResource(R.drawable.menu2_close_icon);
				}
				break;

			// Each app row passes a fixed display name to LoginHelper.launchApp, with null as the
			// third argument.
			case R.id.app1: LoginHelper.launchApp(MenuActivity.this, "당뇨수첩", null); break;
			case R.id.app2: LoginHelper.launchApp(MenuActivity.this, "심장뇌혈관", null); break;
			case R.id.app3: LoginHelper.launchApp(MenuActivity.this, "건강수첩", null); break;
			case R.id.app4: LoginHelper.launchApp(MenuActivity.this, "아토피수첩", null); break;
			case R.id.app5: LoginHelper.launchApp(MenuActivity.this, "산모아기수첩", null); break;
			case R.id.app6: LoginHelper.launchApp(MenuActivity.this, "아름다운동행", null); break;
			case R.id.app7: LoginHelper.launchApp(MenuActivity.this, "아름다운작별", null); break;
			case R.id.app8: LoginHelper.launchApp(MenuActivity.this, "스마트설명서비스", null); break;
			case R.id.app9: LoginHelper.launchApp(MenuActivity.this, "건강의학센터", null); break;

				// 이용 안내 PDF 열기
			case R.id.ivUserGuideDown:
				// Both guide entries ask first in dialog id 2323. Only confirm opens the PDF,
				// through an ACTION_VIEW intent that Android resolves to an app able to show it.
				// The extra action does nothing in this listener.
				CustomDialog dialog = new CustomDialog(MenuActivity.this, 2323, new DialogActionListener() {

					@Override
					public void onExtraAction(Dialog dialog, int id) {

					}
					@Override
					public void onConfirm(Dialog dialog, int id) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(
								"https://www.clinic.example/upload/editor/files/info_installAPP_over14.pdf"));
						startActivity(i);	            		
						dialog.dismiss();
					}

					@Override
					public void onCancel(Dialog dialog, int id) {
						dialog.dismiss();
					}
				});

				dialog.setMessage("PDF 파일을 다운로드 합니다."); 
				dialog.setLayoutType(2);
				dialog.setButtonTexts("확인", "취소", null);
				dialog.show();
				break;
			case R.id.ivChildGuideDown:
				// Reuses the dialog local declared in the previous case, which Java allows because
				// all cases of one switch share a scope; it is assigned again here before use.
				dialog = new CustomDialog(MenuActivity.this, 2323, new DialogActionListener() {

					@Override
					public void onExtraAction(Dialog dialog, int id) {

					}
					@Override
					public void onConfirm(Dialog dialog, int id) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(
								"https://www.clinic.example/upload/editor/files/info_installAPP_under14.pdf"));
						startActivity(i);
						dialog.dismiss();
					}

					@Override
					public void onCancel(Dialog dialog, int id) {
						dialog.dismiss();
					}
				});

				dialog.setMessage("PDF 파일을 다운로드 합니다."); 
				dialog.setLayoutType(2);
				dialog.setButtonTexts("확인", "취소", null);
				dialog.show();
				break;
			}
		}
	};

	/** 패스워드 변경 공지 다이얼로그 */
	DialogActionListener passwordChangeDialogListener = new DialogActionListener() {
		@Override
		public void onExtraAction(Dialog dialog, int id) {
			dialog.dismiss();
		}
		@Override
		public void onConfirm(Dialog dialog, int id) {
			// Confirm opens web page mpmipc0121 and finishes this screen; cancel only closes the
			// dialog and stays here.
			dialog.dismiss();
			// 패스워드 변경 페이지(임시비밀번호변경) WebView 이동
			Intent intent = new Intent(MenuActivity.this, WebActivity.class);
			intent.putExtra("HClass", "mpmipc0121");
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.left_out);
		}
		@Override
		public void onCancel(Dialog dialog, int id) {
			dialog.dismiss();
		}
	};

	/** 그룹 클릭 시 접히지 않도록 항상 펼침 */
	private boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// Returning true consumes the click, so ExpandableListView's default toggle never
		// collapses the group, and expandGroup keeps it open.
		expandableList.expandGroup(groupPosition);
		return true;
	}
	


	/** 로그인 상태에 따라 UI 갱신 */
	public void refreshLoginState() {
		String atchFilePath = LoginHelper.getPref(MenuActivity.this, "ATCH_FILE_PATH");
		if(atchFilePath.startsWith("/")) {
			atchFilePath.substring(1);
		}

		// barCodeLayer and barCodeGo are looked up in the activity layout, while app1 lives in
		// footerView, so createFooterView must have run before this method.
		LinearLayout barLayer = (LinearLayout)findViewById(R.id.barCodeLayer);

		final LinearLayout barCodeGo = (LinearLayout)findViewById(R.id.barCodeGo);
		// The logged-out view applies only when there is no token and the login type is not
		// "S"-prefixed. A social login type with no token falls to the else branch and shows
		// USER_NM and the PID-driven barcode area.
		if(LoginHelper.getPref(MenuActivity.this, "TOKEN_ID").equals("")
				&& !LoginHelper.getCommonPref(this, "LOGIN_TYPE").startsWith("S")) {
			// 비로그인: 바코드 영역과 app1 숨김
			barLayer.setVisibility(View.GONE);
			View appLayer = footerView.findViewById(R.id.app1);
			appLayer.setVisibility(View.GONE);

			buttons[0].setImageResource(R.drawable.logout_icon);
			// Failures of applyPressedFilter are only logged, so the icon still shows without the
			// filter.
			try {
				LoginHelper.applyPressedFilter(buttons[0]);
			} catch(Exception e) { Logger.d(e.toString()); }

			userNameText.setText("로그인하세요");
		} else {
			// Set drawable image
			buttons[0].setImageResource(R.drawable.login_icon);
			try {
				LoginHelper.applyPressedFilter(buttons[0]);
			} catch(Exception e) { Logger.d(e.toString()); }

			userNameText.setText(LoginHelper.getPref(MenuActivity.this, "USER_NM"));

			String pID = LoginHelper.getPref(MenuActivity.this, "PID");
			// The PID alone decides whether the barcode area and the app1 row show: an empty PID
			// hides both, and any other value shows them.
			if("".equals(pID)) {
				// PID가 없으면 바코드 영역과 app1 숨김
				barLayer.setVisibility(View.GONE);
				View appLayer = footerView.findViewById(R.id.app1);
				appLayer.setVisibility(View.GONE);
			} else {
				// PID가 있으면 바코드 영역과 app1 표시
				barLayer.setVisibility(View.VISIBLE);
				View appLayer = footerView.findViewById(R.id.app1);
				appLayer.setVisibility(View.VISIBLE);
			}

			ImageView barCodeImage = (ImageView) findViewById(R.id.barCode);
			TextView barCodeNum = (TextView) findViewById(R.id.barCodeNum);

			// The number text is set even for an empty PID. A WriterException from the CODE_39
			// encoding at 650 by 130 px is only logged, and the image view keeps whatever it
			// showed before.
			barCodeNum.setText(pID);
			barCodeGo.setOnClickListener(menuClickListener);

			// Attempt to generate barcode and load into ImageView
			try {
				Bitmap bitmap = QrCodeEncoder.encode(pID, com.google.zxing.BarcodeFormat.CODE_39, 650, 130);
				barCodeImage.setImageBitmap(bitmap);
			} catch (WriterException e) {
				Logger.d(e.toString());
			}
		}

		// Load menu
		menuGroups = menuLoader.loadMenu(menuGroups);

		adapter.notifyDataSetChanged();
	}



	/** 전체 메뉴 하단 footer 뷰 생성 */
	public View createFooterView() {
		LayoutInflater inflateLayoutFooter = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null parent, so the root's layout params are only resolved once the view
		// is added as a list footer.
		footerView = inflateLayoutFooter.inflate(R.layout.all_menu_footer, null);

		// Fonts are applied here as well because this footer is inflated directly rather than
		// through the overridden setContentView.
		LoginHelper fontHelper =new LoginHelper();
		fontHelper.loadFonts(this);
		fontHelper.applyTypeface((ViewGroup) footerView);

		itemText = (TextView)footerView.findViewById(R.id.item_text);
		itemText.setOnClickListener(menuClickListener);

		menuLine = (View) footerView.findViewById(R.id.menuLine);
		appListMenu = (RelativeLayout) footerView.findViewById(R.id.appListMenu);
		appIndicatorImage = (ImageView) footerView.findViewById(R.id.appIndicatorImg);
		appIndicatorImage.setOnClickListener(menuClickListener);

		View appLayout = footerView.findViewById(R.id.app1);
		appLayout.setOnClickListener(menuClickListener);
		appLayout = footerView.findViewById(R.id.app2);
		appLayout.setOnClickListener(menuClickListener);
		appLayout = footerView.findViewById(R.id.app3);
		appLayout.setOnClickListener(menuClickListener);
		appLayout = footerView.findViewById(R.id.app4);
		appLayout.setOnClickListener(menuClickListener);

		appLayout = footerView.findViewById(R.id.app5);
		appLayout.setOnClickListener(menuClickListener);
		appLayout = footerView.findViewById(R.id.app6);
		appLayout.setOnClickListener(menuClickListener);
		appLayout = footerView.findViewById(R.id.app7);
		appLayout.setOnClickListener(menuClickListener);
		appLayout = footerView.findViewById(R.id.app8);
		appLayout.setOnClickListener(menuClickListener);
		
		appLayout = footerView.findViewById(R.id.app9);
		appLayout.setOnClickListener(menuClickListener);

		appLayout = footerView.findViewById(R.id.ivUserGuideDown);
		appLayout.setOnClickListener(menuClickListener);
		appLayout = footerView.findViewById(R.id.ivChildGuideDown);
		appLayout.setOnClickListener(menuClickListener);

		// These fields are kept so that the click handler can pass them to its delayed ViewEnabler
		// tasks.
		ico5Button = (ImageButton)footerView.findViewById(R.id.n_ico5);
		ico6Button = (ImageButton)footerView.findViewById(R.id.n_ico6);
		ico5Button.setOnClickListener(menuClickListener);
		ico6Button.setOnClickListener(menuClickListener);

		return footerView;
	}

	/** 로그인 후 pendingAction에 따른 페이지 이동 */
		void openEhdrWeb(int action) {
			// Only ehdrorBut leads anywhere; -1, 1 and every other id fall to default and leave
			// the user on this screen.
			switch(action) {
			case R.id.ehdrorBut:
				Intent intent = new Intent(MenuActivity.this, WebActivity.class);
				intent.putExtra("HClass", "ehdrsp0101");
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.left_in, R.anim.left_out);
				break;
			default: break;
			}
		}

	/** 로그인 결과 처리: 임시비밀번호 안내 또는 로그인 전 선택한 화면으로 이동 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Wraps the whole method so that a NullPointerException, such as from a null data intent
		// on the paths that read it, is logged instead of crashing.
		try {
			if(requestCode==1119) {
				if(resultCode == RESULT_OK) {

					// LoginHelper.onLoginResult processes the result before LOGIN_DATA is parsed
					// here.
					LoginHelper.onLoginResult(this, resultCode, data);

					try {
						// LOGIN_DATA must be JSON holding a userInfo object with PASS_REBUILD_YN,
						// plus a top-level pCheckYn for the user-name path; any missing key throws
						// JSONException, which is logged and leaves the user on this screen.
						JSONObject jobj = new JSONObject(data.getStringExtra("LOGIN_DATA"));
						JSONObject userInfo = jobj.getJSONObject("userInfo");

						// PASS_REBUILD_YN "Y" takes priority: the password dialog shows and
						// pendingAction is not consulted.
						if("Y".equals(userInfo.getString("PASS_REBUILD_YN"))) {
							// 임시비밀번호 - 변경 유도 다이얼로그
							CustomDialog dialog = new CustomDialog(MenuActivity.this, 1, passwordChangeDialogListener);
							dialog.setMessage("고객님의 소중한 정보보호를 위하여 \n임시비밀번호를 변경하여 주시기 바랍니다.");
							dialog.setLayoutType(1);
							dialog.setButtonTexts("확인", null, null);
							dialog.show();
						} else {
							if(pendingAction == 1) {
								// 사용자 이름을 눌러 로그인한 경우
								String pCheckYn = jobj.getString("pCheckYn");
								// With pCheckYn "Y" and a stored pCheck other than "Y", newpage14
								// opens and pCheck is written as "N". The return skips finish and
								// the animation, so this screen stays underneath. Because "N" is
								// still not "Y", the next such login opens newpage14 again, and
								// only a stored "Y" leads to MainActivity instead.
								if(pCheckYn.equals("Y")) {
									if(!"Y".equals(LoginHelper.getCommonPref(this, "pCheck"))) {
										Intent intent = new Intent(MenuActivity.this, WebActivity.class);
										intent.putExtra("HClass", "newpage14");
										intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
										startActivity(intent);
										LoginHelper.putCommonPref(this, "pCheck", "N");
										return;
									} else {
										Intent intent = new Intent(MenuActivity.this, MainActivity.class);
										MainActivity.introShown = true;
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
										startActivity(intent);
										finish();
									}
								} else {
									Intent intent = new Intent(MenuActivity.this, MainActivity.class);
									MainActivity.introShown = true;
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
									startActivity(intent);
									finish();
								}
								overridePendingTransition(R.anim.left_in, R.anim.left_out);
							} else {
								// 로그인 전 누른 버튼에 따른 이동
								openEhdrWeb(pendingAction);
							}
						}
					} catch(JSONException e) {
						Logger.d(e.toString());
					}


				}
				else {
					// A non-OK login result stores the returned TYPE extra as LOGIN_TYPE, which
					// later decides the "S"-prefixed social-login checks.
					LoginHelper.putCommonPref(this, "LOGIN_TYPE", data.getStringExtra("TYPE"));
				}
			}
			else if(requestCode==1219) {
				// 세션 정리 후 MainActivity 이동
				LoginHelper.clearSession(MenuActivity.this);
				Intent intent = new Intent(MenuActivity.this, MainActivity.class);
				MainActivity.introShown = true;
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.left_in, R.anim.left_out);
			}
		} catch (NullPointerException e2) {
			Logger.d(e2.toString());
		}
	}

	@Override
	public void onBackPressed() {
		// The transition is set after super so that it applies to the close that super triggers.
		super.onBackPressed();

		// Specify right animation
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the layout so that the screen enters with the left-slide animation.
		overridePendingTransition(R.anim.left_in, R.anim.left_out);
		setContentView(R.layout.all_menu);
		WindowSecurity.enableSecureWindow(this);

		menuLoader = new MenuLoader(this);

		screenName = getIntent().getStringExtra("Name");
	}

	@Override
	protected void onResume() {
		// The screen view is logged under the class's simple name on every resume.
		LoginHelper.logScreenView(this, this.getClass().getSimpleName());
		super.onResume();
		// setUI runs on every resume rather than once in onCreate, so the views are rebound, the
		// menu reloaded, the adapter recreated and the login state refreshed each time the screen
		// returns, such as after the login screen.
		setUI();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Recycles the adapter built by the latest setUI; the next onResume creates a new one.
		adapter.recycleAll();
	}

	@Override
	public void setContentView(int layoutResID) {
		// Inflates with a null root and applies the loaded fonts to the whole tree before handing
		// it to super; the layout root must be a ViewGroup or the cast fails.
		LoginHelper fontHelper =new LoginHelper();
		fontHelper.loadFonts(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View inflatedView  = inflater.inflate(layoutResID, null);  

		fontHelper.applyTypeface((ViewGroup) inflatedView);

		// And finally call content view as usual 
		super.setContentView(inflatedView);
	}

	void setUI() {
		userNameText = (TextView) findViewById(R.id.userName);
		userNameText.setOnClickListener(menuClickListener);

		// buttons and buttonIds share indices, so the array must be at least as long as buttonIds.
		for(int i=0; i < buttonIds.length; i++) {
			buttons[i] = (ImageButton)findViewById(buttonIds[i]);
			buttons[i].setOnClickListener(menuClickListener);
		}

		menu1Image = (ImageView)findViewById(R.id.menu_1);
		menu2Image = (ImageView)findViewById(R.id.menu_2);
		menu3Image = (ImageView)findViewById(R.id.menu_3);
		menu4Image = (ImageView)findViewById(R.id.menu_4);
		menu5Image = (ImageView)findViewById(R.id.menu_5);
		menu6Image = (ImageView)findViewById(R.id.menu_6);
		menu7Image = (ImageView)findViewById(R.id.menu_7);
		scrollView = (ScrollView)findViewById(R.id.scview);
		menu1Image.setOnClickListener(menuClickListener);
		menu2Image.setOnClickListener(menuClickListener);
		menu3Image.setOnClickListener(menuClickListener);
		menu4Image.setOnClickListener(menuClickListener);
		menu5Image.setOnClickListener(menuClickListener);
		menu6Image.setOnClickListener(menuClickListener);
		menu7Image.setOnClickListener(menuClickListener);
		allMenuLayout =  (LinearLayout)findViewById(R.id.allMenuRelative);
		allMenuLayout.setOnClickListener(menuClickListener);
		// Load menu
		menuGroups = menuLoader.loadMenu(menuGroups);

		// Bind menu to adapter
		expandableList = (ExpandableListView)findViewById(R.id.expandList);
		// The footer is added only once; later setUI calls keep the existing one, so
		// createFooterView and the footerView assignment happen only on the first resume.
		if(expandableList.getFooterViewsCount() == 0) {
			expandableList.addFooterView(createFooterView());
		}

		// A new adapter is bound on every call with the current menuGroups, and then every group
		// is expanded.
		adapter = new MenuExpandableAdapter(this, menuGroups);
		expandableList.setAdapter(adapter);

		for (int i=0; i < menuGroups.size(); ++i) { 
			expandableList.expandGroup(i);
		}

		expandableList.setOnGroupClickListener((parent, v, groupPosition, id) -> onGroupClick(parent, v, groupPosition, id));


		expandableList.setOnScrollListener(new AbsListView.OnScrollListener() {

			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// 각 그룹이 끝나는 위치 (다음 그룹 시작 위치)
				int groupMaxIndex_0 = menuGroups.get(0).sections.size() - 2;
				// Each boundary adds the group's section count plus one header row to the one
				// before it, and the first boundary is sections.size() - 2. With groups of 8, 5,
				// 7, 6, 4 and 3 sections, the boundaries are 6, 12, 20, 27, 32 and 36. The list
				// needs at least six groups or get throws IndexOutOfBoundsException, and
				// everything is recomputed on every scroll callback.
				int groupMaxIndex_1 = menuGroups.get(1).sections.size() + groupMaxIndex_0 + 1;
				int groupMaxIndex_2 = menuGroups.get(2).sections.size() + groupMaxIndex_1 + 1;
				int groupMaxIndex_3 = menuGroups.get(3).sections.size() + groupMaxIndex_2 + 1;
				int groupMaxIndex_4 = menuGroups.get(4).sections.size() + groupMaxIndex_3 + 1;
				int groupMaxIndex_5 = menuGroups.get(5).sections.size() + groupMaxIndex_4 + 1;

				
				
				// The ranges highlight tabs in the order menu1, menu2, menu7, menu3, menu4, menu5,
				// menu6; with the boundaries above, a first visible item of 15 lies in [12, 20)
				// and lights menu7. The first range scrolls the tab ScrollView up by 800 px, the
				// second by 0, the menu7 and menu3 ranges not at all, and the last three down by
				// 800 px.
				if(firstVisibleItem < groupMaxIndex_0){
					menu1Image.setImageResource(R.drawable.n_menu_1_on);
					menu2Image.setImageResource(R.drawable.n_menu_2_off);
					menu7Image.setImageResource(R.drawable.n_menu_7_off);
					menu3Image.setImageResource(R.drawable.n_menu_3_off);
					menu4Image.setImageResource(R.drawable.n_menu_4_off);
					menu5Image.setImageResource(R.drawable.n_menu_5_off);
					menu6Image.setImageResource(R.drawable.n_menu_6_off);

					scrollView.smoothScrollBy(0,-800);

				}else if(firstVisibleItem >= groupMaxIndex_0 && firstVisibleItem < groupMaxIndex_1){
					
					menu1Image.setImageResource(R.drawable.n_menu_1_off);
					menu2Image.setImageResource(R.drawable.n_menu_2_on);
					menu7Image.setImageResource(R.drawable.n_menu_7_off);
					menu3Image.setImageResource(R.drawable.n_menu_3_off);
					menu4Image.setImageResource(R.drawable.n_menu_4_off);
					menu5Image.setImageResource(R.drawable.n_menu_5_off);
					menu6Image.setImageResource(R.drawable.n_menu_6_off);

					scrollView.smoothScrollBy(0,0);

				}else if(firstVisibleItem >= groupMaxIndex_1 && firstVisibleItem < groupMaxIndex_2){
					
					menu1Image.setImageResource(R.drawable.n_menu_1_off);
					menu2Image.setImageResource(R.drawable.n_menu_2_off);
					menu7Image.setImageResource(R.drawable.n_menu_7_on);
					menu3Image.setImageResource(R.drawable.n_menu_3_off);
				
					menu4Image.setImageResource(R.drawable.n_menu_4_off);
					menu5Image.setImageResource(R.drawable.n_menu_5_off);
					menu6Image.setImageResource(R.drawable.n_menu_6_off);

				}else if(firstVisibleItem >= groupMaxIndex_2 && firstVisibleItem < groupMaxIndex_3){
					
					menu1Image.setImageResource(R.drawable.n_menu_1_off);
					menu2Image.setImageResource(R.drawable.n_menu_2_off);
					menu7Image.setImageResource(R.drawable.n_menu_7_off);
					menu3Image.setImageResource(R.drawable.n_menu_3_on);
				
					menu4Image.setImageResource(R.drawable.n_menu_4_off);
					menu5Image.setImageResource(R.drawable.n_menu_5_off);
					menu6Image.setImageResource(R.drawable.n_menu_6_off);

				}else if(firstVisibleItem >= groupMaxIndex_3 && firstVisibleItem < groupMaxIndex_4){
					
					menu1Image.setImageResource(R.drawable.n_menu_1_off);
					menu2Image.setImageResource(R.drawable.n_menu_2_off);
					menu7Image.setImageResource(R.drawable.n_menu_7_off);
					menu3Image.setImageResource(R.drawable.n_menu_3_off);
				
					menu4Image.setImageResource(R.drawable.n_menu_4_on);
					menu5Image.setImageResource(R.drawable.n_menu_5_off);
					menu6Image.setImageResource(R.drawable.n_menu_6_off);
					                    					
					scrollView.smoothScrollBy(0,800);
					
				}else if(firstVisibleItem >= groupMaxIndex_4 && firstVisibleItem < groupMaxIndex_5){
					
					menu1Image.setImageResource(R.drawable.n_menu_1_off);
					menu2Image.setImageResource(R.drawable.n_menu_2_off);
					menu7Image.setImageResource(R.drawable.n_menu_7_off);
					menu3Image.setImageResource(R.drawable.n_menu_3_off);
				
					menu4Image.setImageResource(R.drawable.n_menu_4_off);
					menu5Image.setImageResource(R.drawable.n_menu_5_on);
					menu6Image.setImageResource(R.drawable.n_menu_6_off);
					scrollView.smoothScrollBy(0,800);

				}else if(firstVisibleItem >= groupMaxIndex_5){
					
					menu1Image.setImageResource(R.drawable.n_menu_1_off);
					menu2Image.setImageResource(R.drawable.n_menu_2_off);
					menu7Image.setImageResource(R.drawable.n_menu_7_off);
					menu3Image.setImageResource(R.drawable.n_menu_3_off);
				
					menu4Image.setImageResource(R.drawable.n_menu_4_off);
					menu5Image.setImageResource(R.drawable.n_menu_5_off);
					menu6Image.setImageResource(R.drawable.n_menu_6_on);
					scrollView.smoothScrollBy(0,800);

				}
				
			
			
			}	
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {  
			} 
		
		});

		// Called last because it relies on footerView, buttons, userNameText and adapter, all set
		// above.
		refreshLoginState();
	}	
}
