/*
 * Binds the footer layout with the security icons and terms buttons, which declares no variables.
 * Its one dirty bit only records a requested rebind: invalidateAll sets it, hasPendingBindings
 * reports it, and executeBindings clears it without touching any view. The login bindings hold a
 * SecurityTermsBinding as their footerBinding and drive it through invalidateAll,
 * hasPendingBindings and executeBindingsOn.
 */
package com.jalnefen.mobile.pguidea.binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.jalnefen.mobile.pguidea.R;

public class SecurityTermsBindingImpl extends com.jalnefen.mobile.pguidea.binding.SecurityTermsBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // There are twelve slots: the root ConstraintLayout at 0 and the eleven views found by id
        // at 1 to 11. The root is the only view whose tag is cleared.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.ll_security, 1);
        sViewsWithIds.put(R.id.iv_security_1, 2);
        sViewsWithIds.put(R.id.iv_security_2, 3);
        sViewsWithIds.put(R.id.iv_security_4, 4);
        sViewsWithIds.put(R.id.iv_security_5, 5);
        sViewsWithIds.put(R.id.cl_terms, 6);
        sViewsWithIds.put(R.id.btn_private_terms, 7);
        sViewsWithIds.put(R.id.line3, 8);
        sViewsWithIds.put(R.id.btn_member_terms, 9);
        sViewsWithIds.put(R.id.line4, 10);
        sViewsWithIds.put(R.id.btn_patient_terms, 11);
    }
    // views
    private final androidx.constraintlayout.widget.ConstraintLayout rootLayout;

    public SecurityTermsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    private SecurityTermsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The base constructor's order differs from the slot order: for example, btnMemberTerms is
        // bindings[9] and llSecurity is bindings[1], matching the ids put above.
        super(bindingComponent, root, 0
            , (androidx.appcompat.widget.AppCompatButton) bindings[9]
            , (androidx.appcompat.widget.AppCompatButton) bindings[11]
            , (androidx.appcompat.widget.AppCompatButton) bindings[7]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[6]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[2]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[3]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[4]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[5]
            , (android.view.View) bindings[8]
            , (android.view.View) bindings[10]
            , (android.widget.LinearLayout) bindings[1]
            );
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Replaces the all-ones starting value of mDirtyFlags with 0x1 and requests the first
        // pass.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * With no variables there is nothing to copy into views, so clearing the flag is the whole
     * pass. This lets a parent binding's hasPendingBindings turn false.
     */
    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    @Override
    public boolean setVariable(int variableId, Object variable)  {
        // The layout declares no variables, so no id is used here.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable field is bound.
        return false;
    }
    // dirty flag
    private  long mDirtyFlags = 0xffff_ffff_ffff_ffffL;
    /* flag mapping
        flag 0 (0x1L): null
    flag mapping end*/
}
