/*
 * Data-binding base for a fingerprint prompt layout that exposes its icon, cancel text and message
 * text as fields; FingerprintBinding fills them from mapped views and adds the dirty-flag logic.
 */
package com.jalnefen.mobile.pguidea.binding;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

public abstract class AbstractFingerprintBinding extends ViewDataBinding {

    public final AppCompatImageView fingerprintIcon;
    public final AppCompatTextView cancelText;
    public final AppCompatTextView messageText;


    /**
     * localFieldCount is handed to ViewDataBinding unchanged.
     */
    protected AbstractFingerprintBinding(Object bindingComponent, View view, int localFieldCount, AppCompatImageView fingerprintIcon, AppCompatTextView cancelText, AppCompatTextView messageText) {
        super(bindingComponent, view, localFieldCount);
        this.fingerprintIcon = fingerprintIcon;
        this.cancelText = cancelText;
        this.messageText = messageText;
    }

}
