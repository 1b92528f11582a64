/*
 * Base binding for the login screen layout. Of the many views its constructor receives, it stores
 * only the included footer binding and the root ConstraintLayout as public fields. The subclass
 * passes the views in parameter order from its bindings array and declares one observed local
 * field for the footer.
 */
package com.jalnefen.mobile.pguidea.binding;

import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

public abstract class LoginBinding extends ViewDataBinding {

    public final SecurityTermsBinding footerBinding;
    public final ConstraintLayout rootLayout;

    /**
     * footerBinding is the binding of an included layout rather than a view, and the subclass also
     * watches it for changes.
     */
    protected LoginBinding(Object bindingComponent, View root, int localFieldCount, AppCompatButton btnAutoLogin, AppCompatImageButton btnCancelId, AppCompatImageButton btnCancelPw, AppCompatButton btnFindId, AppCompatButton btnFindPw, AppCompatButton btnLogin, AppCompatButton btnLoginFingerprint, AppCompatButton btnSaveId, AppCompatButton btnSignIn, AppCompatButton btnSpassLogin, ConstraintLayout clFind, ConstraintLayout clIdPassword, ConstraintLayout empty, AppCompatEditText etId, AppCompatEditText etPw, SecurityTermsBinding footerBinding, AppCompatImageView ivIdPassword, AppCompatImageView ivLoginLogo, View line, View line1, View line2, ConstraintLayout rootLayout) {
        super(bindingComponent, root, localFieldCount);
        this.footerBinding = footerBinding;
        this.rootLayout = rootLayout;
    }

}
