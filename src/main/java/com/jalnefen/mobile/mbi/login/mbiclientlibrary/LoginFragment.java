/*
 * Collects an id and password, checks their lengths, and passes them to a LoginCallback, with the
 * password sent as Base64 of its UTF-8 bytes. onCreateView finds the views, restores a saved id
 * from the "IDCHECK" argument, attaches the watchers and click handlers, and registers for
 * CodeLabel events. One CustomDialog is shared by the auto-login and login buttons, and the
 * request code set before each show tells dialogListener's onConfirm which follow-up to run.
 * Save-id and auto-login choices go out as sticky CodeLabel events with codes 2 and 1, and
 * incoming codes 4 and 5 fill the fields.
 */
package com.jalnefen.mobile.mbi.login.mbiclientlibrary;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.blankj.utilcode.util.KeyboardUtils;
import com.jalnefen.mobile.mbi.util.ViewEnabler;
import com.jalnefen.mobile.pguidea.R;
import com.jalnefen.mobile.pguidea.login.CodeLabel;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginFragment extends Fragment {

    private View rootView;
    private LinearLayout baseLayout;

    private EditText idEditText, pwEditText;
    private ImageButton cancelIdButton, cancelPwButton;
    private Button saveIdButton, autoLoginButton, loginButton;

    /**
     * Must be set before a valid login is submitted, because onLoginClick calls it without a
     * check.
     */
    LoginCallback loginCallback;

    public interface LoginCallback{
        void onLogin(String id, String pw);
    }

    public void setLoginCallback(LoginCallback loginCallback) {
        this.loginCallback = loginCallback;
    }


    private void restoreSavedId(Bundle data) {
        String savedId = data.getString("IDCHECK");
        // A missing key and an empty string both count as no saved id.
        boolean idCheck = savedId != null && !savedId.equals("");

        saveIdButton.setSelected(idCheck);

        // Publishes the save-id state as code 2 with "Y" or "N". onSaveIdClick posts the same
        // event on each toggle.
        EventBus.getDefault().postSticky(new CodeLabel(2, idCheck?"Y":"N"));

        if(idCheck) {
            idEditText.setText(savedId);
            cancelIdButton.setVisibility(View.VISIBLE);
        }
    }

    private void initViews(View rootView) {
        baseLayout = rootView.findViewById(R.id.login_fragment_base);

        idEditText = rootView.findViewById(R.id.et_id);
        pwEditText = rootView.findViewById(R.id.et_pw);
        saveIdButton = rootView.findViewById(R.id.btn_save_id);
        autoLoginButton = rootView.findViewById(R.id.btn_auto_login);
        loginButton = rootView.findViewById(R.id.btn_login);
        cancelIdButton = rootView.findViewById(R.id.btn_cancel_id);
        cancelPwButton = rootView.findViewById(R.id.btn_cancel_pw);

        idEditText.setOnFocusChangeListener((idView, hasFocus)->onIdFocusChange(idView, hasFocus));

        pwEditText.setOnFocusChangeListener((pwView, hasFocus)->onPwFocusChange(pwView, hasFocus));

        baseLayout.setOnClickListener((view)->{
            KeyboardUtils.hideSoftInput(rootView);
        });

        // Rejects an insertion whole if any of its characters is not a letter or digit. Returning
        // "" drops the chunk and returning null keeps it, so pasting "ab-c" inserts nothing.
        // idTextWatcher narrows this further to lowercase.
        idEditText.setFilters(new InputFilter[]{
                (source, start, end, dest, dstart, dend) -> {
                    for (int i = start; i < end; i++) {
                        if (!Character.isLetterOrDigit(source.charAt(i))) {
                            return "";
                        }
                    }
                    return null;
                }
        });

        pwEditText.setOnEditorActionListener((textView, code, keyEvent)->onPwEditorAction(textView, code, keyEvent));
    }

    private void onIdFocusChange(View idView, boolean hasFocus) {
        hideKeyboardIfUnfocused(idView);
    }

    private void onPwFocusChange(View pwView, boolean hasFocus) {
        hideKeyboardIfUnfocused(pwView);
    }

    private boolean onPwEditorAction(TextView textView, int code, KeyEvent keyEvent) {
        boolean result = false;
        // The keyboard's done key on the password field takes the same path as tapping login;
        // returning true marks the action as handled.
        if(code == EditorInfo.IME_ACTION_DONE){
            loginButton.callOnClick();
            result = true;
        }
        return result;
    }

    /**
     * Hides the keyboard only when neither input has focus, so moving between the id and password
     * fields leaves it shown.
     */
    private void hideKeyboardIfUnfocused(View view)
    {
        if(!pwEditText.isFocused() && !idEditText.isFocused())
            KeyboardUtils.hideSoftInput(view);
    }

    private void setListeners() {
        // dialogListener is a field initializer, so it is already set when this runs from
        // onCreateView. A no-argument Handler uses the looper of the current thread, so the
        // delayed ViewEnabler tasks run on this thread.
        CustomDialog dialog = new CustomDialog(getActivity(), 0, dialogListener);
        Handler handler = new Handler();

        idEditText.addTextChangedListener(idTextWatcher);
        pwEditText.addTextChangedListener(pwTextWatcher);

        cancelIdButton.setOnClickListener((view)->onIdCancelClick(handler, view));
        cancelPwButton.setOnClickListener((view)->onPwCancelClick(handler, view));
        saveIdButton.setOnClickListener((view)->onSaveIdClick(view));
        autoLoginButton.setOnClickListener((view)->onAutoLoginClick(dialog, view));
        loginButton.setOnClickListener((view)->onLoginClick(handler, dialog, view));
    }

    private void onIdCancelClick(Handler handler, View view) {
        cancelIdButton.setEnabled(false);
        cancelIdButton.setVisibility(View.GONE);
        // Focus is requested before the text is cleared because idTextWatcher updates the cancel
        // button only while the id field has focus; with focus it sees the empty text and keeps
        // the button hidden.
        idEditText.requestFocus();
        idEditText.setText("");
        handler.postDelayed(new ViewEnabler(cancelIdButton), 1000);
    }

    private void onPwCancelClick(Handler handler, View view) {
        cancelPwButton.setEnabled(false);
        cancelPwButton.setVisibility(View.GONE);
        // No focus is requested here, so pwTextWatcher changes the password cancel button only if
        // the field already has focus.
        pwEditText.setText("");
        handler.postDelayed(new ViewEnabler(cancelPwButton), 1000);
    }

    private void onSaveIdClick(View view) {
        if(saveIdButton!=null) saveIdButton.setSelected(!saveIdButton.isSelected());
        EventBus.getDefault().postSticky(new CodeLabel(2, saveIdButton.isSelected()?"Y":"N"));
    }

    private void onAutoLoginClick(CustomDialog dialog, View view) {
        // Turning auto-login on needs confirmation: the button is selected and code 1 "Y" is
        // posted only in onConfirm for 6005, so cancelling leaves it off. Turning it off happens
        // at once.
        if(!autoLoginButton.isSelected()) {
            dialog.setRequestCode(6005);
            dialog.setMessage(getResources().getString(R.string.login_autoID_check));
            dialog.setLayoutType(1);
            dialog.show();
        } else {
            autoLoginButton.setSelected(false);
            EventBus.getDefault().postSticky(new CodeLabel(1, "N"));
        }
    }

    private void onLoginClick(Handler handler, CustomDialog dialog, View view) {
        handler.postDelayed(new ViewEnabler(loginButton), 1000);

        // The id is trimmed before the length check, so "  ab " counts as 2 characters and is
        // rejected.
        String id = idEditText.getText().toString().trim();
        String pw = "";

        try {
            char[] pwArray = pwEditText.getText().toString().toCharArray();
            // NO_WRAP keeps the result on one line. For example, "abc" becomes "YWJj". If encoding
            // throws, pw stays "" and the last branch below does not call onLogin.
            pw = Base64.encodeToString(String.valueOf(pwArray).getBytes("UTF-8"), Base64.NO_WRAP);
            Arrays.fill(pwArray, ' ');
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Checks run in order: an id of at most 2 characters shows 6003; otherwise a password
        // field of at most 2 characters shows 6007. The password rule uses the raw field length,
        // not the encoded string.
        if (id.length() <= 2) {
            dialog.setRequestCode(6003);
            dialog.setMessage(getResources().getString(R.string.login_id_message));
            dialog.setLayoutType(1);
            dialog.show();

        } else if (pwEditText.length() <= 2) {
            dialog.setRequestCode(6007);
            dialog.setMessage(getResources().getString(R.string.login_pw_message));
            dialog.setLayoutType(1);
            dialog.show();

        } else if (id.length() > 2 && pw.length() > 2) {
            loginCallback.onLogin(id, pw);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.loginfragment1, container, false);

        initViews(rootView);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Runs before setListeners attaches idTextWatcher, so the restored id does not pass
            // through that watcher and the cancel button is shown directly.
            restoreSavedId(bundle);
        }

        setListeners();

        EventBus.getDefault().register(this); //EventBus 한번만 등록해야함.
        return rootView;
    }

    /**
     * Every button dismisses the dialog, and only onConfirm does more, chosen by the request code
     * set before show.
     */
    private DialogActionListener dialogListener = new DialogActionListener() {
        @Override
        public void onExtraAction(Dialog d, int requestCode) {
            d.dismiss();
        }

        @Override
        public void onConfirm(Dialog d, int requestCode) {
            d.dismiss();
            switch (requestCode) {
                case 6003:
                    cancelIdButton.setVisibility(View.GONE);

                    // After a too-short id, a saved id is kept and focus moves to the password;
                    // otherwise the id is cleared so it can be typed again.
                    if(saveIdButton.isSelected()) {
                        pwEditText.requestFocus();
                    } else {
                        idEditText.requestFocus();
                        idEditText.setText("");
                    }
                    break;

                case 6005:
                    autoLoginButton.setSelected(true);
                    EventBus.getDefault().postSticky(new CodeLabel(1, "Y"));
                    break;

                case 6007:
                    pwEditText.requestFocus();
                    cancelPwButton.setVisibility(View.GONE);
                    pwEditText.setText("");
                    break;
            }
        }

        @Override
        public void onCancel(Dialog d, int requestCode) {
            d.dismiss();
        }
    };

    private TextWatcher idTextWatcher = new TextWatcher() {
        // Holds the text from before each change so afterTextChanged can roll it back.
        String prevString;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            prevString = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                // Accepts only lowercase ASCII letters and digits. For example, typing "A" after
                // "ab" gives "abA", which fails, so the text goes back to "ab" with the cursor at
                // the end. setText runs this watcher again, but the restored text matches, so it
                // stops there.
                Pattern pattern = Pattern.compile("^[a-z0-9]+$");
                if (!pattern.matcher(s).matches()) {
                    idEditText.setText(prevString);
                    idEditText.setSelection(idEditText.length());
                }
            }

            // The cancel button follows the text only while the id field has focus, so text set
            // while it is unfocused leaves the button as it was.
            if (idEditText.isFocused()) {

                if (s.length() > 0) {
                    cancelIdButton.setVisibility(View.VISIBLE);
                } else {
                    cancelIdButton.setVisibility(View.GONE);
                }
            }
        }
    };


    private TextWatcher pwTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Though attached to the password field, this also refreshes the id cancel button when
            // the id field has focus, for example when a code 5 event fills the password while the
            // id is being edited.
            if (idEditText.isFocused()) {
                if (idEditText.length() > 0) {
                    cancelIdButton.setVisibility(View.VISIBLE);
                } else {
                    cancelIdButton.setVisibility(View.GONE);
                }
            } else if (pwEditText.isFocused()) {
                if (s.length() > 0) {
                    cancelPwButton.setVisibility(View.VISIBLE);
                } else {
                    cancelPwButton.setVisibility(View.GONE);
                }
            }
        }
    };


    /**
     * Code 4 fills the id and moves focus to the password. Code 5 fills the password and focuses
     * it only when the label is empty. Other codes change nothing. The sticky event is removed
     * whatever its code.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN_ORDERED)
    public void handleEvent(CodeLabel event) {
        switch (event.getCode()) {
            case 4:
                idEditText.setText(event.getLabel());
                pwEditText.requestFocus();
                break;

            case 5:
                pwEditText.setText(event.getLabel());
                if (event.getLabel().equals("")) pwEditText.requestFocus();
                break;
        }

        EventBus.getDefault().removeStickyEvent(event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this); //EventBus 해제
    }

}
