/*
 * Reads every connection from the content provider and assigns each station name a dense index. It
 * then splits time into buckets at every validity start and end. For each bucket it lazily builds
 * a Network made of the connections valid in it, and these Networks are cached by bucket end.
 * Station indices are shared across all buckets. The transfer-mask bit for a connection equals its
 * position in its bucket's list. Each bucket may hold at most 64 connections, one bit of a long
 * each.
 */
package de.dorbefen.pendelbus.world;

import android.content.ContentResolver;
import android.database.Cursor;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import timber.log.Timber;
import de.dorbefen.pendelbus.model.Network;
import de.dorbefen.pendelbus.model.RouteFinder;
import de.dorbefen.pendelbus.support.bits.BitPacking;
import de.dorbefen.pendelbus.provider.PendelbusContract;
import de.dorbefen.pendelbus.util.DateFormats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

public class WorldMetadata {
    /**
     * Index to name. Together with stationIndices this forms a two-way mapping filled by
     * internStation.
     */
    private final ArrayList<String> stationNames = new ArrayList<>();
    private final HashMap<String, Integer> stationIndices = new HashMap<>();

    /**
     * Keyed by bucket end, the same key used for worlds.
     */
    private final LongSparseArray<ArrayList<RoutedConnection>> bucketConnections = new LongSparseArray<>();
    private final LongSparseArray<Network> worlds = new LongSparseArray<>();

    /**
     * Pairs of [start, end]. They are in ascending order because they come from a sorted TreeSet,
     * and each start equals the previous end.
     */
    private ArrayList<long[]> buckets = new ArrayList<>();

    /**
     * Columns are read by index in the order of ConnectionColumns.PROJECTION.
     */
    public WorldMetadata(ContentResolver cr) {
        Cursor cursor = queryConnections(cr);
        Timber.d("Starting to read world metadata. Cursor has %d entries.", cursor.getCount());

        TreeSet<Long> boundaries = new TreeSet<>();

        ArrayList<RoutedConnection> connections = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                String connId = cursor.getString(1);
                long validFrom = cursor.getLong(2);
                long validTo = cursor.getLong(3);
                String[] stops = splitStrings(cursor.getString(4));
                // Times and exceptions are rows separated by ";" holding comma lists; "0,60;30,90"
                // gives [[0,60],[30,90]].
                int[][] times = parseIntLists(cursor.getString(5));
                int[][] exceptions = parseIntLists(cursor.getString(6));
                String lineId = cursor.getString(7);

                int[] stopIds = new int[stops.length];
                int[] headingStopIds = new int[stops.length];

                // Must run before the RoutedConnection is built, because that connection keeps
                // both arrays.
                fillStopIndices(stops, stopIds, headingStopIds);

                boundaries.add(validFrom);
                boundaries.add(validTo);

                connections.add(new RoutedConnection(connId, lineId, validFrom, validTo, stopIds, headingStopIds, times, exceptions));
            }
        } finally {
            cursor.close();
        }

        // Without removing 0 the first bucket would be the empty [0, 0]. MAX_VALUE makes the last
        // bucket open-ended. Example: validities [100,200] and [150,300] give buckets [0,100],
        // [100,150], [150,200], [200,300] and [300,MAX].
        boundaries.remove(0L);
        boundaries.add(Long.MAX_VALUE);

        {
            // each bucket covers the time between two validity boundaries
            Long last = 0L;

            for (Long bucketEnd : boundaries) {
                buckets.add(new long[]{last, bucketEnd});

                ArrayList<RoutedConnection> bucket = new ArrayList<>();
                for (RoutedConnection connection : connections) {
                    // Membership is decided by the bucket end alone. With the example above,
                    // [100,200] falls into the buckets ending at 150 and 200 but not into the one
                    // ending at 100.
                    if (connection.validFrom < bucketEnd && bucketEnd <= connection.validTo) {
                        bucket.add(connection);
                    }
                }
                bucketConnections.put(bucketEnd, bucket);
                last = bucketEnd;

                // Transfer masks spend one bit of a long per connection, so a bucket cannot hold
                // more than 64.
                if (bucket.size() > 64) {
                    throw new IllegalArgumentException("Too many connections in one bucket! (>64)");
                }
            }
        }

        Timber.d("World metadata created. %d stations, %d connections in %d buckets.", stationNames.size(), connections.size(), buckets.size());
    }

    /**
     * Walks the stops backwards. For each stop it records the nearest following target, which is
     * the next starred stop or the last stop; the last stop gets -1. Example: "A,*B,C,D" gives
     * stopIds [0,1,2,3] and headingStopIds [1,3,3,-1]. An empty stop name throws at charAt(0).
     */
    private void fillStopIndices(String[] stops, int[] stopIds, int[] headingStopIds) {
        int idx = stops.length - 1;
        int lastStation = -1;
        while (idx >= 0) {
            String stopName = stops[idx];
            // The star is stripped before interning, so "*B" and "B" share one station index.
            boolean importantStop = stopName.charAt(0) == '*';

            // the last stop and starred stops become the target of the stops before them
            boolean currentStationIsTarget = importantStop || idx == stops.length - 1;
            if (importantStop) stopName = stopName.substring(1);
            int currentStation = stopIds[idx] = internStation(stopName);
            headingStopIds[idx] = lastStation;
            lastStation = currentStationIsTarget ? currentStation : lastStation;
            idx--;
        }
    }

    /**
     * No selection or sort order is given, so every connection row is returned in provider order.
     */
    public static Cursor queryConnections(ContentResolver cr) {
        return cr.query(
                PendelbusContract.ConnectionsTable.contentUri,
                ConnectionColumns.PROJECTION,
                null,
                null,
                null);
    }

    /**
     * Builds a square table over all stations. For connection i, each pair of stops a, b where a
     * comes before a different stop b gets BitPacking.bitMask(i) ORed into masks[a][b]. Example:
     * connection 2 with stops [4,7,4] marks [4][7] and [7][4]. It skips the pair (4,4).
     */
    private static long[][] buildTransferMasks(ArrayList<RoutedConnection> connections, int stopCount) {
        long[][] masks = new long[stopCount][];
        for (int idx = 0; idx < masks.length; idx++) {
            masks[idx] = new long[masks.length];
        }

        if (connections.size() > 64) {
            throw new IllegalArgumentException("network too large");
        }

        for (int idx = 0; idx < connections.size(); idx++) {
            RoutedConnection connection = connections.get(idx);

            long idxBit = BitPacking.bitMask(idx);

            // mark the connection for every stop and each stop after it
            for (int s1 = 0, s1len = connection.stopIds.length; s1 < s1len; s1++) {
                int st1 = connection.stopIds[s1];
                for (int s2 = s1 + 1, s2len = connection.stopIds.length; s2 < s2len; s2++) {
                    int st2 = connection.stopIds[s2];
                    if (st1 == st2) {
                        continue;
                    }
                    masks[st1][st2] |= idxBit;
                }
            }
        }
        return masks;
    }

    /**
     * New names get the next free index in the order they are first seen. Because fillStopIndices
     * walks backwards, "A,B" on an empty table gives B=0 and A=1.
     */
    private int internStation(String stopName) {
        int index;
        if (!stationIndices.containsKey(stopName)) {
            index = stationNames.size();
            stationNames.add(stopName);
            stationIndices.put(stopName, index);
        } else {
            index = stationIndices.get(stopName);
        }
        return index;
    }

    /**
     * Bucket starts rise, so scanning from the end returns the latest bucket starting at or before
     * when. With the buckets above, 150 gives [150,200]. A negative value matches no bucket and
     * throws.
     */
    private long[] findBucket(long when) {
        for (int idx = buckets.size() - 1; idx >= 0; idx--) {
            long[] bucket = buckets.get(idx);
            if (when >= bucket[0]) {
                return bucket;
            }
        }
        throw new IllegalStateException("Something is very wrong!");
    }

    private String[] splitStrings(String string) {
        return TextUtils.isEmpty(string)
                ? new String[0]
                : string.split(",");
    }

    /**
     * An empty string or "-" gives an empty list. RouteFinder then finds no exception for any stop
     * of that trip. A non-numeric entry throws NumberFormatException.
     */
    private int[] parseIntList(String string) {
        return TextUtils.isEmpty(string) || "-".equals(string)
                ? new int[0]
                : toIntList(string.split(","));
    }

    private int[][] parseIntLists(String string) {
        return TextUtils.isEmpty(string)
                ? new int[0][]
                : toIntLists(string.split(";"));
    }

    private int[] toIntList(String[] entries) {
        int[] ints = new int[entries.length];
        for (int idx = 0; idx < entries.length; idx++) {
            ints[idx] = Integer.parseInt(entries[idx]);
        }
        return ints;
    }

    private int[][] toIntLists(String[] entries) {
        int[][] lists = new int[entries.length][];
        for (int idx = 0; idx < entries.length; idx++) {
            String entry = entries[idx];
            lists[idx] = parseIntList(entry);
        }
        return lists;
    }

    /**
     * Returns -1 for a name that was never interned.
     */
    public int getStationIndex(String station) {
        Integer index = stationIndices.get(station);
        return index != null ? index : -1;
    }

    /**
     * The first call for a bucket builds its Network and caches it by bucket end. Later calls in
     * the same bucket get the same instance back.
     */
    public Network getWorld(long when) {
        long[] bucket = findBucket(when);

        long bucketEnd = bucket[1];
        Network world = worlds.get(bucketEnd);
        if (world == null) {
            long validFrom = bucket[0];
            long validTo = bucket[1];

            Timber.d("Creating new world from bucket %s - %s", DateFormats.formatTimestamp(validFrom), DateFormats.formatTimestamp(validTo));

            ArrayList<RoutedConnection> connections = bucketConnections.get(bucketEnd);
            RoutedConnection[] arr = connections.toArray(new RoutedConnection[connections.size()]);

            // Sized by the global station count rather than the stations of this bucket, so stop
            // indices mean the same thing in every world.
            long[][] transferMasks = buildTransferMasks(connections, stationNames.size());
            // Connection indices here are positions in arr, which follow the same list order that
            // set the bits in transferMasks.
            world = new Network() {
                @Override
                public String getConnectionId(int idx) {
                    return arr[idx].connectionId;
                }

                @Override
                public String getStationName(int id) {
                    // Reads the shared station list, so names resolve by global index.
                    return stationNames.get(id);
                }

                @Override
                public String getLineId(int idx) {
                    return arr[idx].lineId;
                }

                @Override
                public int getConnectionCount() {
                    return arr.length;
                }

                @Override
                public int getStopCount() {
                    return transferMasks.length;
                }

                @Override
                public long getValidFrom() {
                    return validFrom;
                }

                @Override
                public long getValidTo() {
                    return validTo;
                }

                @Override
                public boolean isAtOrigin(int idx) {
                    return arr[idx].atOrigin;
                }

                @Override
                public long[][] getTransferMasks() {
                    return transferMasks;
                }

                @Override
                public int getHeadingStop(int idx, int f, int b) {
                    return arr[idx].getHeadingStop(f, b);
                }

                @Override
                public boolean route(Network.Leg leg, int idx, int weekdayBit, int msSinceMidnight, int fromStop, int toStop) {
                    return arr[idx].route(leg, weekdayBit, msSinceMidnight, fromStop, toStop);
                }
            };
            worlds.put(bucketEnd, world);
        }

        return world;
    }

    public String getStationName(int sid) {
        return stationNames.get(sid);
    }

    /**
     * Pairs one connection's metadata with the RouteFinder that searches its time matrix.
     */
    private static class RoutedConnection {
        private final RouteFinder router;
        final String connectionId;
        final String lineId;
        final long validFrom;
        final long validTo;
        final int[] stopIds;
        final int[] headingStopIds;
        final boolean atOrigin;

        private RoutedConnection(String connectionId, String lineId, long validFrom, long validTo,
                                 int[] stopIds, int[] headingStopIds, int[][] times, int[][] exceptions) {
            this.connectionId = connectionId;
            this.lineId = lineId;
            this.validFrom = validFrom;
            this.validTo = validTo;
            this.stopIds = stopIds;
            this.headingStopIds = headingStopIds;
            router = new RouteFinder(stopIds, times, exceptions);
            // This is the same test RouteFinder uses for its midnight case. There, a request at
            // any time gets the travel time from the first row, with no wait.
            atOrigin = times[0][0] == 0;
        }

        /**
         * Finds fromStop and then a later toStop. It returns the heading of the last occurrence of
         * fromStop before toStop, or -1 when no such pair exists. Example: with stopIds [3,2,1,0]
         * and headingStopIds [2,0,0,-1], fi=2 and bi=0 give start 1 and end 3, so the result is 0.
         */
        public int getHeadingStop(int fi, int bi) {
            int start = -1, end = -1;
            for (int idx = 0; idx < stopIds.length; idx++) {
                int st = stopIds[idx];
                if (st == fi) {
                    start = idx;
                } else if (start >= 0 && st == bi) {
                    end = idx;
                    break;
                }
            }

            return end > 0 ? headingStopIds[start] : -1;
        }

        /**
         * RouteFinder resets the leg before searching, so a false result never leaves values from
         * an earlier call marked valid.
         */
        public boolean route(Network.Leg leg, int weekdayBit, int msSinceMidnight, int fromStop, int toStop) {
            router.findNextConnection(leg, weekdayBit, msSinceMidnight, fromStop, toStop);
            return leg.valid;
        }

        @Override
        public String toString() {
            return "[Connection " + connectionId + ", validity " + DateFormats.formatTimestamp(validFrom) + " - " + DateFormats.formatTimestamp(validTo) + "]";
        }
    }

    /**
     * The order here must match the column indexes read in the constructor.
     */
    private interface ConnectionColumns {
        String[] PROJECTION = new String[]{
                "_id",
                "connection_id",
                "connection_valid_from",
                "connection_valid_to",
                "connection_stops",
                "connection_time_table",
                "connection_exceptions",
                "connection_line_id",
        };
    }
}
