package de.dorbefen.pendelbus.model;

import de.dorbefen.pendelbus.support.bits.BitPacking;

public class RouteFinder {
    private final long noConnection;

    private final int[] stops;
    private final int[][] timeMatrix;
    private final int[][] exceptionMatrix;
    private final boolean startsAtMidnight;

    /**
     * Uses Weekdays bit order: Monday is 0x02 and Friday is 0x20, while Sunday (0x01) and Saturday
     * (0x40) stay clear.
     */
    private final int weekdayMask = /*Mon,Tue,Wed,Thu,Fri*/0b0111110;


    public RouteFinder(int[] stops, int[][] timeMatrix, int[][] exceptionMatrix) {
        this.noConnection = BitPacking.pack(-1, -1);

        this.stops = stops;
        this.timeMatrix = timeMatrix;
        this.exceptionMatrix = exceptionMatrix;

        // capture whether this trip begins at midnight
        startsAtMidnight = timeMatrix[0][0] == 0;
    }

    /**
     * Packs the matrix columns of fi and of the first bi after it. If fi repeats before bi, the
     * last fi counts. Returns noConnection when there is no such pair.
     */
    private long findStopPair(int fi, int bi) {
        long res = noConnection;

        int idx, st, start = -1;
        for (idx = 0; idx < stops.length; idx++) {
            st = stops[idx];

            if (st == fi) {
                start = idx;
            } else if (start >= 0 && st == bi) {
                res = BitPacking.pack(start, idx);
                break;
            }
        }

        return res;
    }

    public void findNextConnection(Network.Leg leg, int weekdayBit, int msSinceMidnight, int fromStop, int toStop) {
        // reset result
        leg.valid = false;
        // The holder is reused: a walk sets no wait or ride time, a bus ride no travel time.
        leg.waitTime = leg.travelTime = leg.rideTime = 0;

        // which entry in the time matrix belongs to the from and to stops?
        long stops = findStopPair(fromStop, toStop);
        if (stops == noConnection) {
            return; // seems our connection does not include those stations
        }

        int fi = BitPacking.highInt(stops);
        int bi = BitPacking.lowInt(stops);

        // A trip whose first time is 0 uses only row 0: no departure search, no exceptions, every
        // weekday. waitTime and rideTime are not written on this path and keep earlier values.
        if (startsAtMidnight) {
            leg.days = weekdayMask;
            leg.travelTime = timeMatrix[0][bi] - timeMatrix[0][fi];
            leg.arrivalTime = msSinceMidnight + leg.travelTime;
            leg.valid = true;
            return;
        }

        // Keeps the row with the earliest arrival among rows departing at or after the requested
        // time. On equal arrivals the first row wins.
        int targetTime = Integer.MAX_VALUE;
        for (int idx = 0, len = timeMatrix.length; idx < len; idx++) {
            int[] times = timeMatrix[idx];
            int ft = times[fi];
            int bt = times[bi];

            if (ft < msSinceMidnight || bt <= ft) {
                // either it departs before the requested time, or it
                // does not arrive at our destination after departing.
                continue;
            }

            int dayMask = weekdayMask;

            // this trip has exceptions for some of its stops
            int[] dateExceptions = exceptionMatrix[idx];
            // An exception row counts only as far as it reaches. Since bi lies after fi, a row too
            // short for fi is also too short for bi.
            if (dateExceptions.length > fi) {
                // remove the days excepted at the origin station
                dayMask = weekdayMask & ~dateExceptions[fi];

                // and same for the destination station
                if (dateExceptions.length > bi) {
                    dayMask = dayMask & ~dateExceptions[bi];
                }
            }

            // connection on day of the week?
            if ((dayMask & weekdayBit) == 0) {
                // no
                continue;
            }

            if (bt < targetTime) {
                // we want the connection with the earliest arrival time
                leg.days = dayMask;
                leg.waitTime = ft - msSinceMidnight;
                leg.rideTime = bt - ft;
                leg.arrivalTime = bt;
                leg.valid = true;
                targetTime = bt;
            }
        }
    }
}
