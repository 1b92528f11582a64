/*
 * Base binding for the security and terms footer layout. Its constructor receives the terms
 * buttons, security icons, dividers and containers but stores none of them; it only passes the
 * common arguments to ViewDataBinding.
 */
package com.jalnefen.mobile.pguidea.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

public abstract class SecurityTermsBinding extends ViewDataBinding {

    protected SecurityTermsBinding(Object bindingComponent, View root, int localFieldCount, AppCompatButton btnMemberTerms, AppCompatButton btnPatientTerms, AppCompatButton btnPrivateTerms, ConstraintLayout clTerms, AppCompatImageView ivSecurity1, AppCompatImageView ivSecurity2, AppCompatImageView ivSecurity4, AppCompatImageView ivSecurity5, View line3, View line4, LinearLayout llSecurity) {
        super(bindingComponent, root, localFieldCount);
    }

}
