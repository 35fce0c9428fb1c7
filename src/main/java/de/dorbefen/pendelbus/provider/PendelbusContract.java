/*
 * Builds the content Uris for the provider's six tables under one root authority and reads values
 * back out of their path segments. Each nested class appends its table name as path segment 0, so
 * ids and other values start at segment 1. The parsers index segments directly and do not check
 * that the Uri came from the matching builder. A query parameter marks Uris that come from the
 * sync adapter.
 */
package de.dorbefen.pendelbus.provider;

import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

public class PendelbusContract {

    /**
     * Root of every table Uri below. The same authority string is the one whose syncs the database
     * helper cancels on upgrade.
     */
    public static final Uri contentUri = Uri.parse("content://de.dorbefen.pendelbus.provider");

    /**
     * These are the same strings the nested classes append as path segment 0.
     */
    public static final String[] tableNames = {"stations", "lines", "connections", "results", "reminders", "calendar"};

    // Marks the Uri as used by the sync adapter
    public static Uri asSyncAdapter(Uri uri) {
        // buildUpon keeps the existing path and query, so the flag is added to whatever the Uri
        // already carries.
        return uri.buildUpon()
                .appendQueryParameter("caller_is_syncadapter", "true")
                .build();
    }

    public static boolean isSyncAdapter(Uri uri) {
        // TextUtils.equals treats a missing parameter (null) as unequal to "true", so only the
        // exact value "true" marks a sync adapter call.
        return TextUtils.equals("true",
                uri.getQueryParameter("caller_is_syncadapter"));
    }

    public static class StationsTable implements BaseColumns {

        public static final Uri contentUri = PendelbusContract.contentUri.buildUpon()
                .appendPath("stations").build();

        public static Uri buildUriForId(String id) {
            return contentUri.buildUpon().appendPath(id).build();
        }

        public static String getIdFromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }

    }

    public static class LinesTable implements BaseColumns {

        public static final Uri contentUri = PendelbusContract.contentUri.buildUpon()
                .appendPath("lines").build();

        public static Uri buildUriForId(String id) {
            return contentUri.buildUpon().appendPath(id).build();
        }

        public static String getIdFromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }


    public static class ConnectionsTable implements BaseColumns {

        public static final Uri contentUri = PendelbusContract.contentUri.buildUpon()
                .appendPath("connections").build();

        /**
         * Yields .../connections/with_lines, whose segment 1 is "with_lines", so getIdFromUri on
         * it returns that word rather than an id.
         */
        public static final Uri contentUriWithLines = contentUri.buildUpon()
                .appendPath("with_lines").build();

        public static Uri buildUriForId(String id) {
            return contentUri.buildUpon().appendPath(id).build();
        }

        public static String getIdFromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }

    }

    public static class ResultsTable implements BaseColumns {

        public static final Uri contentUri = PendelbusContract.contentUri.buildUpon()
                .appendPath("results").build();

        public static Uri buildUriForId(long resultId) {
            return contentUri.buildUpon().appendPath(String.valueOf(resultId)).build();
        }

        /**
         * Gives results/{start}/{destination}, so the station ids sit at segments 1 and 2.
         */
        public static Uri buildUriForStations(String startStationId, String destinationStationId) {
            return contentUri.buildUpon().appendPath(startStationId).appendPath(destinationStationId).build();
        }

        public static Uri buildUriForStationsAndTime(String startStationId, String destinationStationId, long startTime) {
            // Adds the start time as segment 3; for start "a", destination "b" and time 1000 the
            // path is results/a/b/1000.
            return contentUri.buildUpon().appendPath(startStationId).appendPath(destinationStationId).appendPath(Long.toString(startTime)).build();
        }

        public static String[] getStationsFromUri(Uri uri) {
            return new String[]{uri.getPathSegments().get(1), uri.getPathSegments().get(2)};
        }

        public static String getExtraSegmentFromUri(Uri uri) {
            // Segment 3 exists only on Uris from buildUriForStationsAndTime; on a two-station Uri
            // get(3) throws IndexOutOfBoundsException.
            return uri.getPathSegments().get(3);
        }

        public static long getResultIdFromUri(Uri uri) {
            // Reads the same segment 1 as the station parser, so a station-pair Uri with a
            // non-numeric start id throws NumberFormatException here.
            return Long.parseLong(uri.getPathSegments().get(1));
        }

    }

    public static class RemindersTable implements BaseColumns {

        public static final Uri contentUri = PendelbusContract.contentUri.buildUpon()
                .appendPath("reminders").build();

        public static Uri buildUriForReminder(String reminderId) {
            return contentUri.buildUpon().appendPath(reminderId).build();
        }

        public static String getIdFromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        public static String[] getSegmentsFromUri(Uri uri) {
            // Needs at least three segments, while buildUriForReminder produces only two.
            return new String[]{uri.getPathSegments().get(1), uri.getPathSegments().get(2)};
        }

    }

    public static class CalendarTable implements BaseColumns {

        public static final Uri contentUri = PendelbusContract.contentUri.buildUpon()
                .appendPath("calendar").build();

        public static Uri buildUriForId(long resultId) {
            return contentUri.buildUpon().appendPath(String.valueOf(resultId)).build();
        }

        public static String getIdFromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        public static boolean isSpecialCalendarType(String calendarType) {
            // Comparing from the constants means a null calendarType returns false instead of
            // throwing.
            return "noservice".equals(calendarType) || "information".equals(calendarType);
        }

    }
}
