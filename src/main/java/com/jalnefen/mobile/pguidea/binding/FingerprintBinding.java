/*
 * Binding for a layout with no variables. The constructor maps the root and three child views into
 * an array and passes the children to the base class. The dirty flag only records whether a rebind
 * is pending, because executeBindings has nothing to bind.
 */
package com.jalnefen.mobile.pguidea.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.jalnefen.mobile.pguidea.R;

public class FingerprintBinding extends AbstractFingerprintBinding {

    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;
    /**
     * Maps view ids to slots in the array built by mapBindings; slot 0 is the root, so the
     * children start at 1.
     */
    private static final SparseIntArray idToIndex = new SparseIntArray();
    private final ConstraintLayout rootLayout;
    /**
     * Starts at -1, all bits set, so bindings count as pending before the first rebind; any
     * non-zero value means pending.
     */
    private long dirtyFlags = -1;

    static {
        idToIndex.put(R.id.iv_fingerprint, 1);
        idToIndex.put(R.id.tv_message, 2);
        idToIndex.put(R.id.tv_cancel, 3);
    }

    public FingerprintBinding(DataBindingComponent bindingComponent, View root) {
        // 4 is the slot count: the root plus the three mapped views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, includedLayouts, idToIndex));
    }

    private FingerprintBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot order differs from parameter order: the cancel text is slot 3 and the message text
        // slot 2, matching the ids above.
        super(bindingComponent, root, 0
                , (AppCompatImageView) bindings[1]
                , (AppCompatTextView) bindings[3]
                , (AppCompatTextView) bindings[2]
        );

        rootLayout = (ConstraintLayout) bindings[0];
        rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Clearing the flag is the whole rebind, since no variable or field drives any view.
            dirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 1;
        }
        requestRebind();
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
}
