/*
 * A serializable value object for one ward: it takes eleven values at construction and hands out
 * six of them through getters, with no setters, so a Ward never changes after it is built.
 */
package com.melvilia.scanner;

import java.io.Serializable;

/**
 * One row of the ward table ("wardData"), keyed by center and division. It travels to
 * WTLocationActivity as the "BeaconWard" extra, so it is Serializable.
 */
public class Ward implements Serializable {
    private String code;
    private String center;
    private String division;
    private String name;
    private String location;
    private int sn;
    private String title;
    private String layout;
    private String marker;
    private int x;
    private int y;

    /**
     * The eleven values are positional, and several neighbours share a type (the five leading
     * strings, or lpX and lpY), so a swapped pair compiles without complaint and only shows up as
     * wrong data.
     */
    public Ward(String piCode, String piCenter, String piDivision, String piName, String piLocation, int piSn,
                String lpTitle, String layout, String lbMarker, int lpX, int lpY) {
        this.code = piCode;
        this.center = piCenter;
        this.division = piDivision;
        this.name = piName;
        this.location = piLocation;
        this.sn = piSn;
        this.title = lpTitle;
        this.layout = layout;
        this.marker = lbMarker;
        this.x = lpX;
        this.y = lpY;
    }

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    /** Image address of the ward's floor layout; empty when the ward has none. */
    public String getLayout() {
        return layout;
    }

    /** Image address of the position marker; empty for the default marker. */
    public String getMarker() {
        return marker;
    }

    /** Marker position on the layout; -1000 when the table gives none. */
    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
