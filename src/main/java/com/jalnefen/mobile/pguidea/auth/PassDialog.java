/*
 * Shows a modal fingerprint prompt through one shared instance. show stores the context, inflates
 * the binding, builds a dialog that neither back press nor outside touch can close, and wires the
 * cancel text. shake and setMessage act on that binding, so they need show to have run first,
 * since binding and context start null. Cancel stops the fingerprint identification and closes the
 * dialog, while dismiss closes it only if one was built.
 */
package com.jalnefen.mobile.pguidea.auth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.databinding.DataBindingUtil;

import com.samsung.android.authfw.pass.sdk.authenticator.FingerprintManager;
import com.jalnefen.mobile.pguidea.R;
import com.jalnefen.mobile.pguidea.binding.AbstractFingerprintBinding;

public class PassDialog {

    private static PassDialog instance;
    Dialog dialog;
    Context context;
    AbstractFingerprintBinding binding;

    public static PassDialog getInstance() {
        if (instance == null) {
            instance = new PassDialog();
        }
        return instance;
    }

    public PassDialog() {
    }

    private void onCancelClicked(View v) {
        // Stops the pending identification before closing, so the fingerprint scan does not keep
        // running after the prompt is gone.
        FingerprintManager.getInstance(context).cancelIdentify();
        dialog.dismiss();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void shake() {
        Animation animShake = AnimationUtils.loadAnimation(context, R.anim.anim_shake);
        binding.fingerprintIcon.startAnimation(animShake);
    }

    public void setMessage(String message) {
        binding.messageText.setText(message);
    }


    public void show(Context c) {
        context = c;
        // Casts the context to Activity to reach its layout inflater, so show must be given an
        // Activity.
        binding = DataBindingUtil.inflate(((Activity) context).getLayoutInflater(), R.layout.spass_dialog, null, false);

        dialog = new Dialog(context, R.style.customDialog);
        dialog.setContentView(binding.getRoot());
        dialog.setCancelable(false);

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        binding.cancelText.setOnClickListener(this::onCancelClicked);
    }
}
