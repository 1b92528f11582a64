/*
 * Binds the open-card popup layout to its activity variable: clicks on the logo image call the
 * activity's moveOpenCard, and clicks on the close button call viewClose. setActivity sets flag 0
 * and asks for a rebind. executeBindings takes and clears the flags under the lock, and if the
 * activity or the full-invalidate bit changed, it reattaches both listeners. The two listener
 * objects are created once, cached in fields, and pointed at the current activity on each pass.
 */
package com.jalnefen.mobile.pguidea.binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.jalnefen.mobile.pguidea.R;
import com.jalnefen.mobile.pguidea.activity.OpencardPopupActivity;

public class OpencardPopupBindingImpl extends com.jalnefen.mobile.pguidea.binding.OpencardPopupBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Only the checkbox is found by id, at slot 3. Slots 1 and 2, the logo and the close
        // button, come from binding tags that the constructor clears, and slot 0 is the root.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.todayCheck, 3);
    }
    // views
    private final androidx.constraintlayout.widget.ConstraintLayout rootLayout;
    // listeners
    private OpencardMoveListener moveListener;
    private OpencardCloseListener closeListener;

    public OpencardPopupBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private OpencardPopupBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.Button) bindings[2]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.CheckBox) bindings[3]
            );
        this.closeButton.setTag(null);
        this.logoImage.setTag(null);
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Flag 1 (0x2) is inside the 0x3 mask in executeBindings, so a full invalidate
                // reattaches the listeners even when the activity has not changed.
                mDirtyFlags = 0x2L;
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
     * Example: setActivity(a) adds 0x1 to the flags. On the next pass 0x1 & 0x3 is nonzero, so
     * both listeners are pointed at a and attached.
     */
    @Override
    public void setActivity(OpencardPopupActivity Activity) {
        this.activity = Activity;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
            OpencardPopupActivity Activity = this.activity;
            OpencardCloseListener opencardCloseListenerAndroidViewViewOnClickListenerImpl1 = null;
            OpencardMoveListener opencardMoveListenerAndroidViewViewOnClickListenerImpl = null;

            // Listeners are reused across passes, so rebinding does not create new objects. In
            // this branch Activity is non-null, so each listener's setActivity returns the
            // listener itself.
            if ((dirtyFlags & 0x3L) != 0) {
                    if (Activity != null) {
                        opencardMoveListenerAndroidViewViewOnClickListenerImpl = this.moveListener;
                        if (opencardMoveListenerAndroidViewViewOnClickListenerImpl == null) {
                            opencardMoveListenerAndroidViewViewOnClickListenerImpl = new OpencardMoveListener();
                            this.moveListener = opencardMoveListenerAndroidViewViewOnClickListenerImpl;
                        }
                        opencardMoveListenerAndroidViewViewOnClickListenerImpl = opencardMoveListenerAndroidViewViewOnClickListenerImpl.setActivity(Activity);
                        opencardCloseListenerAndroidViewViewOnClickListenerImpl1 = this.closeListener;
                        if (opencardCloseListenerAndroidViewViewOnClickListenerImpl1 == null) {
                            opencardCloseListenerAndroidViewViewOnClickListenerImpl1 = new OpencardCloseListener();
                            this.closeListener = opencardCloseListenerAndroidViewViewOnClickListenerImpl1;
                        }
                        opencardCloseListenerAndroidViewViewOnClickListenerImpl1 = opencardCloseListenerAndroidViewViewOnClickListenerImpl1.setActivity(Activity);
                    }
            }
            // This also runs when Activity is null; both views then receive a null listener and
            // lose their click handlers.
            if ((dirtyFlags & 0x3L) != 0) {
                this.closeButton.setOnClickListener(opencardCloseListenerAndroidViewViewOnClickListenerImpl1);
                this.logoImage.setOnClickListener(opencardMoveListenerAndroidViewViewOnClickListenerImpl);
            }
    }
    /**
     * Within this class a listener is attached only after setActivity with a non-null activity, so
     * onClick always has a target. setActivity(null) returns null, so a caller attaches no
     * listener.
     */
    public static class OpencardMoveListener implements android.view.View.OnClickListener{
        private OpencardPopupActivity value;
        public OpencardMoveListener setActivity(OpencardPopupActivity value) {
            this.value = value;
            return ((value == null) ? null : this);
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.moveOpenCard(arg0);
        }
    }
    /**
     * Same shape as OpencardMoveListener, but calls viewClose.
     */
    public static class OpencardCloseListener implements android.view.View.OnClickListener{
        private OpencardPopupActivity value;
        public OpencardCloseListener setActivity(OpencardPopupActivity value) {
            this.value = value;
            return ((value == null) ? null : this);
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.viewClose(arg0);
        }
    }
    /**
     * Id 1 is the activity. A value of another type throws ClassCastException, while null is
     * accepted and clears the listeners on the next pass. Unknown ids return false.
     */
    @Override
    public boolean setVariable(int variableId, Object variable)  {
        // Variable ids are the ones passed to notifyPropertyChanged by the setters.
        boolean variableSet = true;
        if (1 == variableId) { // activity
            setActivity((com.jalnefen.mobile.pguidea.activity.OpencardPopupActivity) variable);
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
        flag 0 (0x1L): activity
        flag 1 (0x2L): null
    flag mapping end*/
}
