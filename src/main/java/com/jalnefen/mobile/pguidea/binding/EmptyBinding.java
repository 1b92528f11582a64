/*
 * Base binding for a layout with no variables and no named views; it only passes its arguments on
 * to ViewDataBinding.
 */
package com.jalnefen.mobile.pguidea.binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public abstract class EmptyBinding extends ViewDataBinding {

    protected EmptyBinding(Object bindingComponent, View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
    }

}
