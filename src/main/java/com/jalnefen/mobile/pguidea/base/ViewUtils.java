package com.jalnefen.mobile.pguidea.base;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

public class ViewUtils {

    public static void loadImage(ImageView view, int resId) {
        Glide.with(view.getContext())
                .load(resId)
                .fitCenter()
                .into(view);
    }

    public static void setHighlightText(TextView textView, String type, String text, String highlight) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        // Only the first occurrence of highlight is styled. For text "abc def" and highlight "def"
        // the span covers 4 to 7. Type values other than "bold", or text without highlight, leave
        // the text unstyled.
        int start = text.indexOf(highlight);
        int end = start + highlight.length();

        switch (type) {
            case "bold":
                if (start < 0) break;
                ssb.setSpan(new StyleSpan(Typeface.BOLD),
                        start, end,
                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                break;
        }
        textView.setText(ssb);
    }
}
