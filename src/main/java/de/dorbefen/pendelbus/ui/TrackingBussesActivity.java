/*
 * Shows the live bus tracking web page through WebPageActivity.
 */
package de.dorbefen.pendelbus.ui;

public class TrackingBussesActivity extends WebPageActivity {

    @Override
    String getUrl() {
        return "http://bus-tracking.example/map";
    }
}
