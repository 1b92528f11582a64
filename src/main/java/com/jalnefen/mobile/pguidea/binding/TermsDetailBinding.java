/*
 * Binding for the terms detail layout, whose only variable is the TermsDetailActivity. Setting it,
 * or calling invalidateAll, sets dirty bits and requests a rebind. executeBindings then attaches a
 * reused click listener to the back button that forwards clicks to the activity. Bit 0x1 marks an
 * activity change and bit 0x2 a full invalidation.
 */
package com.jalnefen.mobile.pguidea.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.jalnefen.mobile.pguidea.R;
import com.jalnefen.mobile.pguidea.activity.TermsDetailActivity;

public class TermsDetailBinding extends AbstractTermsDetailBinding {

    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;
    private static final SparseIntArray idToIndex = new SparseIntArray();
    private final NestedScrollView scrollView;
    /**
     * One listener is kept and pointed at each new activity rather than recreated on every rebind.
     */
    private TermsClickListener clickListener;
    /**
     * Starts at -1, so every bit counts as dirty until the first executeBindings.
     */
    private long dirtyFlags = -1;

    static {
        // Slots 0 and 1, the scroll root and the back button, are not listed here; the constructor
        // clears their tags once mapping has filled them.
        idToIndex.put(R.id.cl_isms, 2);
        idToIndex.put(R.id.iv_security_logo_1, 3);
        idToIndex.put(R.id.tv_isms, 4);
        idToIndex.put(R.id.tv_isms_range, 5);
        idToIndex.put(R.id.tv_isms_range_text, 6);
        idToIndex.put(R.id.tv_isms_text, 7);
        idToIndex.put(R.id.cl_isms_p, 8);
        idToIndex.put(R.id.iv_security_logo_2, 9);
        idToIndex.put(R.id.tv_isms_p, 10);
        idToIndex.put(R.id.tv_isms_p_range, 11);
        idToIndex.put(R.id.tv_isms_p_range_text, 12);
        idToIndex.put(R.id.tv_isms_p_text, 13);
        idToIndex.put(R.id.cl_sgs, 14);
        idToIndex.put(R.id.iv_security_logo_3, 15);
        idToIndex.put(R.id.tv_sgs, 16);
        idToIndex.put(R.id.tv_sgs_range, 17);
        idToIndex.put(R.id.tv_sgs_range_text, 18);
        idToIndex.put(R.id.tv_sgs_text, 19);
    }

    public TermsDetailBinding(DataBindingComponent bindingComponent, View root) {
        // 20 is the slot count, covering slots 0 through 19.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 20, includedLayouts, idToIndex));
    }

    private TermsDetailBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (AppCompatImageButton) bindings[1]
                , (ConstraintLayout) bindings[2]
                , (ConstraintLayout) bindings[8]
                , (ConstraintLayout) bindings[14]
                , (AppCompatImageView) bindings[3]
                , (AppCompatImageView) bindings[9]
                , (AppCompatImageView) bindings[15]
                , (AppCompatTextView) bindings[4]
                , (AppCompatTextView) bindings[10]
                , (AppCompatTextView) bindings[11]
                , (AppCompatTextView) bindings[12]
                , (AppCompatTextView) bindings[13]
                , (AppCompatTextView) bindings[5]
                , (AppCompatTextView) bindings[6]
                , (AppCompatTextView) bindings[7]
                , (AppCompatTextView) bindings[16]
                , (AppCompatTextView) bindings[17]
                , (AppCompatTextView) bindings[18]
                , (AppCompatTextView) bindings[19]
        );

        backButton.setTag(null);
        scrollView = (NestedScrollView) bindings[0];
        scrollView.setTag(null);

        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // The flags are copied and cleared under the lock, so a setActivity arriving during
            // the rebind sets a fresh bit and leads to another pass.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }

        TermsClickListener termsClickListener = null;

        final TermsDetailActivity activity = this.activity;

        // 0x3 covers both the activity bit and the invalidation bit. For example, invalidateAll
        // leaves 2, and 2 & 3 is 2, so the listener is rebuilt.
        if ((dirtyFlags & 0x3L) != 0) {
            if (activity != null) {
                TermsClickListener listener = this.clickListener;
                if (listener == null) {
                    listener = new TermsClickListener();
                    this.clickListener = listener;
                }
                // With a null activity the listener stays null, so the back button's click
                // listener is removed below.
                termsClickListener = listener.setActivity(activity);
            }
        }

        if ((dirtyFlags & 0x3L) != 0) {
            this.backButton.setOnClickListener(termsClickListener);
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
            dirtyFlags = 2;
        }
        requestRebind();
    }

    @Override
    public void setActivity(TermsDetailActivity activity) {
        this.activity = activity;
        // The field is written before the bit is set, so a rebind that sees the bit reads the new
        // activity.
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        // Id 1 is the same id that setVariable accepts for the activity.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    public static class TermsClickListener implements View.OnClickListener {
        private TermsDetailActivity activity;

        public TermsClickListener setActivity(TermsDetailActivity activity) {
            this.activity = activity;
            // Returning null for a null activity lets executeBindings clear the button's listener
            // instead of keeping one with no activity to forward to.
            return activity == null ? null : this;
        }

        @Override
        public void onClick(View view) {
            // Passes the clicked view on to the activity's onClick.
            this.activity.onClick(view);
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        // Variable ids are the ones passed to notifyPropertyChanged by the setters.
        boolean variableSet = true;
        // Any other id returns false, telling the caller the variable does not belong to this
        // layout.
        if (1 == variableId) { // activity
            setActivity((TermsDetailActivity) variable);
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
}
