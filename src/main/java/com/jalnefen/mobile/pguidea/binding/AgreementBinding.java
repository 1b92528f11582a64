/*
 * Base for the agreement layout's binding. It exposes the two buttons, the icon and the content
 * text view, and holds the count and message variables that the subclass's setters store and later
 * render.
 */
package com.jalnefen.mobile.pguidea.binding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public abstract class AgreementBinding extends ViewDataBinding {

    public final Button agreeButton;
    public final Button disagreeButton;
    public final ImageView iconImage;
    protected int count;
    public final TextView contentText;
    protected String message;

    /**
     * The view arguments come in the order AgreementBindingImpl takes them from its bindings
     * array, and the constructor keeps all four as fields.
     */
    protected AgreementBinding(Object bindingComponent, View root, int localFieldCount, Button agreeButton, Button disagreeButton, ImageView iconImage, TextView contentTextMbinding) {
        super(bindingComponent, root, localFieldCount);
        this.agreeButton = agreeButton;
        this.disagreeButton = disagreeButton;
        this.iconImage = iconImage;
        this.contentText = contentTextMbinding;
    }

    public abstract void setCount(int count);
    public abstract void setMessage(String message);
}
