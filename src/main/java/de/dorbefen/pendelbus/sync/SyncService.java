/*
 * Connects the Android sync framework to a single SyncAdapter that all instances of this service
 * share.
 */
package de.dorbefen.pendelbus.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncService extends Service {

    private static final Object lock = new Object();
    private static SyncAdapter syncAdapter = null;

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The lock ensures the adapter is created once, even if onCreate runs concurrently. The
        // application context keeps the static adapter from holding on to this service.
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext());
            }
        }
    }
}
