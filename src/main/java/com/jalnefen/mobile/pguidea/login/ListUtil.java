/*
 * Walks a view tree depth-first and detaches each drawable from its view, clearing image
 * drawables, so no view in the tree keeps a drawable referenced through a callback.
 */
package com.jalnefen.mobile.pguidea.login;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Frees the drawables of view trees that are going away (a destroyed screen, list rows dropped to save memory):
 * drawable callbacks are cut and image drawables dropped, so their bitmaps can be collected.
 */
public class ListUtil {

    public static void releaseViews(View view) {
        // A null view, including a weak reference from the list overload whose view has been
        // collected, ends the walk here.
        if (view == null)
            return;
        if (view.getBackground() != null)
            view.getBackground().setCallback(null);
        if (view instanceof ImageView) {
            ImageView image = (ImageView) view;
            if (image.getDrawable() != null)
                image.getDrawable().setCallback(null);
            // Clearing the image drops the view's reference to the drawable; backgrounds only lose
            // their callback and stay set on the view.
            image.setImageDrawable(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Recursion reaches every descendant, so a deep tree costs one stack frame per level.
            for (int i = 0; i < group.getChildCount(); i++)
                releaseViews(group.getChildAt(i));
        }
    }

    /** The same for tracked views; views already collected are skipped. */
    public static void releaseViews(List<WeakReference<View>> views) {
        for (WeakReference<View> ref : views)
            releaseViews(ref.get());
    }
}
