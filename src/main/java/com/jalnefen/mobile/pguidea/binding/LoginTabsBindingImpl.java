/*
 * Binds the tabbed login layout, which declares no variables and includes a footer whose binding
 * is held as footerBinding. Invalidation, pending checks and binding passes are forwarded to the
 * footer. A change event from the footer sets flag 0 (0x1), which schedules a pass that runs the
 * footer's bindings.
 */
package com.jalnefen.mobile.pguidea.binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.jalnefen.mobile.pguidea.R;

public class LoginTabsBindingImpl extends com.jalnefen.mobile.pguidea.binding.LoginTabsBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // The layout has twenty slots. The include record places a "footer" include inside slot 1,
        // the root LinearLayout, with its binding in slot 2, built from R.layout.footer.
        sIncludes = new ViewDataBinding.IncludedLayouts(20);
        sIncludes.setIncludes(
            1, new String[]{"footer"},
            new int[]{2},
            new int[]{R.layout.footer});
        // Slots 3 to 19 are found by id. Slot 0 is the NestedScrollView, which is stored after
        // super returns.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.root_view, 3);
        sViewsWithIds.put(R.id.iv_login_logo, 4);
        sViewsWithIds.put(R.id.textView2, 5);
        sViewsWithIds.put(R.id.loginVpLayout, 6);
        sViewsWithIds.put(R.id.linearLayout, 7);
        sViewsWithIds.put(R.id.tabLayout, 8);
        sViewsWithIds.put(R.id.tab1, 9);
        sViewsWithIds.put(R.id.tab2, 10);
        sViewsWithIds.put(R.id.viewPager, 11);
        sViewsWithIds.put(R.id.btn_login, 12);
        sViewsWithIds.put(R.id.cl_find, 13);
        sViewsWithIds.put(R.id.btn_find_id, 14);
        sViewsWithIds.put(R.id.line1, 15);
        sViewsWithIds.put(R.id.btn_find_pw, 16);
        sViewsWithIds.put(R.id.line2, 17);
        sViewsWithIds.put(R.id.btn_sign_in, 18);
        sViewsWithIds.put(R.id.line, 19);
    }
    // views
    private final androidx.core.widget.NestedScrollView scrollView;

    public LoginTabsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 20, sIncludes, sViewsWithIds));
    }
    private LoginTabsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // There is one observed local field, the footer. Arguments are cast from the slot map in
        // the base constructor's order: for example, btnFindId is bindings[14] because btn_find_id
        // was put at 14, and rootLayout is bindings[1].
        super(bindingComponent, root, 1
            , (androidx.appcompat.widget.AppCompatButton) bindings[14]
            , (androidx.appcompat.widget.AppCompatButton) bindings[16]
            , (androidx.appcompat.widget.AppCompatButton) bindings[12]
            , (androidx.appcompat.widget.AppCompatButton) bindings[18]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[13]
            , (com.jalnefen.mobile.pguidea.binding.SecurityTermsBinding) bindings[2]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[4]
            , (android.view.View) bindings[19]
            , (android.view.View) bindings[15]
            , (android.view.View) bindings[17]
            , (android.widget.LinearLayout) bindings[7]
            , (android.widget.LinearLayout) bindings[1]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[6]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[3]
            , (com.google.android.material.tabs.TabItem) bindings[9]
            , (com.google.android.material.tabs.TabItem) bindings[10]
            , (com.google.android.material.tabs.TabLayout) bindings[8]
            , (android.widget.TextView) bindings[5]
            , (androidx.viewpager.widget.ViewPager) bindings[11]
            );
        // Registers the footer as a child binding. invalidateAll at the end of the constructor
        // then invalidates it together with this binding.
        setContainedBinding(footerBinding);
        this.rootLayout.setTag(null);
        this.scrollView = (androidx.core.widget.NestedScrollView) bindings[0];
        this.scrollView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    /**
     * Sets this binding's own flag 1 (0x2) and marks the whole footer dirty, so the next pass
     * rebinds both.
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
     * Pending work exists while this binding or the footer still has flags set.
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
     * Flags are cleared as a whole rather than tested bit by bit, since the only work is to bind
     * the footer. After a footer change the flags go from 0x1 to 0, then executeBindingsOn runs
     * the footer's own pass.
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
     * Local field 0 is the footer, the only field counted by the 1 given to super. Any other id
     * reports no change.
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
