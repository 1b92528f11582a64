/*
 * Popup offering open-card registration, with a hide-for-today box. Clicks reach moveOpenCard and
 * viewClose through data binding, and the box has its own listener. Every way of closing runs
 * through finishWithClass, which saves today's date when the box is ticked. Given a non-empty page
 * name, finishWithClass also opens UserMainActivity on that page. Registering requires a stored
 * token: with a PID it opens the social card, without one it opens the PID page. When not logged
 * in, a notice is shown and the popup stays open.
 */
package com.jalnefen.mobile.pguidea.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import com.jalnefen.mobile.mbi.login.mbiclientlibrary.CustomDialog;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.DialogActionListener;
import com.jalnefen.mobile.mbi.util.WindowSecurity;
import com.jalnefen.mobile.pguidea.R;
import com.jalnefen.mobile.pguidea.binding.OpencardPopupBinding;
import com.jalnefen.mobile.pguidea.login.LoginHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class OpencardPopupActivity extends AppCompatActivity {
    OpencardPopupBinding binding;
    /**
     * Page name from the HClass extra, forwarded to UserMainActivity when the popup closes without
     * registering.
     */
    String hClass = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.opencard_popup_activity);
        binding.setActivity(this);
        WindowSecurity.enableSecureWindow(this);

        Intent intent = getIntent();
        hClass = intent.getStringExtra("HClass");
        // Clicking todayCheck closes the popup at once; finishWithClass then reads its checked
        // state to decide whether to save the date.
        binding.todayCheck.setOnClickListener(v -> {
            onCompleteClick(v);
        });
    }

    @Override
    protected void onResume() {
        LoginHelper.logScreenView(this, this.getClass().getSimpleName());
        super.onResume();
    }

    public void moveOpenCard(View v) {
        String pid = LoginHelper.getPref(this, "PID");
        String token = LoginHelper.getPref(this, "TOKEN_ID");

        boolean login = false;

        // Login counts as true exactly when TOKEN_ID is not an empty string.
        if ("".equals(token)) {
            login = false;
        } else {
            login = true;
        }

        if (login) {
            // A stored PID leads to the social card; otherwise UserMainActivity opens on
            // newpage0999.
            if (pid != null && !pid.equals("")) {
                LoginHelper.openSocialCard(this);
            } else {
                Intent intent = new Intent(this, UserMainActivity.class);
                intent.putExtra("HClass", "newpage0999");
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        } else {
            // Every button of this tag-33 dialog only dismisses it. The early return keeps the
            // popup open and saves no date.
            CustomDialog dialog = new CustomDialog(this, 33, new DialogActionListener() {
                @Override
                public void onExtraAction(Dialog dialog, int tag) {
                    dialog.dismiss();
                }

                @Override
                public void onConfirm(Dialog dialog, int tag) {
                    dialog.dismiss();
                }

                @Override
                public void onCancel(Dialog dialog, int tag) {
                    dialog.dismiss();
                }
            });
            dialog.setMessage("오픈카드 등록하기은(는) 로그인 후 가능합니다.");
            dialog.setLayoutType(1);
            dialog.setButtonTexts("확인", null, null);
            dialog.show();
            return;
        }

        // After either registration path, "" is passed so no second page opens; only the date is
        // saved, and only if ticked.
        finishWithClass("");
    }

    public void saveOpencardDate() {
        SimpleDateFormat sdff = new SimpleDateFormat("yyMMdd");
        long nowL = System.currentTimeMillis();

        Date date = new Date(nowL);
        String dateStr = sdff.format(date);
        // Stored as yyMMdd, so a plain string comparison tells whether it was saved today.
        LoginHelper.putCommonPref(this, "OPENCARD_TODAY_DATE", dateStr);
    }

    private void finishWithClass(String hClass) {
        if (binding.todayCheck.isChecked()) {
            saveOpencardDate();
        }
        // finish only schedules the close, so the startActivity below still runs from this
        // activity.
        finish();
        if (!hClass.equals("")) {
            Intent intent = new Intent(this, UserMainActivity.class);
            intent.putExtra("HClass", hClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    }

    private void onCompleteClick(View v) {
        finishWithClass(hClass);
    }

    public void viewClose(View v) {
        finishWithClass(hClass);
    }

    /**
     * Back behaves like the close button, forwarding to the HClass page.
     */
    public void onBackPressed() {
        finishWithClass(hClass);
    }
}
