/*
 * Binds the login layout, which has no variables of its own and includes a footer layout whose
 * binding is held as footerBinding. Invalidation, pending-state checks and binding passes are all
 * passed on to the footer, so driving this binding also drives the footer. A change reported by
 * the footer sets flag 0 (0x1), which schedules a pass here. That pass in turn runs the footer's
 * pending bindings.
 */
package com.jalnefen.mobile.pguidea.binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.jalnefen.mobile.pguidea.R;

public class LoginBindingImpl extends com.jalnefen.mobile.pguidea.binding.LoginBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // The layout has 23 binding slots. The include record says that the view in slot 1, the
        // root layout, holds a "footer" include whose binding goes into slot 2 and is built from
        // R.layout.footer.
        sIncludes = new ViewDataBinding.IncludedLayouts(23);
        sIncludes.setIncludes(
            1, new String[]{"footer"},
            new int[]{2},
            new int[]{R.layout.footer});
        // The remaining views, slots 3 to 22, are found by id. Slot 0 is the NestedScrollView.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.iv_login_logo, 3);
        sViewsWithIds.put(R.id.empty, 4);
        sViewsWithIds.put(R.id.cl_id_password, 5);
        sViewsWithIds.put(R.id.iv_id_password, 6);
        sViewsWithIds.put(R.id.et_id, 7);
        sViewsWithIds.put(R.id.et_pw, 8);
        sViewsWithIds.put(R.id.btn_cancel_id, 9);
        sViewsWithIds.put(R.id.btn_cancel_pw, 10);
        sViewsWithIds.put(R.id.btn_save_id, 11);
        sViewsWithIds.put(R.id.btn_auto_login, 12);
        sViewsWithIds.put(R.id.btn_login, 13);
        sViewsWithIds.put(R.id.btn_login_fingerprint, 14);
        sViewsWithIds.put(R.id.btn_spass_login, 15);
        sViewsWithIds.put(R.id.cl_find, 16);
        sViewsWithIds.put(R.id.btn_find_id, 17);
        sViewsWithIds.put(R.id.line1, 18);
        sViewsWithIds.put(R.id.btn_find_pw, 19);
        sViewsWithIds.put(R.id.line2, 20);
        sViewsWithIds.put(R.id.btn_sign_in, 21);
        sViewsWithIds.put(R.id.line, 22);
    }
    // views
    private final androidx.core.widget.NestedScrollView scrollView;

    public LoginBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 23, sIncludes, sViewsWithIds));
    }
    private LoginBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the count of observed local fields; the footer binding is local field 0. The
        // arguments follow the slot map: for example, btnAutoLogin is bindings[12] because
        // btn_auto_login was put at 12.
        super(bindingComponent, root, 1
            , (androidx.appcompat.widget.AppCompatButton) bindings[12]
            , (androidx.appcompat.widget.AppCompatImageButton) bindings[9]
            , (androidx.appcompat.widget.AppCompatImageButton) bindings[10]
            , (androidx.appcompat.widget.AppCompatButton) bindings[17]
            , (androidx.appcompat.widget.AppCompatButton) bindings[19]
            , (androidx.appcompat.widget.AppCompatButton) bindings[13]
            , (androidx.appcompat.widget.AppCompatButton) bindings[14]
            , (androidx.appcompat.widget.AppCompatButton) bindings[11]
            , (androidx.appcompat.widget.AppCompatButton) bindings[21]
            , (androidx.appcompat.widget.AppCompatButton) bindings[15]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[16]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[5]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[4]
            , (androidx.appcompat.widget.AppCompatEditText) bindings[7]
            , (androidx.appcompat.widget.AppCompatEditText) bindings[8]
            , (com.jalnefen.mobile.pguidea.binding.SecurityTermsBinding) bindings[2]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[6]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[3]
            , (android.view.View) bindings[22]
            , (android.view.View) bindings[18]
            , (android.view.View) bindings[20]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            );
        // Makes the footer a child of this binding. The constructor's invalidateAll below also
        // invalidates it.
        setContainedBinding(footerBinding);
        this.scrollView = (androidx.core.widget.NestedScrollView) bindings[0];
        this.scrollView.setTag(null);
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    /**
     * Sets this binding's own flag 1 (0x2) and invalidates the footer too, so both layouts rebind
     * on the next pass.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        footerBinding.invalidateAll();
        requestRebind();
    }

    /**
     * Reports pending work if either this binding or the footer still has unapplied flags.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (footerBinding.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    /**
     * All flags are cleared without testing single bits, because the only work is to run the
     * footer's pending bindings. For instance, after the footer reports a change the flags are
     * 0x1; they become 0, and executeBindingsOn then binds the footer.
     */
    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
        ViewDataBinding.executeBindingsOn(footerBinding);
    }
    @Override
    public boolean setVariable(int variableId, Object variable)  {
        // The layout declares no variables of its own.
        return false;
    }

    /**
     * Local field 0 is the footer binding, the single field counted by the 1 passed to super. Any
     * other id returns false.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeFooterBinding((com.jalnefen.mobile.pguidea.binding.SecurityTermsBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeFooterBinding(com.jalnefen.mobile.pguidea.binding.SecurityTermsBinding FooterBinding, int fieldId) {
        // Field id 0 is BR._all: any change of the footer marks flag 0 (0x1L), which is kept for it.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    // dirty flag
    private  long mDirtyFlags = 0xffff_ffff_ffff_ffffL;
    /* flag mapping
        flag 0 (0x1L): footerBinding
        flag 1 (0x2L): null
    flag mapping end*/
}
