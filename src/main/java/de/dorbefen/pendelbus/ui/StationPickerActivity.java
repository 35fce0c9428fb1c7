/*
 * Lets the user pick a station from a list and returns the chosen station id to the caller. The
 * result uses the extra "stationId" with RESULT_OK, and the up button returns RESULT_CANCELED. The
 * stations come from the provider's stations table, sorted by station_order, through this
 * activity's own cursor loader. On a fresh start, the list opens with a scale animation from the
 * "drawing_start_location" extra. When that reveal comes before the cursor, it is deferred until
 * loading finishes, and cursorLoaded and pendingReveal coordinate the two.
 */
package de.dorbefen.pendelbus.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.dorbefen.pendelbus.R;
import de.dorbefen.pendelbus.provider.PendelbusContract;
import de.dorbefen.pendelbus.util.ImageLoader;
import de.dorbefen.pendelbus.util.UiUtils;

public class StationPickerActivity extends NavigationActivity implements LoaderManager.LoaderCallbacks<Cursor>, StationsAdapter.OnStationClickListener {

    /**
     * Id 0 only has to be unique within this activity's LoaderManager.
     */
    private final static int KEY_LOADER_STATIONS = 0;

    @BindView(R.id.stations_recycler_view)
    RecyclerView mStationsList;

    private StationsAdapter adapter;
    private LinearLayoutManager layoutManager;

    /**
     * cursorLoaded records whether a cursor has arrived; pendingReveal records a reveal that was
     * requested before it arrived.
     */
    private boolean cursorLoaded = false;
    private boolean pendingReveal = false;

    private ImageLoader imageLoader;

    /**
     * Vertical pivot of the reveal scale, read from the intent; it defaults to 0, the top of the
     * list.
     */
    private int pivotY;

    /**
     * Flattens the toolbar and shrinks the list to 10% height around pivotY. With data present, it
     * scales back to full height over 200 ms, then restores an 8 dp toolbar elevation. Without
     * data, the list stays shrunk and onLoadFinished calls this again.
     */
    private void revealStations() {
        ViewCompat.setElevation(getToolbar(), 0);
        mStationsList.setScaleY(0.1f);
        mStationsList.setPivotY(pivotY);
        if (cursorLoaded) {
            mStationsList.animate().scaleY(1).setDuration(200).setInterpolator(new AccelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    ViewCompat.setElevation(getToolbar(), UiUtils.dpToPx(8));
                    // Rows are rebound once the list is back at full size.
                    notifyAdapterChanged();
                }
            }).start();
        } else {
            // the cursor is not loaded yet, reveal when loading finishes
            pendingReveal = true;
        }
    }

    private void notifyAdapterChanged() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        timber.log.Timber.d("Create new cursor loader for stations.");
        // The projection's column order must match the indices in
        // StationsAdapter.StationsProjection, since the adapter reads columns by position.
        return new CursorLoader(this, PendelbusContract.StationsTable.contentUri, StationsAdapter.StationsProjection.PROJECTION, null,
                null, "station_order ASC");
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        timber.log.Timber.d("Stations cursor reset.");
        // Detaching the cursor keeps the adapter from reading a cursor the loader is about to
        // close.
        adapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        timber.log.Timber.d("Stations cursor loader finished.");
        // Set before the deferred reveal runs, so revealStations takes the animating branch rather
        // than deferring again.
        cursorLoaded = true;
        if (pendingReveal) {
            revealStations();
            pendingReveal = false;
        }
        // The cursor is swapped in after the reveal animation has been started.
        adapter.swapCursor(data);
    }

    @Override
    public void onStationClick(final String stationId) {
        Intent data = new Intent();
        // Callers read the picked station from the extra "stationId".
        data.putExtra("stationId", stationId);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onCreate(final Bundle savedState) {
        super.onCreate(savedState);

        setContentView(R.layout.activity_stations_picker);
        ButterKnife.bind(this);

        imageLoader = new ImageLoader(this, R.drawable.station_image_empty);

        Toolbar toolbar = getToolbar();

        if (getIntent() != null && getIntent().hasExtra("title")) {
            setTitle(getIntent().getStringExtra("title"));
        }

        toolbar.setNavigationIcon(R.drawable.ic_up);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        mStationsList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        mStationsList.setLayoutManager(layoutManager);
        adapter = new StationsAdapter(this, imageLoader);
        mStationsList.setAdapter(adapter);
        mStationsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // Once the user drags, entrance animations stop, so rows scrolled into view
                    // appear at once.
                    adapter.setAnimationsFinished(true);
                }
            }
        });

        pivotY = getIntent().getIntExtra("drawing_start_location", 0);

        // The reveal runs only on a fresh start; after recreation the list is shown as is.
        if (savedState == null) {
            mStationsList.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself so the reveal runs on the first draw only, once
                    // the list has been laid out.
                    mStationsList.getViewTreeObserver().removeOnPreDrawListener(this);
                    revealStations();
                    return true;
                }
            });
        }

        // initLoader reuses the existing loader after recreation instead of querying again.
        getSupportLoaderManager().initLoader(KEY_LOADER_STATIONS, null, this);
    }
}
