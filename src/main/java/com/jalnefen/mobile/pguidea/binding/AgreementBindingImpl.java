/*
 * Binds the agreement layout: count drives the icon image and message drives the highlighted
 * content text. Each setter stores its value, sets one dirty bit and asks for a rebind.
 * executeBindings then takes and clears all bits under the lock and updates only the views whose
 * bits were set. invalidateAll sets a separate bit that counts as a change of both variables, so
 * the first pass fills both views.
 */
package com.jalnefen.mobile.pguidea.binding;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.databinding.ViewDataBinding;

import com.jalnefen.mobile.pguidea.R;

public class AgreementBindingImpl extends com.jalnefen.mobile.pguidea.binding.AgreementBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Only the two buttons are found by id. Slots 1 and 2, the icon and the text, come from
        // the layout's binding tags, which the constructor clears with setTag(null). Slot 0 is the
        // root, which gives the five slots passed to mapBindings.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.btn_disagree, 3);
        sViewsWithIds.put(R.id.btn_agree, 4);
    }
    // views
    private final RelativeLayout rootLayout;

    public AgreementBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private AgreementBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.Button) bindings[4]
            , (android.widget.Button) bindings[3]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.TextView) bindings[2]
            );
        this.iconImage.setTag(null);
        this.rootLayout = (RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.contentText.setTag(null);
        setRootTag(root);
        // Overwrites the all-ones starting value of mDirtyFlags with 0x4 and requests the first
        // pass.
        invalidateAll();
    }

    /**
     * Sets only flag 2 (0x4), which both masks in executeBindings include (0x5 and 0x6), so a full
     * rebind reloads the image and the text.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x4L;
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

    @Override
    public void setCount(int count) {
        this.count = count;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    @Override
    public void setMessage(String message) {
        this.message = message;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
            int count = this.count;
            java.lang.String mboundView2Message = null;
            java.lang.String message = this.message;
            boolean messageNull = false;

        // Mask 0x6 means the message changed or a full invalidate happened; a null message is
        // shown as an empty string. Example: after setMessage alone the flags are 0x2. Then 0x2 &
        // 0x6 is nonzero, so the text is updated, while 0x2 & 0x5 is zero, so the icon is not
        // reloaded.
        if ((dirtyFlags & 0x6L) != 0) {
                if (message == null) {
                    messageNull = true;
                    mboundView2Message = "";
                }
                else {
                    messageNull = false;
                    mboundView2Message = message;
                }

                if ((dirtyFlags & 0x6L) != 0) {
                    if (messageNull) {
                            dirtyFlags |= 0x10L;
                    }
                    else {
                            dirtyFlags |= 0x8L;
                    }
                }
        }
            if ((dirtyFlags & 0x5L) != 0) {
                com.jalnefen.mobile.pguidea.base.ViewUtils.loadImage(this.iconImage, count);
            }
            if ((dirtyFlags & 0x6L) != 0) {
                // The text goes to ViewUtils.setHighlightText together with the style name "bold"
                // and a fixed Korean string; what gets highlighted is decided there.
                com.jalnefen.mobile.pguidea.base.ViewUtils.setHighlightText(this.contentText, "bold", mboundView2Message, "예시의료원");
            }
    }
    /**
     * A value of the wrong type throws ClassCastException. For id 2, a null value throws
     * NullPointerException when the Integer is unboxed for setCount. Unknown ids return false.
     */
    @Override
    public boolean setVariable(int variableId, Object variable)  {
        // Variable ids are the ones passed to notifyPropertyChanged by the setters.
        boolean variableSet = true;
        if (2 == variableId) { // count
            setCount((java.lang.Integer) variable);
        }
        else if (3 == variableId) { // message
            setMessage((java.lang.String) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable field is bound.
        return false;
    }
    // dirty flag
    private  long mDirtyFlags = 0xffff_ffff_ffff_ffffL;
    /* flag mapping
        flag 0 (0x1L): count
        flag 1 (0x2L): message
        flag 2 (0x4L): null
        flag 3 (0x8L): message == null is false
        flag 4 (0x10L): message == null is true
    flag mapping end*/
}
