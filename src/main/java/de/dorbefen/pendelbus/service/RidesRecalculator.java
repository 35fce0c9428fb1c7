/*
 * Computes the rides between two stations and writes them to the results table. recalculate reads
 * the stations, world code and force flag from the request URI and skips work when results already
 * exist, unless forced. Otherwise it runs the router from RideCalculatorFactory and hands the ride
 * arrays to replaceRides. replaceRides applies one batch: an optional delete followed by the
 * inserts from buildRideOperations. A change notification follows only for requests whose URI is
 * not a sync-adapter URI.
 */
package de.dorbefen.pendelbus.service;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import timber.log.Timber;
import de.dorbefen.pendelbus.model.Network;
import de.dorbefen.pendelbus.model.TimeTableCodec;
import de.dorbefen.pendelbus.model.Weekdays;
import de.dorbefen.pendelbus.provider.PendelbusContract;
import de.dorbefen.pendelbus.provider.PendelbusContract.ResultsTable;
import de.dorbefen.pendelbus.util.TextJoiner;
import de.dorbefen.pendelbus.world.WorldHolder;
import de.dorbefen.pendelbus.world.WorldMetadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

public class RidesRecalculator {

    /**
     * Every insert targets the results content URI wrapped by PendelbusContract.asSyncAdapter; the
     * value is shared by all instances.
     */
    private static final Uri ridesUri = PendelbusContract.asSyncAdapter(PendelbusContract.ResultsTable.contentUri);

    private final ContentResolver contentResolver;

    public RidesRecalculator(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    /**
     * Appends one 'ride' insert per ride array, in ride order, and at most one trailing 'norides'
     * insert. Every row starts from presetValues (optimizer id, the world's validity range, both
     * station ids). Each ride row adds its weekday flags, departure and arrival times, the used
     * line ids and the leg details string.
     */
    private static void buildRideOperations(String startStationId, String destStationId, WorldMetadata worldMetadata, Network world,
                                            Collection<int[]> rides, ArrayList<ContentProviderOperation> operations) {
        final ContentValues presetValues = new ContentValues(12);
        presetValues.put("result_optimizer_id", RideCalculatorFactory.getOptimizerId());
        presetValues.put("result_valid_from", Long.valueOf(world.getValidFrom()));
        presetValues.put("result_valid_to", Long.valueOf(world.getValidTo()));
        presetValues.put("result_start_station_id", startStationId);
        presetValues.put("result_destination_station_id", destStationId);

        // Bitwise OR of the weekday flags of every ride, used after the loop to find the days with
        // no ride.
        int allWeekdays = 0;
        final StringBuilder usedLines = new StringBuilder(64);
        final StringBuilder rideDetails = new StringBuilder(256);
        final Set<String> usedLinesSet = new TreeSet<String>();
        for (int[] ride : rides) {
            int weekdayFlags = TimeTableCodec.getFlags(ride);
            int departureTime = TimeTableCodec.getDepartureTime(ride);
            int destinationTime = TimeTableCodec.getArrivalTime(ride);

            usedLinesSet.clear();
            rideDetails.setLength(0);
            usedLines.setLength(0);

            final int rideStops = TimeTableCodec.countStops(ride);
            // each stop occupies five fields, the first one starts at index 6
            int rideField = 6;
            // Each iteration describes one leg. It reads the current stop's time, station,
            // transfer minutes and connection, then moves five fields ahead and reads the next
            // stop's time and station as the leg's end. The array therefore needs at least 6 + 5 *
            // rideStops + 2 fields.
            for (int i = 0; i < rideStops; i++) {
                int startTime = ride[rideField + 0];
                int startStation = ride[rideField + 1];
                int transferMinutes = ride[rideField + 2];
                int connection = ride[rideField + 3];
                rideField += 5;
                int endTime = ride[rideField + 0];
                int endStation = ride[rideField + 1];
                int rideMinutes = endTime - startTime;

                String fromName = worldMetadata.getStationName(startStation);
                String toName = worldMetadata.getStationName(endStation);
                String connectionId = world.getConnectionId(connection);
                String lineId = world.getLineId(connection);
                int headingIndex = world.getHeadingStop(connection, startStation, endStation);
                String heading = worldMetadata.getStationName(headingIndex);

                // The TreeSet keeps line ids sorted and unique, so a line used on two legs is
                // listed once.
                usedLinesSet.add(lineId);
                // One entry per leg: start minus departureTime, ride minutes, transfer, from,
                // connection, heading, to, joined by ';' and ended by ','. For example, startTime
                // 500 and departureTime 480 give 20.
                rideDetails.append(startTime - departureTime).append(';')
                        .append(rideMinutes).append(';').append(transferMinutes).append(';').append(fromName).append(';')
                        .append(connectionId).append(';').append(heading).append(';').append(toName).append(',');
            }
            // Needs at least one leg: with zero stops the builder is empty, and setLength(-1)
            // throws StringIndexOutOfBoundsException.
            rideDetails.setLength(rideDetails.length() - 1); // remove last comma
            TextJoiner.joinStrings(usedLines, usedLinesSet, ",");

            final ContentProviderOperation.Builder opBuilder = ContentProviderOperation.newInsert(ridesUri);
            opBuilder.withValues(presetValues)
                    .withValue("result_type", "ride")
                    .withValue("result_weekdays", weekdayFlags)
                    .withValue("result_start_time", departureTime)
                    .withValue("result_destination_time", destinationTime)
                    .withValue("result_used_lines", usedLines.toString())
                    .withValue("result_details", rideDetails.toString());
            operations.add(opBuilder.build());

            allWeekdays |= weekdayFlags;
        }
        // insert something for the days where no ride was calculated
        if (allWeekdays != 127) {
            allWeekdays = Weekdays.complement(allWeekdays);
            final ContentProviderOperation.Builder opBuilder = ContentProviderOperation.newInsert(ridesUri);
            opBuilder.withValues(presetValues)
                    .withValue("result_type", "norides")
                    .withValue("result_weekdays", allWeekdays);
            operations.add(opBuilder.build());
        }
    }

    /**
     * The delete is placed first in the list so that it runs before the new inserts rather than
     * after them. Both checked exceptions from applyBatch are logged and rethrown as
     * RuntimeException, which ends the caller's recalculation.
     */
    private void replaceRides(boolean deleteFirst, String startStationId, String destStationId, WorldMetadata worldMetadata, Network world,
                              Collection<int[]> rides) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        if (deleteFirst) { // first add a delete operation for the start dest stations
            ContentProviderOperation deleteOp = ContentProviderOperation
                    .newDelete(PendelbusContract.asSyncAdapter(ResultsTable.buildUriForStations(startStationId, destStationId)))
                    .build();
            operations.add(deleteOp);
        }
        buildRideOperations(startStationId, destStationId, worldMetadata, world, rides, operations);
        try {
            contentResolver.applyBatch("de.dorbefen.pendelbus.provider", operations);
        } catch (RemoteException e) {
            Timber.e("RemoteException while applying content provider operations.");
            throw new RuntimeException("Error executing content provider batch operation", e);
        } catch (OperationApplicationException e) {
            Timber.e("OperationApplicationException while applying content provider operations.");
            throw new RuntimeException("Error executing content provider batch operation", e);
        }
    }

    /**
     * The URI must carry both station ids and a numeric extra segment; otherwise Long.parseLong
     * throws NumberFormatException. With force=true the existing-results check is skipped and old
     * rows are deleted first.
     */
    public void recalculate(Uri intentData) {
        String[] queryStations = ResultsTable.getStationsFromUri(intentData);
        long worldCode = Long.parseLong(ResultsTable.getExtraSegmentFromUri(intentData));
        boolean force = intentData.getBooleanQueryParameter("force", false);
        boolean notify = !PendelbusContract.isSyncAdapter(intentData);

        if (!force) {
            Cursor resultsCursor = contentResolver.query(intentData, null, null, null, null);
            // A null cursor counts as existing results, so nothing is recalculated. Only a
            // non-null cursor without a first row lets the calculation go on.
            boolean ridesPresent = resultsCursor == null || resultsCursor.moveToFirst();
            if (resultsCursor != null) {
                resultsCursor.close();
            }

            if (ridesPresent) {
                Timber.d("Recalculation of rides for %s->%s not necessary.", queryStations[0], queryStations[1]);
                return;
            }
        }

        Timber.d("******** Calculating rides for %s->%s%s **********",
                queryStations[0], queryStations[1],
                (force ? " (forced)" : ""));

        WorldMetadata worldMetadata = WorldHolder.getOrCreate(contentResolver);
        int fromStationId = worldMetadata.getStationIndex(queryStations[0]);
        int toStationId = worldMetadata.getStationIndex(queryStations[1]);

        // Unknown stations are only logged; the negative index is still passed to findTimeTables.
        if (fromStationId < 0) {
            Timber.d("Unserviced start station id %s", queryStations[0]);
        }
        if (toStationId < 0) {
            Timber.d("Unserviced destination station id %s", queryStations[1]);
        }

        final Network world = worldMetadata.getWorld(worldCode);
        final Collection<int[]> rides = RideCalculatorFactory.createRideFinder(world).findTimeTables(fromStationId, toStationId);
        Timber.d("Done calculating rides for %s->%s. %d possible rides.", queryStations[0], queryStations[1], rides.size());

        // force doubles as deleteFirst, because an unforced run reaches this point only after
        // finding no rows for the pair.
        replaceRides(force, queryStations[0], queryStations[1], worldMetadata, world, rides);

        // The notification uses the plain station URI rather than the sync-adapter form.
        if (notify) {
            contentResolver.notifyChange(ResultsTable.buildUriForStations(queryStations[0], queryStations[1]), null);
        }
    }

}
