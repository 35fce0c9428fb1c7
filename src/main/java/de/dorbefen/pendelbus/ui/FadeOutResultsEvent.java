/*
 * A signal that carries no data: each create() returns a new instance, and receivers need only its
 * type.
 */
package de.dorbefen.pendelbus.ui;

/**
 * Asks the ride pages to fade out their results before the station pair changes.
 */
public final class FadeOutResultsEvent {

    private FadeOutResultsEvent() {
    }

    public static FadeOutResultsEvent create() {
        return new FadeOutResultsEvent();
    }
}
