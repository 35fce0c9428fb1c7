/*
 * Application subclass whose onCreate only runs the framework's default startup.
 */
package de.dorbefen.pendelbus;

import android.app.Application;

public class PendelbusApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
