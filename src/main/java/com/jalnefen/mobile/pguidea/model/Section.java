/*
 * Section with a summary, a title and its page items; pageCode defaults to an empty string.
 */
package com.jalnefen.mobile.pguidea.model;

import java.util.ArrayList;

public class Section {
    public String summary;
    public String title;
    public ArrayList<PageItem> pages;
    public String pageCode = "";

    public Section() {
    }

}
