/*
 * An edit field that drops its focus when the back key reaches it ahead of the input method.
 * Returning false leaves the key unconsumed, so the keyboard still closes as usual.
 */
package com.jalnefen.mobile.pguidea.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * 뒤로 키 입력 시 포커스를 해제하는 edit 창
 */
public class CustomEditText extends AppCompatEditText {
    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            this.clearFocus();
        }
        return false;
    }
}
