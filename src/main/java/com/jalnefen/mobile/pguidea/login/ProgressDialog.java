/*
 * Keeps one shared holder for a blocking progress dialog. getInstance returns the holder, creating
 * it on first use. show replaces any dialog the holder showed before with a new one that the user
 * cannot cancel, and dismiss closes it.
 */
package com.jalnefen.mobile.pguidea.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import androidx.databinding.DataBindingUtil;

import com.jalnefen.mobile.pguidea.R;
import com.jalnefen.mobile.pguidea.binding.EmptyBinding;

public class ProgressDialog {

    private static ProgressDialog instance;
    Dialog dialog;
    Context context;

    public static ProgressDialog getInstance()
    {
        // Created on the first call and returned unchanged afterwards.
        if (instance == null)
            instance = new ProgressDialog();
        return instance;
    }

    public void dismiss()
    {
        if (dialog != null)
        {
            try
            {
                dialog.dismiss();
            }
            catch (IllegalArgumentException e) { }
        }
    }

    /**
     * Only the newest dialog is kept, so an earlier one still showing is dismissed first. The
     * context must be an Activity.
     */
    public void show(Context context)
    {
        dismiss();
        // The Activity stays referenced by the shared instance until the next show.
        this.context = context;
        EmptyBinding binding = DataBindingUtil.inflate(((Activity) context).getLayoutInflater(), R.layout.progress_dialog, null, false);

        dialog = new Dialog(this.context, R.style.customDialog);
        dialog.setContentView(binding.getRoot());
        // Neither the back key nor an outside tap closes it, so only dismiss does.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
