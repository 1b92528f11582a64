/*
 * Shows a modal ID-and-password form and returns the typed credentials to the activity that
 * started it. Text watchers and an input filter keep the ID to lowercase letters and digits and
 * show or hide each field's clear button, while the clear and login buttons post ViewEnabler runs
 * on one shared main-thread Handler. Login checks both lengths and, on failure, shows a
 * CustomDialog whose confirm callback refocuses and empties the field that failed. On success it
 * puts userId and userPwd into a RESULT_OK intent. Both exit paths set the result before
 * onBackPressed finishes the activity with a slide animation.
 */
package com.jalnefen.mobile.mbi.login.mbiclientlibrary;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalnefen.mobile.mbi.util.ViewEnabler;
import com.jalnefen.mobile.pguidea.R;

import java.util.regex.Pattern;

public class AuthBioPopupActivity extends AppCompatActivity  {
    private ConstraintLayout rootView;
    private EditText idEdit, pwEdit;
    private Button loginButton;
    private ImageButton clearIdButton, clearPwButton;
    private ImageView closeButton;

    /**
     * Callback for the single CustomDialog built in onCreate; the requestCode it receives is the
     * one onLoginClick set just before show(), which is how confirm knows which field failed.
     */
    private DialogActionListener dialogCallback = new DialogActionListener() {
        @Override
        public void onExtraAction(Dialog dialog, int requestCode) {
            dialog.dismiss();
        }

        @Override
        public void onConfirm(Dialog dialog, int requestCode) {
            dialog.dismiss();
            // 6003: invalid ID, 6007: invalid password
            switch (requestCode) {
                case 6003:
                    // Focus moves before the text is cleared so idWatcher, which only updates the
                    // clear button for the focused field, sees the empty text and hides the ID
                    // clear button.
                    idEdit.requestFocus();
                    idEdit.setText("");
                    break;

                case 6007:
                    // Same ordering as the ID case, so pwWatcher sees the password field focused
                    // when the text becomes empty.
                    pwEdit.requestFocus();
                    pwEdit.setText("");
                    break;
            }
        }

        @Override
        public void onCancel(Dialog dialog, int requestCode) {
            dialog.dismiss();
        }
    };

    /**
     * Picks which clear button to update by current focus: the button is visible while the text is
     * non-empty and gone when it is empty.
     */
    private TextWatcher pwWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String strText = s.toString();

            if (idEdit.isFocused())
            {
                if (strText.length() > 0)
                    clearIdButton.setVisibility(View.VISIBLE);
                else
                    clearIdButton.setVisibility(View.GONE);
            }
            else if (pwEdit.isFocused())
            {
                if (strText.length() > 0)
                    clearPwButton.setVisibility(View.VISIBLE);
                else
                    clearPwButton.setVisibility(View.GONE);
            }
        }
    };

    private TextWatcher idWatcher = new TextWatcher() {
        // Text before each edit, captured in beforeTextChanged, used to undo an edit that breaks
        // the ID pattern.
        private String oldStr;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            oldStr = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String strText = s.toString();
            int length = strText.length();

            // Example: with "ab" in the field, typing "A" passes the input filter because it is a
            // letter, but "abA" fails ^[a-z0-9]+$. The text reverts to "ab" and the cursor moves
            // to its end. An empty field skips the check.
            if (length > 0) {
                Pattern patten = Pattern.compile("^[a-z0-9]+$");
                if (!patten.matcher(s).matches()) {
                    // setText re-enters this watcher; when the restored text matches the pattern,
                    // the nested call does not revert again.
                    idEdit.setText(oldStr);
                    // setText resets the cursor, so it is put back at the end of the restored
                    // text.
                    idEdit.setSelection(idEdit.length());
                }
            }

            if (idEdit.isFocused()) {
                if (length > 0)
                    clearIdButton.setVisibility(View.VISIBLE);
                else
                    clearIdButton.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Hides the soft keyboard only when neither input field has focus.
     */
    private void hideKeyboardIfUnfocused(View view) {
        if (!pwEdit.isFocused() && !idEdit.isFocused())
            com.blankj.utilcode.util.KeyboardUtils.hideSoftInput(view);
    }

    private void onRootClick(View view) {
        com.blankj.utilcode.util.KeyboardUtils.hideSoftInput(this);
    }

    private void onIdFocusChanged(View view, boolean hasFocus) {
        hideKeyboardIfUnfocused(view);
    }

    private void onPwFocusChanged(View view, boolean hasFocus) {
        hideKeyboardIfUnfocused(view);
    }

    /**
     * The Done key on the password keyboard runs the same path as tapping login. Other IME actions
     * return false, so the framework handles them.
     */
    private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            loginButton.callOnClick();
            handled = true;
        }

        return handled;
    }

    /**
     * The button is disabled and hidden, then handed to a ViewEnabler posted 1000 ms later on the
     * shared handler. Focus goes to the ID field before clearing, so idWatcher keeps the button
     * hidden for the now-empty text.
     */
    private void onClearIdClick(Handler handler, View view) {
        clearIdButton.setEnabled(false);
        clearIdButton.setVisibility(View.GONE);
        idEdit.requestFocus();
        idEdit.setText("");

        handler.postDelayed(new ViewEnabler(clearIdButton), 1000);
    }

    /**
     * Unlike the ID case this does not request focus; the password is cleared wherever focus
     * currently is.
     */
    private void onClearPwClick(Handler handler, View view) {
        clearPwButton.setEnabled(false);
        clearPwButton.setVisibility(View.GONE);
        pwEdit.setText("");

        handler.postDelayed(new ViewEnabler(clearPwButton), 1000);
    }

    private void onLoginClick(Handler handler, CustomDialog dialogbox, View view)
    {
        // Posted before validation, so it is scheduled on every tap, including taps that return
        // early with an error dialog.
        handler.postDelayed(new ViewEnabler(loginButton), 1000);
        // Both values are trimmed, so " ab " counts as length 2. Lengths of 2 or less fail: ID
        // "ab" gives request code 6003, and a valid ID with password "12" gives 6007. The ID is
        // checked first, so at most one dialog shows per tap.
        String userId = idEdit.getText().toString().trim();
        String userPassword = pwEdit.getText().toString();
        userPassword = userPassword.trim();

        if(userId.length() <= 2) {
            dialogbox.setRequestCode(6003);
            dialogbox.setMessage(getResources().getString(R.string.login_id_message));
            dialogbox.setLayoutType(1);
            dialogbox.show();
            return;
        }

        if (userPassword.length() <= 2) {
            dialogbox.setRequestCode(6007);
            dialogbox.setMessage(getResources().getString(R.string.login_pw_message));
            dialogbox.setLayoutType(1);
            dialogbox.show();
            return;
        }

        if(userId.length() > 2 && userPassword.length() > 2) {
            //성공
            Intent intent = new Intent();
            // The caller reads the credentials back under the keys userId and userPwd.
            intent.putExtra("userId", userId);
            intent.putExtra("userPwd", userPassword);
            // The result must be set before onBackPressed, because that override calls finish().
            setResult(RESULT_OK,intent);
            onBackPressed();
        }
    }

    private void onCloseClick(View view)
    {
        // Close returns RESULT_CANCELED with no extras.
        setResult(RESULT_CANCELED);
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // The Back key, the close button and a successful login all end here: finish at once and
        // play the left_in/right_out transition instead of the default one. A plain Back press
        // leaves the default RESULT_CANCELED.
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.auth_bio_popup_activity);

        // Touching outside the popup does not finish it; only close, Back or a successful login
        // do.
        setFinishOnTouchOutside(false);

        // Created on the main thread in onCreate, so the ViewEnabler runnables posted by the click
        // handlers run on the UI thread.
        final Handler delayHandler = new Handler();

        rootView = findViewById(R.id.auth_bio_popup_root_view);
        rootView.setOnClickListener(view -> onRootClick(view));

        idEdit = findViewById(R.id.et_id);
        pwEdit = findViewById(R.id.et_pw);

        loginButton = findViewById(R.id.btn_login);
        clearIdButton = findViewById(R.id.btn_cancel_id);
        clearPwButton = findViewById(R.id.btn_cancel_pw);

        idEdit.addTextChangedListener(idWatcher);
        pwEdit.addTextChangedListener(pwWatcher);

        idEdit.setOnFocusChangeListener((view, hasFocus) -> onIdFocusChanged(view, hasFocus));
        pwEdit.setOnFocusChangeListener((view, hasFocus) -> onPwFocusChanged(view, hasFocus));
        pwEdit.setOnEditorActionListener((view, actionId, event) -> onEditorAction(view, actionId, event));

        // Rejects a whole inserted chunk if any character is not a letter or digit: returning ""
        // drops the chunk and null keeps it unchanged. Pasting "ab-c" drops all four characters.
        // Uppercase and other non a–z letters still pass here, and idWatcher catches them.
        InputFilter idInputFilter = (source, start, end, dest, dstart, dend) -> {
            boolean keepOriginal = true;
            for (int i = start; i < end; i++) {
                if (!Character.isLetterOrDigit(source.charAt(i))) {
                    keepOriginal = false;
                }
            }

            return keepOriginal ? null : "";
        };
        // setFilters replaces any filters the layout may have set on this field.
        idEdit.setFilters(new InputFilter[]{idInputFilter});

        clearIdButton.setOnClickListener((view) ->onClearIdClick(delayHandler, view));
        clearPwButton.setOnClickListener((view) ->onClearPwClick(delayHandler, view));

        // One dialog instance is reused for every failed login; onLoginClick overwrites its
        // request code and message before each show().
        CustomDialog dialogbox = new CustomDialog(AuthBioPopupActivity.this, 0, dialogCallback);
        loginButton.setOnClickListener((view) -> onLoginClick(delayHandler, dialogbox, view));

        closeButton = findViewById(R.id.btn_popup_close);
        closeButton.setOnClickListener((view) -> onCloseClick(view));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
