/*
 * Callbacks a CustomDialog makes for button taps, each given the dialog and its request code.
 */
package com.jalnefen.mobile.mbi.login.mbiclientlibrary;

import android.app.Dialog;

/**
* 커스텀다이얼로그 메뉴 처리 핸들러
*/
public interface DialogActionListener {

	void onConfirm(Dialog dialog, int requestCode);

	void onCancel(Dialog dialog, int requestCode);

	void onExtraAction(Dialog dialog, int requestCode);
}
