/*
 * Keeps one lazily built WorldMetadata for the process. reset drops it, so the next getOrCreate
 * queries the provider again and rebuilds it.
 */
package de.dorbefen.pendelbus.world;

import android.content.ContentResolver;

import timber.log.Timber;

public class WorldHolder {
    private static WorldMetadata worldMetadata;

    public static WorldMetadata getOrCreate(ContentResolver cr) {
        if (worldMetadata == null) {
            Timber.d("Creating world metadata...");
            worldMetadata = new WorldMetadata(cr);
        }

        return worldMetadata;
    }

    public static void reset() {
        Timber.d("Throwing away old world metadata...");
        worldMetadata = null;
    }
}
