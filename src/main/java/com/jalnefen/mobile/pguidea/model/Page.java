/*
 * Page record with a title, a URL and an index that defaults to zero.
 */
package com.jalnefen.mobile.pguidea.model;

public class Page {
    public int index = 0;
    public String title;
    public String url;

    public Page() {
    }
}
