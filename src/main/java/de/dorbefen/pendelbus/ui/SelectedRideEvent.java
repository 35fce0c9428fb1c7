/*
 * Wraps one Bundle; getArguments returns that same object, so any change to it is seen by every
 * receiver.
 */
package de.dorbefen.pendelbus.ui;

import android.os.Bundle;

/**
 * Carries the loader arguments of a newly selected station pair; the results URI is under "_uri".
 */
public final class SelectedRideEvent {

    private final Bundle arguments;

    public SelectedRideEvent(Bundle arguments) {
        this.arguments = arguments;
    }

    public Bundle getArguments() {
        return arguments;
    }
}
