/*
 * Title-and-body pair held in a section's pages list.
 */
package com.jalnefen.mobile.pguidea.model;

public class PageItem {

    public String body;
    public String title;

    public PageItem() {
    }
}
