/*
 * Shows a permission request dialog that cannot be cancelled by the user, with an icon and a
 * message chosen by the type given at construction. It wires the agree and disagree buttons to
 * listeners supplied by the caller. setClickListeners must be called before show, because show
 * reads the listeners only once.
 */
package com.jalnefen.mobile.pguidea.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

import androidx.databinding.DataBindingUtil;

import com.jalnefen.mobile.pguidea.R;
import com.jalnefen.mobile.pguidea.binding.AgreementBinding;

public class PermissionDialog
{
    Context context;
    /**
     * 1 selects the push icon and its message, and 2 selects the bluetooth icon and its message.
     * Any other value leaves the layout's defaults.
     */
    int type;
    Dialog dialog;
    View.OnClickListener confirmListener;
    View.OnClickListener cancelListener;

    public PermissionDialog(Context context, int type)
    {
        this.context = context;
        this.type = type;
    }

    public void dismiss()
    {
        // Closes only the dialog from the latest show. A show call replaces this reference without
        // dismissing the earlier dialog.
        if (dialog != null)
            dialog.dismiss();
    }

    public void setClickListeners(View.OnClickListener confirmListener, View.OnClickListener cancelListener)
    {
        this.confirmListener = confirmListener;
        this.cancelListener = cancelListener;
    }

    public void show()
    {
        // With no context nothing is created, and dismiss then does nothing.
        if (context == null)
            return;

        AgreementBinding binding = DataBindingUtil.inflate(((Activity) context).getLayoutInflater(), R.layout.permission_dialog, null, false);

        // The icon and message are bound after the dialog is shown, and data binding updates the
        // visible views.
        dialog = new Dialog(context, R.style.customDialog);
        dialog.setContentView(binding.getRoot());
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        String message = "";
        switch (type)
        {
            case 1:
                binding.setCount(R.drawable.icon_push);
                message =  "예시의료원의 다음 작업을 허용하시겠습니까?\n" + "진료일정안내 알림메시지";
                binding.setMessage(message);
                break;
            case 2:
                binding.setCount(R.drawable.icon_bluetooth);
                message =  "예시의료원의 다음 작업을 허용하시겠습니까?\n" + "진료, 검사 모바일 접수";
                binding.setMessage(message);
                break;
            default:
                break;
        }

        // Listeners are attached only when both are set. If only one is given, neither button
        // responds.
        if (confirmListener != null && cancelListener != null)
        {
            binding.agreeButton.setOnClickListener(confirmListener);
            binding.disagreeButton.setOnClickListener(cancelListener);
        }
    }
}
