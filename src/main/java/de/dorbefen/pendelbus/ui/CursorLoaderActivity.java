/*
 * Loads three data sets through cursor loaders, wraps each finished cursor in a typed object and
 * posts that object on the Otto bus for subscribers. The sets are station names, connection
 * metadata and no-service periods. onCreate starts the loaders. Between onResume and onPause,
 * content observers on the matching provider tables restart a loader whenever its table changes. A
 * broadcast receiver turns clock ticks and clock changes into TimeTickEvent posts on the same bus.
 * Subclasses can read the last loaded objects from the protected fields or override the post
 * hooks.
 */
package de.dorbefen.pendelbus.ui;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import de.dorbefen.pendelbus.provider.PendelbusContract;
import de.dorbefen.pendelbus.ui.BusProvider;
import de.dorbefen.pendelbus.ui.TimeTickEvent;
import de.dorbefen.pendelbus.world.ConnectionMetadata;
import de.dorbefen.pendelbus.world.NoServicePeriods;
import de.dorbefen.pendelbus.world.StationNames;

/**
 * The three data fields stay null until the matching loader delivers its first cursor, so
 * subclasses must not assume they are set in onCreate.
 */
public abstract class CursorLoaderActivity extends NavigationActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader ids only need to be distinct within this activity's LoaderManager; onCreateLoader and
     * onLoadFinished both switch on them.
     */
    protected static final int KEY_LOADER_STATIONS = 1;
    protected static final int KEY_LOADER_CONNECTIONS = 2;
    protected static final int KEY_LOADER_NO_SERVICES = 3;

    /**
     * One bus instance is taken from BusProvider, so every post here reaches subscribers
     * registered on that shared bus.
     */
    protected com.squareup.otto.Bus bus = BusProvider.getBus();

    protected StationNames stationsData;
    protected ConnectionMetadata connectionsData;
    protected NoServicePeriods noServiceData;

    /**
     * All three observers are built anew in each onResume and unregistered in onPause, so they
     * only exist while the activity is in the foreground.
     */
    private ContentObserver stationsObserver;
    private ContentObserver connectionsObserver;
    private ContentObserver noServiceObserver;

    private final BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The receiver only forwards to onTimeTick, so subclasses change tick behaviour by
            // overriding that method.
            CursorLoaderActivity.this.onTimeTick();
        }
    };

    private void initLoaders() {
        // initLoader reuses an existing loader with the same id, for example after a rotation, and
        // redelivers its last cursor instead of querying again.
        getSupportLoaderManager().initLoader(KEY_LOADER_STATIONS, null, this);
        getSupportLoaderManager().initLoader(KEY_LOADER_CONNECTIONS, null, this);
        getSupportLoaderManager().initLoader(KEY_LOADER_NO_SERVICES, null, this);
    }

    private void registerTimeTickReceiver() {
        final IntentFilter timeTickFilter = new IntentFilter();
        // ACTION_TIME_TICK fires once a minute and is only delivered to receivers registered in
        // code like this one. ACTION_TIME_CHANGED covers a manual clock change.
        timeTickFilter.addAction(Intent.ACTION_TIME_TICK);
        timeTickFilter.addAction(Intent.ACTION_TIME_CHANGED);
        registerReceiver(timeTickReceiver, timeTickFilter);
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int key, final Bundle extras) {
        timber.log.Timber.d("onCreateLoader(id=%d, args=%s)", key, extras);
        // An id outside the three keys leaves this null, and null is returned.
        Loader cursorLoader = null;
        switch (key) {
            case KEY_LOADER_STATIONS:
                timber.log.Timber.d("Creating loader: stations.");
                cursorLoader = StationNames.createCursorLoader(this);
                break;
            case KEY_LOADER_CONNECTIONS:
                timber.log.Timber.d("Creating loader: connections.");
                cursorLoader = ConnectionMetadata.createLoader(this);
                break;
            case KEY_LOADER_NO_SERVICES:
                timber.log.Timber.d("Creating loader: no service.");
                cursorLoader = NoServicePeriods.createLoader(this);
                break;
        }
        return cursorLoader;
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {

    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        // Ids other than the three keys fall through without any effect.
        switch (loader.getId()) {
            case KEY_LOADER_STATIONS:
                timber.log.Timber.d("Loader finished: stations.");
                stationsData = new StationNames(data);
                postStationsLoaded();
                break;
            case KEY_LOADER_CONNECTIONS:
                timber.log.Timber.d("Loader finished: connections.");
                connectionsData = new ConnectionMetadata(data);
                postConnectionsLoaded();
                break;
            case KEY_LOADER_NO_SERVICES:
                timber.log.Timber.d("Loader finished: no service.");
                noServiceData = new NoServicePeriods(data);
                postNoServiceLoaded();
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedState) {
        super.onCreate(savedState);

        initLoaders();
    }

    @Override
    protected void onPause() {
        super.onPause();
        final ContentResolver resolver = getContentResolver();
        // Each unregister call pairs with a register call in onResume; the receiver is removed
        // here too.
        resolver.unregisterContentObserver(stationsObserver);
        resolver.unregisterContentObserver(connectionsObserver);
        resolver.unregisterContentObserver(noServiceObserver);
        unregisterReceiver(timeTickReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The Handler is created in onResume on the main thread, so onChange and the loader
        // restart it triggers run there.
        stationsObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(final boolean selfChange) {
                reloadStations();
            }
        };
        connectionsObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(final boolean selfChange) {
                reloadConnections();
            }
        };
        noServiceObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(final boolean selfChange) {
                reloadNoService();
            }
        };

        final ContentResolver resolver = getContentResolver();
        // Passing true also reports changes to descendant URIs below the table URI, such as a
        // single row's URI.
        resolver.registerContentObserver(PendelbusContract.StationsTable.contentUri, true, stationsObserver);
        resolver.registerContentObserver(PendelbusContract.ConnectionsTable.contentUri, true, connectionsObserver);
        // The no-service data is reloaded when the calendar table changes, not a table of its own.
        resolver.registerContentObserver(PendelbusContract.CalendarTable.contentUri, true, noServiceObserver);

        registerTimeTickReceiver();
    }

    /**
     * The loaders restart one after another; each result comes back separately through
     * onLoadFinished and triggers its own post.
     */
    protected void reloadAll() {
        reloadStations();
        reloadConnections();
        reloadNoService();
    }

    protected void reloadStations() {
        // restartLoader drops the current loader's data and queries again; the new cursor arrives
        // in onLoadFinished, which replaces stationsData and posts it again.
        getSupportLoaderManager().restartLoader(KEY_LOADER_STATIONS, null, this);
    }

    protected void reloadConnections() {
        getSupportLoaderManager().restartLoader(KEY_LOADER_CONNECTIONS, null, this);
    }

    protected void reloadNoService() {
        getSupportLoaderManager().restartLoader(KEY_LOADER_NO_SERVICES, null, this);
    }

    protected void onTimeTick() {
        // Each tick posts a fresh event object rather than reusing one.
        bus.post(TimeTickEvent.create());
    }

    protected void postStationsLoaded() {
        // Posting the wrapper object itself lets subscribers pick it up by its StationNames type.
        bus.post(stationsData);
    }

    protected void postConnectionsLoaded() {
        bus.post(connectionsData);
    }

    protected void postNoServiceLoaded() {
        bus.post(noServiceData);
    }
}
