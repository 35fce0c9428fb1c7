/*
 * Describes the transit network for one validity period. Connections and stops are addressed by
 * dense indices, transfer masks cover stop pairs, and route fills a reusable Leg with the next
 * trip.
 */
package de.dorbefen.pendelbus.model;

public interface Network {
    String getConnectionId(int connectionIndex);

    int getConnectionCount();

    boolean isAtOrigin(int idx);

    long[][] getTransferMasks();

    int getHeadingStop(int idx, int fi, int bi);

    boolean route(Leg leg, int idx, int weekdayBit, int msSinceMidnight, int fromStop, int toStop);

    String getStationName(int stopIndex);

    int getStopCount();

    String getLineId(int idx);

    long getValidFrom();

    long getValidTo();

    /**
     * Out-parameter filled by route. Only when valid is true do the other fields hold a result;
     * days is a weekday bit mask.
     */
    public static final class Leg {
        public boolean valid;
        public int days;
        public int waitTime;
        public int travelTime;
        public int rideTime;
        public int arrivalTime;
    }
}
