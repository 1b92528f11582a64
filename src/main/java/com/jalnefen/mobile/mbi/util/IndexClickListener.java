/*
 * Receives the adapter position of a tapped GalleryLayout item.
 */
package com.jalnefen.mobile.mbi.util;

public interface IndexClickListener {
    void onIndexClick(int index);
}
