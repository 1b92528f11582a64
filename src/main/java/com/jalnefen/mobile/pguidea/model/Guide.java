/*
 * Named guide holding its ordered list of sections.
 */
package com.jalnefen.mobile.pguidea.model;

import java.util.ArrayList;

public class Guide {
    public String name;
    public ArrayList<Section> sections;

    public Guide() {
    }
}
