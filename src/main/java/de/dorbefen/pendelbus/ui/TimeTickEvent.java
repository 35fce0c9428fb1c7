/*
 * A signal that carries no data; create() returns a new instance on each call.
 */
package de.dorbefen.pendelbus.ui;

/**
 * Posted once a minute while a CursorLoaderActivity is resumed.
 */
public final class TimeTickEvent {

    private TimeTickEvent() {
    }

    public static TimeTickEvent create() {
        return new TimeTickEvent();
    }
}
