/*
 * Single shared debouncer: getInstance lazily makes one instance, and every method is
 * synchronized, so callbacks on different threads update one count.
 */
package com.melvilia.scanner;

/**
 * Debounces the nearest beacon. A new position (major, minor) becomes stable only after it has
 * been reported by STABLE_COUNT batches in a row, so a single sighting does not move the current
 * beacon. Seeing the current position again drops any candidate that was building up.
 */
class Positioner {
    private static final int STABLE_COUNT = 2;

    private static Positioner instance;

    /**
     * -1 means no candidate; beacon major and minor are never negative, so the first real report
     * never matches it.
     */
    private int major = -1;
    private int minor = -1;
    private int count = 0;

    static synchronized Positioner getInstance() {
        if (instance == null) {
            instance = new Positioner();
        }
        return instance;
    }

    /**
     * Example with STABLE_COUNT 2: (5,1) gives count 1, (5,1) again gives 2 and isStable turns
     * true, then (5,2) restarts at 1.
     */
    synchronized void update(int major, int minor) {
        if (this.major == major && this.minor == minor) {
            count++;
        } else {
            this.major = major;
            this.minor = minor;
            count = 1;
        }
    }

    synchronized void markUnchanged() {
        major = -1;
        minor = -1;
        count = 0;
    }

    synchronized boolean isStable() {
        return count >= STABLE_COUNT;
    }
}
