/*
 * Runs one sync pass in three steps. It sends a conditional GET for manifest.json using the stored
 * data timestamp, then a plain GET for every data file the manifest lists, then hands everything
 * to SyncHelper in one import. A 304 answer ends the pass as a success without touching the stored
 * data. Every file is downloaded into memory before anything is imported, so a failed download
 * leaves the database as it was. The server's Last-Modified value is stored only after the import
 * returns, and each kind of failure is recorded in the SyncResult instead of being thrown.
 */
package de.dorbefen.pendelbus.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import de.dorbefen.pendelbus.R;
import de.dorbefen.pendelbus.io.model.DataManifest;
import de.dorbefen.pendelbus.util.AppPreferences;
import de.dorbefen.pendelbus.util.DateFormats;
import timber.log.Timber;

/**
 * Fetches the data manifest and its data files from the timetable server and imports them. The
 * server's base URL is the string resource timetable_server_url, or the preference
 * pref_timetable_server_url where set.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    public SyncAdapter(Context context) {
        // autoInitialize is true, so the base class answers initialization requests itself by
        // marking the account syncable, without calling onPerformSync.
        super(context, true);
    }

    private static String getServerUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("pref_timetable_server_url", context.getString(R.string.timetable_server_url));
    }

    /**
     * Reads the whole response into memory and decodes it as UTF-8, whatever charset the server
     * declares; the stream is closed even when a read fails.
     */
    private static String readBody(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Any status other than 200 becomes an IOException naming the URL, and that ends the whole
     * pass before any import starts.
     */
    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            return readBody(connection);
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        Context context = getContext();
        // Recorded before any network work, so an attempt is logged even when the pass fails
        // later.
        AppPreferences.setLastSyncAttempted(context);
        String baseUrl = getServerUrl(context);
        try {
            // baseUrl is joined by plain concatenation, so the configured URL must end in a slash
            // for manifest.json and the listed paths to land under it.
            HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "manifest.json").openConnection();
            String dataTimestamp = SyncHelper.getDataTimestamp(context);
            // The header is sent only when the stored value parses as an RFC 822 date, so a first
            // sync or a reset timestamp fetches the manifest without a condition.
            if (DateFormats.isValidRfc822Date(dataTimestamp)) {
                connection.setRequestProperty("If-Modified-Since", dataTimestamp);
            }
            DataManifest manifest;
            String lastModified;
            try {
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    Timber.d("Timetable data not modified since %s.", dataTimestamp);
                    AppPreferences.setLastSyncSucceeded(context);
                    return;
                }
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + status + " for the data manifest");
                }
                // Read before the body is consumed and kept aside; it is stored only once the
                // import below has succeeded, so a failed import fetches the full data again on
                // the next pass.
                lastModified = connection.getHeaderField("Last-Modified");
                manifest = new Gson().fromJson(readBody(connection), DataManifest.class);
            } finally {
                connection.disconnect();
            }
            // If Gson returned null for an empty body, this dereference throws
            // NullPointerException, which is counted as a parse error below.
            AppPreferences.setMinimumVersionCode(context, manifest.minimumApkVersion);

            // "data/stations.json" is imported as "stations".
            Map<String, String> dataFiles = new HashMap<>();
            for (String file : manifest.data_files) {
                // Only the part after the last slash counts, and the key ends at its first dot:
                // "a/b.min.json" gives "b", and "calendar" with no dot stays whole. Two files with
                // the same key keep only the later one.
                String name = file.substring(file.lastIndexOf('/') + 1);
                int dot = name.indexOf('.');
                dataFiles.put(dot < 0 ? name : name.substring(0, dot), fetch(baseUrl + file));
            }
            new SyncHelper(context).importData(dataFiles);
            // Counts one update per imported file, not per row.
            syncResult.stats.numUpdates += dataFiles.size();

            if (lastModified != null) {
                SyncHelper.setDataTimestamp(context, lastModified);
            }
            AppPreferences.setLastSyncSucceeded(context);
        } catch (IOException e) {
            Timber.e(e, "Timetable sync failed.");
            // Network failures and non-200 answers land here; numIoExceptions makes the framework
            // treat the pass as a soft error and retry it later.
            syncResult.stats.numIoExceptions++;
        } catch (JsonParseException | IllegalStateException | NullPointerException e) {
            Timber.e(e, "Timetable data could not be read.");
            // JSON that cannot be read, whether it fails in Gson, in the importers or through a
            // missing field, is counted as a parse error, which the framework treats as a hard
            // error.
            syncResult.stats.numParseExceptions++;
        } catch (Exception e) {
            Timber.e(e, "Timetable import failed.");
            // Anything left, such as a failure of applyBatch, is reported as a database error.
            syncResult.databaseError = true;
        }
    }
}
