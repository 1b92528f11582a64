/*
 * Helpers for the login flow: encrypting a value for use in a URL, SHA-256 hex hashing, an HHmmss
 * time stamp, and detecting and prompting installation of a separate payment module app. The
 * static helpers keep no state. The Context given to the constructor is used only by
 * isAppInstalled, while showInstallDialog works from the Activity it is passed.
 */
package com.jalnefen.mobile.pguidea.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.orhanobut.logger.Logger;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.CustomDialog;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.DialogActionListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * 암호화, 해시, 통합모듈 설치 관련 도우미
 */
public class AppHelper {
    private Context context = null;

    public AppHelper(Context context) {
        this.context = context;
    }

    /**
     * 암호화
     * @param src
     * @param key
     * @return
     * @throws java.io.UnsupportedEncodingException
     * @throws javax.crypto.BadPaddingException
     * @throws java.security.InvalidKeyException
     * @throws java.security.spec.InvalidKeySpecException
     * @throws java.security.NoSuchAlgorithmException
     */
    public static String encryptUrl(String src, String key)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        // A new AesEncryptor per call derives the key again, so no cipher is shared between calls.
        AesEncryptor crypt = new AesEncryptor(key);
        String encryptStr = crypt.encrypt(src);
        // Base64 output can contain '+', '/' and '=', which change meaning in a query string, so
        // it is percent-encoded, e.g. '+' becomes %2B.
        return URLEncoder.encode(encryptStr, "UTF-8");//UTF-8
    }

    /**
     * SHA-256 해시값을 16진수 문자열로 반환
     * @param src
     * @return
     */
    public static String sha256Hex(String src) {
        StringBuffer hexString = new StringBuffer();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // A null src throws here and is caught below, so the method then returns an empty
            // string instead of failing.
            md.update(src.getBytes());
            byte[] byteData = md.digest();

            for (int i = 0; i < byteData.length; i++) {
                // Adding 0x100 forces three hex digits and dropping the first keeps a leading
                // zero: byte 0x0a gives 266 = "10a", then "0a". A successful hash therefore always
                // gives 64 characters.
                String hex = Integer.toString((0xff & byteData[i]) + 0x100, 16)
                        .substring(1);
                hexString.append(hex);
            }
        } catch (Exception e) {
            Logger.d(e.toString());
        }
        return hexString.toString();
    }

    /**
     * 현재 시스템시간을 HHmmss(24시간)형식으로 반환
     * @return
     */
    public static String currentTimeString() {
        long systime = System.currentTimeMillis();
        // Formats in the device's default time zone; 2:05:09 PM gives "140509".
        SimpleDateFormat formatter = new SimpleDateFormat("HHmmss");
        return formatter.format(new Date(systime));
    }

    /**
     * 통합모듈 설치 유도
     * @param activity
     */
    public void showInstallDialog(final Activity activity) {
        // 필요 설치프로그램 설치 팝업 노출
        CustomDialog dialog = new CustomDialog(activity,
                -1, new DialogActionListener() {

            @Override
            public void onExtraAction(Dialog dialog, int actionId) {
            }

            @Override
            public void onConfirm(Dialog dialog, int actionId) {
                // Confirm opens the app store search for the module's package so the user can
                // install it, then closes the dialog.
                Uri uri = Uri.parse("market://search?q=pname:com.nice.appcard");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                activity.startActivity(intent);
                dialog.dismiss();
            }

            @Override
            public void onCancel(Dialog dialog, int actionId) {
                dialog.dismiss();
            }
        });
        dialog.setMessage("안전한 결제를 위한 앱 설치가 필요합니다.\n" +
                "모바일결제 통합모듈을 설치하시겠습니까?");
        dialog.setLayoutType(2);
        dialog.setButtonTexts("확인", "취소", null);
        dialog.showDialog(false);
    }

    /**
     * 통합모듈 설치여부 체크하여 결과 리턴
     * 
     * @return 설치여부
     */
    public boolean isAppInstalled() {
        boolean isInstalled = false;
        PackageManager manager = context.getPackageManager();
        try {
            // getApplicationInfo throws NameNotFoundException when the package is absent, so
            // reaching the next line means it is installed.
            manager.getApplicationInfo("com.nice.appcard", PackageManager.GET_META_DATA);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }
        return isInstalled;
    }

    
}
