/*
 * Plain holder built from a table row: the position fields are fixed at construction, while RSSI
 * and battery start at 0 and are set as the beacon is seen.
 */
package com.melvilia.scanner;

/**
 * One row of the beacon table ("beaconData"): where a beacon hangs, keyed by its major and minor.
 * The last RSSI and battery level seen for it are kept alongside.
 */
public class Beacon {
    private String mac;
    private String posName;
    private String posDesc;
    private String posBuilding;
    private String posFloor;
    /**
     * Major and minor together identify the beacon; the MAC is kept but is not part of that key.
     */
    private int major;
    private int minor;
    /**
     * Both stay 0 until they are first set, since the constructor does not take them.
     */
    private int rssi;
    private int battery;

    public Beacon(String mac, String posName, String posDesc, String posBuilding, String posFloor, int major, int minor) {
        this.mac = mac;
        this.posName = posName;
        this.posDesc = posDesc;
        this.posBuilding = posBuilding;
        this.posFloor = posFloor;
        this.major = major;
        this.minor = minor;
    }

    public String getMac() {
        return mac;
    }

    public String getPosBuilding() {
        return posBuilding;
    }

    public String getPosFloor() {
        return posFloor;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }
}
