/*
 * Shows the signed-in user's card screen: the stored PID, name and formatted phone number as text,
 * with the PID also drawn as a CODE_39 barcode image. Every value is read from LoginHelper
 * preferences once, in onCreate, so the screen shows what was stored when it opened; onResume only
 * records a screen view.
 */
package com.jalnefen.mobile.pguidea.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.orhanobut.logger.Logger;
import com.jalnefen.mobile.mbi.util.WindowSecurity;
import com.jalnefen.mobile.pguidea.R;
import com.jalnefen.mobile.pguidea.login.LoginHelper;
import com.jalnefen.mobile.pguidea.view.HeaderLayout;

public class BarcodeActivity extends AppCompatActivity {

    HeaderLayout header;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode);
        WindowSecurity.enableSecureWindow(this);

        // The same pid string feeds both the number label and the barcode, so the two always
        // match.
        String pid = LoginHelper.getPref(this, "PID");

        header = findViewById(R.id.header);
        header.setTitle("모바일진료카드");

        TextView barCodeNum = findViewById(R.id.barCodeNum);
        TextView barCodeName = findViewById(R.id.barCodeName);
        TextView barCodePhon = findViewById(R.id.barCodePhon);

        barCodeNum.setText(pid);
        barCodeName.setText(LoginHelper.getPref(this, "USER_NM"));
        barCodePhon.setText(PhoneNumberUtils.formatNumber(LoginHelper.getPref(this, "HAND_NO")));

        ImageView barCode = findViewById(R.id.barcode);

        MultiFormatWriter writer = new MultiFormatWriter();
        try {
            // The matrix is requested at 2800 by 500 pixels. If the PID holds characters outside
            // the CODE_39 set (digits, upper-case letters and a few symbols), the WriterException
            // is only logged, and the image view stays empty while the text fields are still
            // filled.
            BitMatrix matrix =  writer.encode(pid, BarcodeFormat.CODE_39, 2800, 500);
            BarcodeEncoder encoder = new BarcodeEncoder();
            Bitmap bitmap = encoder.createBitmap(matrix);
            barCode.setImageBitmap(bitmap);
        } catch (WriterException e) {
            Logger.d(e.toString());
        }
    }

    @Override
    protected void onResume() {
        LoginHelper.logScreenView(this, this.getClass().getSimpleName());
        super.onResume();
    }
}
