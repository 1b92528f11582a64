/*
 * Builds an app header bar that switches between a title row (back, search, menu and close
 * buttons) and an inline search row. The constructor inflates the layout and wires listeners in
 * initViews, then applyAttributes reads XML attributes to set the title, icons and colour scheme,
 * and uses the hosting activity to decide whether the back button navigates back or works as a
 * login/logout button. One shared click listener dispatches on view id. Most cases disable the
 * pressed button and post a ViewEnabler to re-enable it later, so repeated taps are ignored. An
 * optional target view, found by id in the hosting Activity, is shown while search is open and
 * hidden when it closes; logout runs through a confirmation dialog, a progress dialog and a
 * callback that clears the session.
 */
package com.jalnefen.mobile.pguidea.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.CustomDialog;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.DialogActionListener;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.ValueListener;
import com.jalnefen.mobile.mbi.util.ViewEnabler;
import com.jalnefen.mobile.pguidea.R;
import com.jalnefen.mobile.pguidea.activity.MainActivity;
import com.jalnefen.mobile.pguidea.activity.MenuActivity;
import com.jalnefen.mobile.pguidea.login.LoginHelper;

@SuppressLint("NewApi")
public class HeaderLayout extends RelativeLayout {

    /**
     * Callback for the close button that setCloseBut installs.
     */
    public interface OnCloseListener {
        void onClose();
    }
    Context context;
    RelativeLayout titleLayout;
    ImageButton backButton;
    ImageButton searchButton;
    ImageButton menuButton;
    ImageButton closeButton;
    String name = "";

    RelativeLayout searchLayout;
    ImageButton voiceSearchButton;
    ImageButton searchCloseButton;
    ImageButton searchCancelButton;
    EditText searchEdit;
    /**
     * Cached view resolved from targetViewId, where 0 means no target is configured. Every lookup
     * casts context to Activity, so the header must be hosted directly in an Activity.
     */
    View targetView;
    int targetViewId;
    /**
     * When true, the back button calls onBackPressed; applyAttributes sets it to false on
     * MainActivity, where the button becomes a login/logout action instead.
     */
    boolean backNavigation = true;
    InputMethodManager inputMethodManager;
    LayoutInflater inflater;
    OnCloseListener closeListener;

    /**
     * Cached login flag, true when the stored TOKEN_ID preference is non-empty. It is refreshed
     * only by updateLoginState and after a back-button press.
     */
    boolean loggedIn;
    /**
     * Progress dialog shown during logout. While it is non-null, no second one is created, and the
     * login callback uses it to know something must be dismissed.
     */
    CustomDialog loadingDialog;

    /**
     * initViews must run before applyAttributes, because applyAttributes sets images and colours
     * on the buttons and edit field that initViews looks up.
     */
    public HeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
        applyAttributes(context, attrs);
    }

    /**
     * Consumes only the ACTION_DOWN of the Enter key. It returns true even when the field is
     * empty, so that press is swallowed but the search row stays open. With text present, it
     * clears the field, swaps back to the title row, hides the target view and hides the keyboard.
     */
    private boolean onSearchKey(View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
            String text = searchEdit.getText().toString();
            if (text != null && text.length() > 0) {
                searchEdit.setText("");
                searchLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.VISIBLE);
                // The target is looked up again here in case the earlier lookup returned null.
                if (targetView == null && targetViewId != 0) {
                    targetView = ((Activity) context).findViewById(targetViewId);
                }
                if (targetView != null) {
                    targetView.setVisibility(View.GONE);
                }
                inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
            }
            return true;
        }
        return false;
    }

    /**
     * Inflates header_new with this layout as parent and attachToRoot true, so the findViewById
     * calls below search the inflated children. setTitle and setBackGroudColor call this again if
     * the title views cannot be found.
     */
    void initViews() {
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.header_new, this, true);

        titleLayout = (RelativeLayout) findViewById(R.id.relative);
        backButton = (ImageButton) findViewById(R.id.backBut);
        searchButton = (ImageButton) findViewById(R.id.seachBut);
        menuButton = (ImageButton) findViewById(R.id.menuBut);
        closeButton = (ImageButton) findViewById(R.id.closeBut);

        searchLayout = (RelativeLayout) findViewById(R.id.seachLayout);
        voiceSearchButton = (ImageButton) findViewById(R.id.seachImgbut);
        searchCloseButton = (ImageButton) findViewById(R.id.seachClose);
        searchCancelButton = (ImageButton) findViewById(R.id.seachTextCancle);
        searchEdit = (EditText) findViewById(R.id.seachEdit);

        searchEdit.setOnKeyListener((View view, int keyCode, KeyEvent event) -> {
            return onSearchKey(view, keyCode, event);
        });

        // Only afterTextChanged does work: the clear-text button is visible while the field holds
        // at least one character and gone once it is empty.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() > 0) {
                    searchCancelButton.setVisibility(View.VISIBLE);
                } else {
                    searchCancelButton.setVisibility(View.GONE);
                }
            }
        });

        // The header starts in title mode with the search row hidden.
        searchLayout.setVisibility(View.GONE);
        titleLayout.setVisibility(View.VISIBLE);

        if (targetView == null && targetViewId != 0) {
            targetView = ((Activity) context).findViewById(targetViewId);
        }
        if (targetView != null) {
            targetView.setVisibility(View.GONE);
        }
        inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);

        // closeButton is not wired here; setCloseBut gives it a separate listener.
        backButton.setOnClickListener(clickListener);
        menuButton.setOnClickListener(clickListener);
        searchButton.setOnClickListener(clickListener);
        voiceSearchButton.setOnClickListener(clickListener);
        searchCloseButton.setOnClickListener(clickListener);
        searchCancelButton.setOnClickListener(clickListener);
    }

    /**
     * An empty TOKEN_ID preference counts as logged out; any other value counts as logged in.
     */
    public void updateLoginState() {
        loggedIn = !LoginHelper.getPref(context, "TOKEN_ID").equals("");
    }

    /*검색 버튼 숨기기*/
    public void hideSearchButton() {
        if(searchButton != null){
            searchButton.setVisibility(GONE);
        }
    }

    /**
     * Sets up the title view, then reads the HeaderLayout styleable attributes to apply the title,
     * icons and colour scheme, and chooses the back button's role from the hosting activity.
     */
    void applyAttributes(Context context, AttributeSet attrs) {

        TextView textView = (TextView) findViewById(R.id.title);
        textView.setMaxEms(10);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.HeaderLayout);
        // The numeric indices are positions in the R.styleable.HeaderLayout array, so reordering
        // the declared attributes changes which value each call reads. Index 3 is the title, 4 the
        // text colour (default white), 2 the background and 0 the target view id.
        String title = typedArray.getString(3);
        typedArray.getResourceId(1, R.drawable.gnb_bg);
        int backResID = typedArray.getResourceId(5, R.drawable.back_top);
        int searchResID = typedArray.getResourceId(7, R.drawable.search_top);
        int menuResID = typedArray.getResourceId(6, R.drawable.menu_top);
        int color = typedArray.getInteger(4, getResources().getColor(android.R.color.white));

        // -1 is the "no background given" sentinel that the branch below tests for.
        int bgcolor = typedArray.getInteger(2, -1);
        targetViewId = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        // Eager lookup of the target view; the click and key handlers retry it lazily if it is
        // still null.
        if (targetViewId != 0) {
            targetView = ((Activity) context).findViewById(targetViewId);
        }

        textView.setText(title);
        textView.setTextColor(color);
        searchButton.setImageResource(searchResID);
        menuButton.setImageResource(menuResID);

        // For an explicit background, only two specific colours get a matched search text colour,
        // hint colour and icon set; any other colour leaves the search widgets as inflated. With
        // no attribute, a fixed default background with gray voice and main-style icons is used.
        if(bgcolor != -1){
            setBackgroundColor(bgcolor);
            if (bgcolor == -11479590) {
                searchEdit.setTextColor(-2558731);
                searchEdit.setHintTextColor(-2558731);
                voiceSearchButton.setImageResource(R.drawable.voice_search_70_white);
                searchCloseButton.setImageResource(R.drawable.sub_search_back);
                searchCancelButton.setImageResource(R.drawable.help_search_cancel);
                // 요게 서브
            } else if (bgcolor == -13089692) {
                searchEdit.setTextColor(-2498838);
                searchEdit.setHintTextColor(-2498838);
                voiceSearchButton.setImageResource(R.drawable.voice_search_70_white);
                searchCloseButton.setImageResource(R.drawable.sub_search_back);
                searchCancelButton.setImageResource(R.drawable.sub_search_cancel);
            }
        } else{
            setBackgroundColor(-13089692);
            searchEdit.setTextColor(-6250069);
            searchEdit.setHintTextColor(-6250069);
            voiceSearchButton.setImageResource(R.drawable.voice_search_70_gray);
            searchCloseButton.setImageResource(R.drawable.main_search_back);
            searchCancelButton.setImageResource(R.drawable.main_search_cancel);
        }

        // On MainActivity the back button is hidden and the login state is read once. Every other
        // activity shows the configured back icon and keeps normal back navigation.
        if (context instanceof MainActivity) {
            // main activity
            backNavigation = false;
            updateLoginState();
            backButton.setVisibility(View.GONE);
        } else {
            // sub activity
            backNavigation = true;
            backButton.setImageResource(backResID);
        }

    }

    /**
     * Same steps as the menu case in clickListener: it starts MenuActivity with name as the "Name"
     * extra, plays the left slide animation, and disables the menu button for 1000 ms so quick
     * taps cannot launch it twice.
     */
    public void openMenu() {
        Handler handler = new Handler();
        menuButton.setEnabled(false);
        Intent intent = new Intent(context, MenuActivity.class);
        intent.putExtra("Name", name);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.left_in, R.anim.left_out);
        handler.postDelayed(new ViewEnabler(menuButton), 1000);
    }

    /**
     * Single listener shared by the back, menu, search, voice, search-close and clear-text
     * buttons, dispatching on the clicked view's id.
     */
    OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            Handler handler = new Handler();
            switch (view.getId()) {
                case R.id.menuBut:
                    menuButton.setEnabled(false);
                    Intent intent = new Intent(context, MenuActivity.class);
                    intent.putExtra("Name", name);
                    context.startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.left_in, R.anim.left_out);
                    handler.postDelayed(new ViewEnabler(menuButton), 1000);

                    break;
                case R.id.backBut:
                    backButton.setEnabled(false);
                    if (backNavigation) {
                        ((Activity) context).onBackPressed();
                    } else {
                        // A logged-in user gets a two-button confirmation dialog handled by
                        // dialogCallback; otherwise the login flow starts.
                        if (loggedIn) {
                            CustomDialog dialog = new CustomDialog(context, 0, dialogCallback);
                            dialog.setMessage("로그아웃하시겠습니까?");
                            dialog.setLayoutType(2);
                            dialog.setButtonTexts("확인", "취소",null);
                            dialog.show();
                        } else {
                            LoginHelper.startLogin(context);
                        }

                        // The flag is re-read right after the dialog is shown or the login flow is
                        // started.
                        loggedIn = !LoginHelper.getPref(context, "TOKEN_ID").equals("");
                    }
                    handler.postDelayed(new ViewEnabler(backButton), 1000);
                    break;
                case R.id.seachBut:
                    // Search is locked for 3000 ms, longer than the 1000 ms used by the other
                    // buttons.
                    searchButton.setEnabled(false);
                    searchEdit.setText("");
                    searchCancelButton.setVisibility(View.GONE);
                    titleLayout.setVisibility(View.GONE);
                    searchLayout.setVisibility(View.VISIBLE);
                    if (targetView == null && targetViewId != 0) {
                        targetView = ((Activity) context).findViewById(targetViewId);
                    }
                    if (targetView != null) {
                        targetView.setVisibility(View.VISIBLE);
                    }
                    // The field is focused, then the keyboard is force-shown through
                    // toggleSoftInputFromWindow with SHOW_FORCED so typing can start at once.
                    searchEdit.requestFocus();
                    searchEdit.setFocusable(true);
                    searchEdit.setFocusableInTouchMode(true);
                    inputMethodManager.toggleSoftInputFromWindow(searchEdit.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                    handler.postDelayed(new ViewEnabler(searchButton), 3000);
                    break;
                case R.id.seachImgbut:
                    inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                    // Voice search expects a view with id doong of type DoongDoongLayout in the
                    // hosting activity; the cast fails if another type has that id.
                    DoongDoongLayout voiceLayout = (DoongDoongLayout) ((Activity) context).findViewById(R.id.doong);
                    voiceLayout.showVoiceLayout();
                    break;
                // Closing search reverses the steps of opening it: title row back, search row and
                // target view hidden, keyboard dismissed.
                case R.id.seachClose:
                    searchCloseButton.setEnabled(false);
                    titleLayout.setVisibility(View.VISIBLE);
                    searchLayout.setVisibility(View.GONE);
                    if (targetView == null && targetViewId != 0) {
                        targetView = ((Activity) context).findViewById(targetViewId);
                    }
                    if (targetView != null) {
                        targetView.setVisibility(View.GONE);
                    }
                    inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                    handler.postDelayed(new ViewEnabler(searchCloseButton), 1000);
                    break;
                // Clears only the typed text; the header stays in search mode.
                case R.id.seachTextCancle:
                    searchCancelButton.setEnabled(false);
                    searchEdit.setText("");
                    searchCancelButton.setVisibility(View.GONE);
                    handler.postDelayed(new ViewEnabler(searchCancelButton), 1000);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * onValue and onError run identical steps, so the local session is cleared and, on
     * MainActivity, user info and main data are reloaded whether or not the logout request
     * succeeds.
     */
    ValueListener loginCallback = new ValueListener() {

        @Override
        public void onValue(String key, Object oldValue) {
            if (loadingDialog != null) {
                // The progress dialog is closed through the static dismissCurrent, and the field
                // is nulled so a later logout can create a new one.
                CustomDialog.dismissCurrent();
                loadingDialog = null;
            }
            LoginHelper.clearSession(context);
            if (context instanceof MainActivity) {
                ((MainActivity) context).refreshUserInfo();
                ((MainActivity) context).requestMainData();
            }
        }

        @Override
        public void onError(String key, Object value) {
            if (loadingDialog != null) {
                CustomDialog.dismissCurrent();
                loadingDialog = null;
            }
            LoginHelper.clearSession(context);
            if (context instanceof MainActivity) {
                ((MainActivity) context).refreshUserInfo();
                ((MainActivity) context).requestMainData();
            }
        }
    };

    /**
     * Shared by the logout confirmation and the progress dialog, which is created with this same
     * listener. Every callback dismisses its dialog; only onConfirm with option 0 starts the
     * logout.
     */
    DialogActionListener dialogCallback = new DialogActionListener() {

        @Override
        public void onConfirm(Dialog dialog, int option) {
            dialog.dismiss();
            if (option == 0) {
                // The null check prevents stacking a second progress dialog if confirm fires again
                // while one is showing.
                if (loadingDialog == null) {
                    loadingDialog = new CustomDialog(context, 0, this);
                    loadingDialog.setMessage("데이터 수신 중");
                    loadingDialog.enableProgress();
                    loadingDialog.showDialog(false);
                }
                LoginHelper.logout(context, loginCallback);
            }
        }

        @Override
        public void onCancel(Dialog dialog, int option) {
            dialog.dismiss();
        }

        @Override
        public void onExtraAction(Dialog dialog, int option) {
            dialog.dismiss();
        }
    };

    /**
     * Returns an empty string when no title view is found, rather than null.
     */
    public String getTitle() {
        TextView v = (TextView) findViewById(R.id.title);
        if (v != null) {
            return v.getText().toString();
        } else {
            return "";
        }
    }

    /**
     * Color.parseColor accepts strings such as "#RRGGBB". An invalid string throws and is caught
     * and logged, and steps already taken, such as clearing the title row's drawable, stay
     * applied. The whole header gets the parsed colour, while the inner title row gets it only for
     * one specific value; otherwise its drawable is cleared.
     */
    public void setBackGroudColor(String value) {
        try {
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.relative); //rl top layout
            if (rl == null) {
                initViews();
                rl = (RelativeLayout) findViewById(R.id.relative);
            }
            rl.setBackgroundDrawable(null);
            setBackgroundColor(Color.parseColor(value));
            if (value.equals("#A7866B")) {
                rl.setBackgroundColor(Color.parseColor(value));
            }

            // Same two-scheme mapping as in applyAttributes, matched against the parsed int
            // colour.
            if (Color.parseColor(value) == -11479590) {
                searchEdit.setTextColor(-2558731);
                searchEdit.setHintTextColor(-2558731);
                voiceSearchButton.setImageResource(R.drawable.voice_search_70_white);
                searchCloseButton.setImageResource(R.drawable.sub_search_back);
                searchCancelButton.setImageResource(R.drawable.help_search_cancel);
                // 요게 서브
            } else if (Color.parseColor(value) == -13089692) {
                searchEdit.setTextColor(-2498838);
                searchEdit.setHintTextColor(-2498838);
                voiceSearchButton.setImageResource(R.drawable.voice_search_70_white);
                searchCloseButton.setImageResource(R.drawable.sub_search_back);
                searchCancelButton.setImageResource(R.drawable.sub_search_cancel);
            }
        } catch (Exception e) {
            Logger.d(e.toString());
        }
    }

    /**
     * Puts the header in close mode: menu and back buttons are hidden and the close button
     * appears. The click reads closeListener only when it happens, so assigning it after
     * installing the handler still works, but the listener must be non-null by then.
     */
    public void setCloseBut(OnCloseListener listener) {
        menuButton.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                closeListener.onClose();
            }
        });
        closeListener = listener;
    }

    /**
     * Stored name is sent as the "Name" extra whenever the menu is opened.
     */
    public void setName(String name) {
        this.name = name;

    }

    /**
     * Re-runs initViews if the title view is missing, then sets the text.
     */
    public void setTitle(String title) {


        TextView v = (TextView) findViewById(R.id.title);
        if(v == null){
            initViews();
            v = (TextView) findViewById(R.id.title);
        }
        v.setText(title);

    }

}
