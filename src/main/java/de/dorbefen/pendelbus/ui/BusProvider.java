/*
 * Holds the one Bus, created when the class loads; posters and subscribers reach each other only
 * through this shared instance.
 */
package de.dorbefen.pendelbus.ui;

import com.squareup.otto.Bus;

/**
 * The one process-wide event bus. Otto delivers on the main thread only.
 */
public final class BusProvider {

    private static final Bus BUS = new Bus();

    private BusProvider() {
    }

    public static Bus getBus() {
        return BUS;
    }
}
