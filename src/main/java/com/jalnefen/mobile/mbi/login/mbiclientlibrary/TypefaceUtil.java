/*
 * Holds app-wide regular and bold typefaces and applies them to the TextViews beneath a view
 * group, including subclasses such as Button and EditText.
 */
package com.jalnefen.mobile.mbi.login.mbiclientlibrary;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TypefaceUtil {

    private static Typeface defaultTypeface;
    private static Typeface boldTypeface;

    public static void setTypefaces(Typeface typeface, Typeface bold)
    {
        // A null argument keeps the earlier typeface, so either one can be set alone.
        if(typeface != null) defaultTypeface = typeface;
        if(bold != null) boldTypeface = bold;
    }

    public static void applyTypeface(ViewGroup rootView)
    {
        // Nothing changes until a regular typeface is set; without a bold one, bold text also gets
        // the regular face.
        if(defaultTypeface == null) return ;

        int childCount = rootView.getChildCount();

        for(int index=0;index<childCount;index++)
        {
            View child = rootView.getChildAt(index);

            if(child instanceof TextView)
            {
                TextView textView = (TextView)child;

                // bold 처리
                if(textView.getTypeface() != null && textView.getTypeface().isBold() && boldTypeface != null) {
                    textView.setTypeface(boldTypeface, Typeface.BOLD);
                } else{
                    textView.setTypeface(defaultTypeface);
                }

                // 95% Scale
                textView.setTextScaleX(0.95f);

            }
            else if(child instanceof ViewGroup)
            {
                // TextViews are treated as leaves, and only other view groups are walked, depth
                // first.
                applyTypeface((ViewGroup)child);
            }
        }
    }
}
