/*
 * Terms detail screen wired through data binding, where the cancel button closes it. Opening
 * slides in with dialog_slide_down, and every finish slides out with dialog_slide_up.
 */
package com.jalnefen.mobile.pguidea.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import com.jalnefen.mobile.pguidea.R;
import com.jalnefen.mobile.pguidea.binding.AbstractTermsDetailBinding;

public class TermsDetailActivity extends AppCompatActivity {
    AbstractTermsDetailBinding binding;

    public void onClick(View v) {
        if (v.getId() == R.id.btn_cancel) {
            finish();
        }
    }

    public void finish() {
        super.finish();

        // Overriding finish puts the exit animation on every close path, including the cancel
        // button.
        overridePendingTransition(0, R.anim.dialog_slide_up);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set during creation so this screen enters with dialog_slide_down, while the 0 gives the
        // screen beneath no exit animation.
        overridePendingTransition(R.anim.dialog_slide_down, 0);

        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.terms_detail_activity);
        binding.setActivity(this);
    }
}
