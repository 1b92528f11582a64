/*
 * Base for screens driven by menu entries. onCreate reads the HClass and Param extras and the
 * login state. onResume resolves a menu code to its comma-separated allMenuItem entry, applies the
 * login checks and the header, then calls setUI and onContentReady in that order. The navigation
 * helpers look codes up in the same array to start a native activity or WebActivity. Login state
 * is recomputed from the TOKEN_ID preference in onCreate, onActivityResult and onResume, so it
 * follows changes made on other screens.
 */
package com.jalnefen.mobile.pguidea.base;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.orhanobut.logger.Logger;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.CustomDialog;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.DialogActionListener;
import com.jalnefen.mobile.mbi.util.WindowSecurity;
import com.jalnefen.mobile.pguidea.R;
import com.jalnefen.mobile.pguidea.activity.MainActivity;
import com.jalnefen.mobile.pguidea.activity.WebActivity;
import com.jalnefen.mobile.pguidea.login.ListUtil;
import com.jalnefen.mobile.pguidea.login.LoginHelper;
import com.jalnefen.mobile.pguidea.network.ActionCallback;
import com.jalnefen.mobile.pguidea.network.ApiRequest;
import com.jalnefen.mobile.pguidea.view.DoongDoongLayout;
import com.jalnefen.mobile.pguidea.view.HeaderLayout;

import java.util.Map;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Holds a URL, a bare menu code, or, after the onResume lookup, a whole allMenuItem entry. Its
     * comma-separated fields are: index 1 the n/w type, 2 the code, 3 the login flag, 4 the header
     * colour.
     */
    protected String menuCode;
    /**
     * Found by id in onResume, so it is null until the first resume, and onBackPressed then simply
     * finishes.
     */
    protected DoongDoongLayout doongLayout;
    LoginHelper sessionManager;
    protected boolean loggedIn;
    protected String param;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowSecurity.enableSecureWindow(this);
        // Must exist before a subclass inflates its layout, because onCreateView calls
        // applyTypeface on it for inflated views.
        sessionManager = new LoginHelper();
        sessionManager.loadFonts(this);
        // Missing extras become empty strings, so menuCode and param are never null; an empty
        // menuCode ends up as an empty header name.
        menuCode = com.annimon.stream.Optional.ofNullable(getIntent().getStringExtra("HClass")).orElse("");
        param = com.annimon.stream.Optional.ofNullable(getIntent().getStringExtra("Param")).orElse("");
        loggedIn = !LoginHelper.getPref(this, "TOKEN_ID").equals("");
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // Called by the inflater for each view it creates; when that view has a ViewGroup parent,
        // the parent is passed to applyTypeface before the view is built.
        if (parent != null && parent instanceof ViewGroup) {
            sessionManager.applyTypeface((ViewGroup) parent);
        }

        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public void onBackPressed() {
        // While the voice layout is showing, Back only hides it. Otherwise the screen closes with
        // the right-slide animation, the reverse of the left-slide used when menu items open.
        if (doongLayout != null && doongLayout.getDaumVisibility() == View.VISIBLE) {
            doongLayout.hideVoiceLayoutOnUiThread();
        } else {
            finish();
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshed first because the returning login or logout screen may have changed the token.
        loggedIn = !LoginHelper.getPref(this, "TOKEN_ID").equals("");
        // For 1119, success hands off to LoginHelper and keeps this activity open, while failure
        // stores the returned TYPE as LOGIN_TYPE and finishes. 1219 clears the session, brings
        // back MainActivity unless simple login is on, and finishes. Any other request code leaves
        // the activity open.
        switch (requestCode) {
            case 1119:
                if (resultCode == RESULT_OK) {
                    LoginHelper.onLoginResult(this, resultCode, data);
                    return;
                } else if (data != null) {
                    LoginHelper.putCommonPref(this, "LOGIN_TYPE", data.getStringExtra("TYPE"));
                }
                break;
            case 1219:
                LoginHelper.clearSession(this);
                Intent mainIntent = null;
                if (!LoginHelper.getBooleanPref(BaseActivity.this, "SIMPLE_LOGIN_YN", false)) {
                    mainIntent = new Intent(BaseActivity.this, MainActivity.class);
                }
                MainActivity.introShown = true;
                if (mainIntent != null) {
                    // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task and
                    // removes the activities above it instead of stacking a new one.
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(mainIntent);
                }
                break;
            default:
                return;
        }

        finish();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Logged before the lookup below, so the first resume logs the code as it was passed in,
        // and later resumes log the full entry.
        LoginHelper.logScreenView(this, menuCode);

        super.onResume();
        // True unless menuCode both contains a comma and starts with http. A bare code such as
        // abc01 is replaced by the first entry whose third field is abc01. After that menuCode
        // contains a comma, so later lookups compare a whole entry against codes and normally
        // leave it unchanged; no match also leaves it unchanged.
        if (!menuCode.contains(",") || !menuCode.startsWith("http")) {
            String[] props = getResources().getStringArray(R.array.allMenuItem);
            for (int i = 0; i < props.length; i++) {
                String[] split = props[i].split(",");
                if (TextUtils.equals(split[2], menuCode)) {
                    menuCode = props[i];
                    break;
                }
            }
        }
        loggedIn = !LoginHelper.getPref(this, "TOKEN_ID").equals("");
        HeaderLayout header = findViewById(R.id.header);
        doongLayout = findViewById(R.id.doong);

        String[] RowData;
        RowData = menuCode.split(",");

        // URLs leave the header untouched, entries go through the login checks, and anything else,
        // including an empty code, becomes the header name.
        if (menuCode.startsWith("http")) {
        } else if (menuCode.contains(",")) {
            // A login-flagged entry with no token starts the login flow and returns before setUI
            // and onContentReady, so content is built only on a later resume that finds a token.
            if (RowData[3].equalsIgnoreCase("y") && !loggedIn) {
                LoginHelper.startLogin(this);
                return;
            } else if (RowData[3].equalsIgnoreCase("y") && !RowData[2].equals("Mpymzz01") && LoginHelper.getPref(this, "TOKEN_ID").length() < 5) {
                CustomDialog alert = new CustomDialog(this, 0, new DialogActionListener() {

                    @Override
                    public void onExtraAction(Dialog dialog, int which) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(Dialog dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }

                    @Override
                    public void onCancel(Dialog dialog, int which) {
                        dialog.dismiss();

                    }

                });

                alert.setMessage(getResources().getString(R.string.socail_dialog_message));
                alert.setLayoutType(1);
                alert.setButtonTexts("확인", null, null);
                alert.showDialog(false);
                return;
            } else {
                header.setName(RowData[2]);
                header.setBackGroudColor(RowData[4]);

                if (RowData[2].equals("mitszz0101"))
                    header.hideSearchButton();
            }
        } else {
            header.setName(menuCode);
            if (menuCode.equals("mitszz0101"))
                header.hideSearchButton();
        }

        // Both hooks run on every resume that gets this far, not only the first, so subclasses
        // must cope with being set up again.
        setUI();
        onContentReady();
    }

    /**
     * Runs at the end of onResume right after setUI; it is skipped whenever a login check returns
     * early.
     */
    abstract protected void onContentReady();

    /**
     * Prefix checks come before the table lookup: LoginActivity starts login, picgli01 does
     * nothing, and a URL opens WebActivity with the URL as HClass. Any other value is matched
     * against the third field of each entry. Only the first match is launched, and an unknown code
     * starts nothing.
     */
    protected void startMenuItem(String menuItem) {
        if (menuItem.startsWith("LoginActivity")) {
            LoginHelper.startLogin(this);
            return;
        } else if (menuItem.startsWith("picgli01")) {
            return;
        } else if (menuItem.startsWith("http")) {
            Intent intent = new Intent(this, WebActivity.class);
            // Brings an existing WebActivity forward instead of creating another.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("HClass", menuItem);
            startActivity(intent);
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
            return;
        }
        String[] props = getResources().getStringArray(R.array.allMenuItem);
        int len = props.length;
        for (int i = 0; i < len; i++) {
            String[] split = props[i].split(",");
            if (split[2].equals(menuItem)) {
                Intent intent = null;
                // "n" entries launch a native activity whose class name is the activity package plus
                // the code. "w" entries open WebActivity. The full entry is passed as HClass.
                if (split[1].equalsIgnoreCase("n")) {
                    try {
                        intent = new Intent(BaseActivity.this
                                , Class.forName(getPackageName() + ".activity." + menuItem));
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    } catch (ClassNotFoundException e) {
                        Logger.d(e.toString());
                    }
                } else if (split[1].equalsIgnoreCase("w")) {
                    intent = new Intent(BaseActivity.this, WebActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
                // The target receives the whole entry, not just the code, so its onResume can read
                // the login flag and colour fields directly.
                intent.putExtra("HClass", props[i]);
                startActivity(intent);
                overridePendingTransition(R.anim.left_in, R.anim.left_out);
                break;
            }
        }
    }

    /**
     * Works like startMenuItem but also sends param as the Param extra, which the target reads
     * into its param field in onCreate. It has no LoginActivity or picgli01 cases, so those values
     * go through the table lookup.
     */
    protected void startMenuItemWithParam(String menuItem, String param) {
        if (menuItem.startsWith("http")) {
            Intent intent = new Intent(this, WebActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("HClass", menuItem);
            intent.putExtra("Param", param);
            startActivity(intent);
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
            return;
        }
        String[] props = getResources().getStringArray(R.array.allMenuItem);
        int len = props.length;
        for (int i = 0; i < len; i++) {
            String[] split = props[i].split(",");
            if (split[2].equals(menuItem)) {
                Intent intent = null;
                if (split[1].equalsIgnoreCase("n")) {
                    try {
                        intent = new Intent(BaseActivity.this
                                , Class.forName(getPackageName() + ".activity." + menuItem));
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    } catch (ClassNotFoundException e) {
                        Logger.d(e.toString());
                    }
                } else if (split[1].equalsIgnoreCase("w")) {
                    intent = new Intent(BaseActivity.this, WebActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
                intent.putExtra("HClass", props[i]);
                intent.putExtra("Param", param);
                startActivity(intent);
                overridePendingTransition(R.anim.left_in, R.anim.left_out);
                break;
            }
        }
    }

    /**
     * Builds an ApiRequest tied to this activity and callback, turns its loading indicator off and
     * gives it the request map; nothing else is called on it here.
     */
    protected void executeRequest(String obsName, Map<String, Object> reqMap, ActionCallback callback) {
        ApiRequest apiRequest = new ApiRequest(obsName, callback, this);

        apiRequest.setShowLoading(false);
        apiRequest.setParams(reqMap);
    }

    abstract protected void setUI();

    @Override
    protected void onDestroy() {
        // Frees the blur bitmap and releases the view tree before super.onDestroy tears the
        // activity down.
        if (doongLayout != null) {
            doongLayout.recycleBlurBitmap();
        }
        ListUtil.releaseViews(getWindow().getDecorView());
        super.onDestroy();
    }

}
