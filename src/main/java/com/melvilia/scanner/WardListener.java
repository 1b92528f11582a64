package com.melvilia.scanner;

/**
 * Told by BeaconScanner when the nearest known beacon has been stable long enough (see Positioner).
 */
public interface WardListener {
    /** The first stable beacon since the scanner started. */
    void onBeaconFound(Beacon beacon);

    /**
     * A stable beacon other than the current one. wardChanged: another building; beaconChanged:
     * the same building, another floor.
     */
    void onBeaconChanged(Beacon beacon, boolean wardChanged, boolean beaconChanged);
}
