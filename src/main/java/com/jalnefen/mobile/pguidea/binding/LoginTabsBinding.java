/*
 * Base binding for the tabbed login layout. Its constructor takes the tab row, the view pager, the
 * buttons and an included footer binding, but keeps only the footer binding and the root
 * LinearLayout as public fields. The subclass passes the views in parameter order from its slot
 * array.
 */
package com.jalnefen.mobile.pguidea.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabItem;
import com.google.android.material.tabs.TabLayout;

public abstract class LoginTabsBinding extends ViewDataBinding {

    public final SecurityTermsBinding footerBinding;
    public final LinearLayout rootLayout;

    /**
     * footerBinding is a child binding, not a view, and the subclass registers it as its one
     * observed local field.
     */
    protected LoginTabsBinding(Object bindingComponent, View root, int localFieldCount, AppCompatButton btnFindId, AppCompatButton btnFindPw, AppCompatButton btnLogin, AppCompatButton btnSignIn, ConstraintLayout clFind, SecurityTermsBinding footerBinding, AppCompatImageView ivLoginLogo, View line, View line1, View line2, LinearLayout linearLayout, LinearLayout rootLayout, ConstraintLayout loginVpLayout, ConstraintLayout rootView, TabItem tab1, TabItem tab2, TabLayout tabLayout, TextView textView2, ViewPager viewPager) {
        super(bindingComponent, root, localFieldCount);
        this.footerBinding = footerBinding;
        this.rootLayout = rootLayout;
    }

}
