/*
 * Base binding for the open-card popup layout. It exposes the close button, the logo image and the
 * today checkbox, and holds the popup activity as the layout variable that supplies the click
 * handlers.
 */
package com.jalnefen.mobile.pguidea.binding;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.databinding.ViewDataBinding;

import com.jalnefen.mobile.pguidea.activity.OpencardPopupActivity;

public abstract class OpencardPopupBinding extends ViewDataBinding {

    protected OpencardPopupActivity activity;
    public final Button closeButton;
    public final ImageView logoImage;
    public final CheckBox todayCheck;

    protected OpencardPopupBinding(Object bindingComponent, View root, int localFieldCount, Button closeButton, ImageView logoImage, CheckBox todayCheck) {
        super(bindingComponent, root, localFieldCount);
        this.closeButton = closeButton;
        this.logoImage = logoImage;
        this.todayCheck = todayCheck;
    }

    /**
     * The subclass stores the activity, marks it dirty and requests a rebind, which attaches the
     * click listeners.
     */
    public abstract void setActivity(OpencardPopupActivity activity);
}
