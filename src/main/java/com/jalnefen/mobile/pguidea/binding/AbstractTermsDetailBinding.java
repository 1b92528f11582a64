/*
 * Data-binding base for the terms detail layout. It exposes the back button and holds the
 * TermsDetailActivity variable, while TermsDetailBinding maps the views and wires the button to
 * that activity.
 */
package com.jalnefen.mobile.pguidea.binding;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.jalnefen.mobile.pguidea.activity.TermsDetailActivity;

public abstract class AbstractTermsDetailBinding extends ViewDataBinding {

    public final AppCompatImageButton backButton;

    /**
     * Written by the subclass setActivity and read in executeBindings to build the back button's
     * click listener.
     */
    protected TermsDetailActivity activity;

    protected AbstractTermsDetailBinding(Object bindingComponent, View view, int localFieldCount, AppCompatImageButton backButton, ConstraintLayout clIsms, ConstraintLayout clIsmsP, ConstraintLayout clSgs, AppCompatImageView ivSecurityLogo1, AppCompatImageView ivSecurityLogo2, AppCompatImageView ivSecurityLogo3, AppCompatTextView tvIsms, AppCompatTextView tvIsmsP, AppCompatTextView tvIsmsPRange, AppCompatTextView tvIsmsPRangeText, AppCompatTextView tvIsmsPText, AppCompatTextView tvIsmsRange, AppCompatTextView tvIsmsRangeText, AppCompatTextView tvIsmsText, AppCompatTextView tvSgs, AppCompatTextView tvSgsRange, AppCompatTextView tvSgsRangeText, AppCompatTextView tvSgsText) {
        super(bindingComponent, view, localFieldCount);
        this.backButton = backButton;
    }

    /**
     * Implementations store the activity and schedule a rebind, so the back button listener
     * follows the current activity.
     */
    public abstract void setActivity(TermsDetailActivity activity);
}
