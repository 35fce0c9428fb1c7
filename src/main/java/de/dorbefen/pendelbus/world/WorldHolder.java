package de.dorbefen.pendelbus.world;

import android.content.ContentResolver;

import b.a.a_2;

/**
 * Holds one WorldMetadata for the whole process. After reset, the next getOrCreate rebuilds it
 * from the provider.
 */
public class WorldHolder {
    private static WorldMetadata worldMetadata;

    public static WorldMetadata getOrCreate(ContentResolver cr) {
        if (worldMetadata == null) {
            a_2.b("Creating world metadata...");
            worldMetadata = new WorldMetadata(cr);
        }

        return worldMetadata;
    }

    public static void reset() {
        a_2.b("Throwing away old world metadata...");
        worldMetadata = null;
    }
}
