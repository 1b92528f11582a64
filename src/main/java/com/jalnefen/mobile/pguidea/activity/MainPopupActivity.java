/*
 * Permission-guide popup that IntroActivity opens with request code 1001. Pressing complete stores
 * permission "Y" so the popup is not shown again. Both complete and back return RESULT_OK, which
 * lets IntroActivity go on to the push dialog. Touching outside does not close it.
 */
package com.jalnefen.mobile.pguidea.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnefen.mobile.mbi.util.WindowSecurity;
import com.jalnefen.mobile.pguidea.R;
import com.jalnefen.mobile.pguidea.login.LoginHelper;

public class MainPopupActivity extends AppCompatActivity {


    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_popup_activity);
        setFinishOnTouchOutside(false);

        Button completeBut = findViewById(R.id.completeBut);
        completeBut.setOnClickListener(v -> {
            onCompleteClick(v);
        });
        WindowSecurity.enableSecureWindow(this);
    }

    @Override protected void onResume() {
        LoginHelper.logScreenView(this, this.getClass().getSimpleName());
        super.onResume();
    }

    private void onCompleteClick(View v) {
        // Stored before closing, because IntroActivity.checkPermissionPopup checks this flag on
        // every launch.
        LoginHelper.putCommonPref(this, "permission", "Y");
        onBackPressed();
    }

    /**
     * Back returns RESULT_OK as well, so the launch continues, but the flag stays unset and the
     * popup comes back next time.
     */
    public void onBackPressed() {
        Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
