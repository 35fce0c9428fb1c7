/*
 * Shows one ride's full itinerary. A loader reads a single row for the intent's URI, and
 * readCursor unpacks its times, station ids and encoded legs into fields. showRide then fills a
 * header and a vertical list of timeline rows from those fields. showRide also needs the station
 * and connection data held by the base class, so it is called from the loader callback and from
 * both post...Loaded hooks, and it returns early until all three have arrived. Each call rebuilds
 * the rows below the details header, so repeated calls never stack duplicate rows.
 */
package de.dorbefen.pendelbus.ui;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.dorbefen.pendelbus.R;
import de.dorbefen.pendelbus.world.ResultSet.RideLeg;
import de.dorbefen.pendelbus.ui.widget.LineIndicatorView;
import de.dorbefen.pendelbus.ui.widget.TimeLineIndicatorView;
import de.dorbefen.pendelbus.util.ImageLoader;
import de.dorbefen.pendelbus.util.MinuteTimeFormatter;

public class RideDetailsActivity extends CursorLoaderActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Tells this activity's ride query apart from any other loader, because onCreateLoader and
     * onLoadFinished hand every other id to the superclass.
     */
    private static final int RIDE_LOADER_ID = 16;

    private interface Projection {
        /**
         * The order is a contract with readCursor, which reads by index: 0 start time, 1 start
         * station, 2 destination time, 3 destination station, 4 encoded legs.
         */
        String[] columns = {"result_start_time",
                "result_start_station_id",
                "result_destination_time",
                "result_destination_station_id",
                "result_details"
        };
    }

    @BindView(R.id.start_image_view) ImageView mStartImageView;
    @BindView(R.id.destination_image_view) ImageView mDestinationImageView;
    @BindView(R.id.subtitle) TextView mSubtitle;
    @BindView(R.id.duration) TextView mDurationTextView;
    @BindView(R.id.wait_duration) TextView mWaitDurationTextView;
    @BindView(R.id.walk_duration) TextView mWalkDurationTextView;
    @BindView(R.id.details_block) ViewGroup mDetailsGroup;
    @BindView(R.id.details_header) View mDetailsHeader;
    @BindView(R.id.collapsing_toolbar) CollapsingToolbarLayout mCollapsingToolbar;

    /**
     * Taken from the launching intent in onCreate before the loader starts, because onCreateLoader
     * queries it.
     */
    private Uri rideUri;
    /**
     * Stays null until the ride row is read, and showRide treats null as "ride not loaded yet".
     */
    private String startStationId;
    private String destinationStationId;
    private RideLeg[] segments;
    private int startTime;
    private int destinationTime;
    /**
     * Minutes between destination and start time; for example, 535 and 480 give 55.
     */
    private int duration;

    private ImageLoader startImageLoader;
    private ImageLoader destinationImageLoader;
    private MinuteTimeFormatter timeFormatter;

    private Handler handler = new Handler();

    /**
     * Only the first row is used. A null or empty cursor closes the screen, since there is no ride
     * to show.
     */
    private void readCursor(Cursor cursor) {
        if (cursor == null || !cursor.moveToFirst()) {
            finish();
            return;
        }

        startStationId = cursor.getString(1);
        destinationStationId = cursor.getString(3);
        startTime = cursor.getInt(0);
        destinationTime = cursor.getInt(2);
        segments = RideLeg.parseLegs(cursor.getString(4));
        duration = destinationTime - startTime;
        showRide();
    }

    private void showRide() {
        // Returns until the ride row, stations and connections are all present, so whichever of
        // the three arrives last triggers the drawing.
        if (startStationId == null || connectionsData == null || stationsData == null) return;

        String fromTo = getString(R.string.from_to, stationsData.getName(startStationId), stationsData.getName(destinationStationId));
        mSubtitle.setText(fromTo);
        mCollapsingToolbar.setTitle(fromTo);
        startImageLoader.display(stationsData.getImageUrl(startStationId), mStartImageView);
        destinationImageLoader.display(stationsData.getImageUrl(destinationStationId), mDestinationImageView);

        String durationText = getResources().getQuantityString(R.plurals.x_minutes, duration, duration);
        mDurationTextView.setText(durationText);

        // Walks back from the last child and stops at the header, so the header and everything
        // above it stay and only rows from an earlier call are removed; if the header is absent,
        // every child is removed.
        for (int i = mDetailsGroup.getChildCount() - 1; i >= 0; i--) {
            View v = mDetailsGroup.getChildAt(i);
            if (v == mDetailsHeader) break;
            mDetailsGroup.removeViewAt(i);
        }

        LayoutInflater inflater = getLayoutInflater();
        int i = 0;
        final int segmentCount = segments.length;

        // Remembers whether the previous leg was on foot, which decides whether the next riding
        // leg gets a line-change row.
        boolean hadWalkingToStation = false;
        int totalWalkTime = 0;
        int totalLineToLineWaitTime = 0;
        for (RideLeg segment : segments) {
            boolean firstSegment = i == 0;
            boolean lastSegment = i++ == segmentCount - 1;

            String departureName = stationsData.getName(segment.getDeparture());
            String arrivalName = stationsData.getName(segment.getDestination());
            boolean walking = connectionsData.isFootLine(segment.getConnectionId());
            int color = connectionsData.getLineColor(segment.getConnectionId());
            // A transfer under 5 minutes counts as a plain line change and 5 or more as a wait, so
            // 4 shows the switch label and 5 shows the wait text.
            boolean hadWaiting = !(segment.getTransferMinutes() < 5);
            // Times are offsets from startTime. With startTime 480, start offset 10, transfer 3
            // and ride minutes 15, departure is 493 and arrival is 505.
            int departureTime = startTime + segment.getStartOffset() + segment.getTransferMinutes();
            int arrivalTime = startTime + segment.getStartOffset() + segment.getRideMinutes();
            View v;

            if (walking) {
                totalWalkTime += segment.getRideMinutes();
            }
            // Transfer minutes of every leg, walking and first legs included, go into the wait
            // total.
            totalLineToLineWaitTime += segment.getTransferMinutes();

            // A change row goes before every riding leg after the first, except one reached on
            // foot with a transfer under 5 minutes. In that case the walk already leads to the
            // station.
            if (!firstSegment && !walking && (!hadWalkingToStation || hadWaiting)) {
                v = inflater.inflate(R.layout.details_item, mDetailsGroup, false);
                TextView stationName = (TextView) v.findViewById(R.id.station_name);
                if (!hadWaiting) {
                    stationName.setText(R.string.switch_line);
                } else {
                    stationName.setText(getResources().getQuantityString(R.plurals.wait_x_minutes, segment.getTransferMinutes(), segment.getTransferMinutes()));
                }
                stationName.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
                mDetailsGroup.addView(v);
            }

            // Adds a departure row with time and station for the first leg and for every riding
            // leg; riding legs colour the station and the line below it.
            if (firstSegment || !walking) {
                // a walking leg after the first one starts at the station where the previous leg arrived

                v = inflater.inflate(R.layout.details_item, mDetailsGroup, false);
                TextView timeNote = (TextView) v.findViewById(R.id.time);
                TextView stationName = (TextView) v.findViewById(R.id.station_name);
                TimeLineIndicatorView timeLineIndicator = (TimeLineIndicatorView) v.findViewById(R.id.graphical_indicator);

                timeFormatter.setTime(departureTime);
                timeNote.setText(timeFormatter.toString());
                timeNote.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
                stationName.setText(departureName);

                if (firstSegment) {
                    // Hides the line above the first station so the timeline starts there.
                    timeLineIndicator.setTopLineColor(Color.TRANSPARENT);
                }
                if (!walking) {
                    stationName.setTextColor(color);
                    timeLineIndicator.setBottomLineColor(color);
                    timeLineIndicator.setStationColor(color);
                }

                timeLineIndicator.setDrawStation(true);
                mDetailsGroup.addView(v);
            }

            v = inflater.inflate(R.layout.details_item, mDetailsGroup, false);
            TextView note = (TextView) v.findViewById(R.id.time);
            TextView stationName = (TextView) v.findViewById(R.id.station_name);
            LineIndicatorView lineIndicator = (LineIndicatorView) v.findViewById(R.id.line_indicator);
            TimeLineIndicatorView timeLineIndicator = (TimeLineIndicatorView) v.findViewById(R.id.graphical_indicator);

            // Shows the leg's own length, ride minutes less transfer minutes, so 15 and 3 show as
            // 12'. The subtraction runs before the string concatenation because both operators
            // evaluate left to right.
            note.setText(segment.getRideMinutes() - segment.getTransferMinutes() + "'");
            note.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            note.setGravity(Gravity.CENTER);

            // A walking leg shows a walk label with an icon; a riding leg shows its line badge and
            // the heading station in the line colour.
            if (walking) {
                stationName.setText(R.string.walk);
                stationName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_directions_walk, 0, 0, 0);
                stationName.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
            } else {
                TextView subtext = (TextView) v.findViewById(R.id.subtext);
                lineIndicator.setVisibility(View.VISIBLE);
                lineIndicator.setLineId(connectionsData.getLineId(segment.getConnectionId()));
                lineIndicator.setLineColor(color);
                stationName.setText(getString(R.string.heading, stationsData.getName(segment.getHeading())));
                stationName.setTextColor(color);
                timeLineIndicator.setLineColor(color);
            }

            mDetailsGroup.addView(v);

            // a walking leg only gets its arrival station when it ends the ride
            if (!walking || lastSegment) {
                v = inflater.inflate(R.layout.details_item, mDetailsGroup, false);
                TextView arrivalTimeNote = (TextView) v.findViewById(R.id.time);
                TextView arrivalStationName = (TextView) v.findViewById(R.id.station_name);
                TimeLineIndicatorView arrivalIndicator = (TimeLineIndicatorView) v.findViewById(R.id.graphical_indicator);

                timeFormatter.setTime(arrivalTime);
                arrivalTimeNote.setText(timeFormatter.toString());
                arrivalTimeNote.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
                arrivalStationName.setText(arrivalName);

                if (!walking) {
                    arrivalStationName.setTextColor(color);
                    arrivalIndicator.setTopLineColor(color);
                    arrivalIndicator.setStationColor(color);
                }

                if (lastSegment) {
                    // Hides the line below the final station so the timeline ends there.
                    arrivalIndicator.setBottomLineColor(Color.TRANSPARENT);
                }

                arrivalIndicator.setDrawStation(true);
                mDetailsGroup.addView(v);
            }

            // Read by the next iteration's change-row check.
            hadWalkingToStation = walking;
        }

        // Each summary line is hidden when its total is zero, so a ride with no transfers and no
        // walking shows only the duration.
        if (totalLineToLineWaitTime > 0) {
            String textString = getResources().getQuantityString(R.plurals.x_minutes, totalLineToLineWaitTime, totalLineToLineWaitTime);
            mWaitDurationTextView.setText(textString);
            mWaitDurationTextView.setVisibility(View.VISIBLE);
        } else {
            mWaitDurationTextView.setVisibility(View.GONE);
        }

        if (totalWalkTime > 0) {
            String textString = getResources().getQuantityString(R.plurals.x_minutes, totalWalkTime, totalWalkTime);
            mWalkDurationTextView.setText(textString);
            mWalkDurationTextView.setVisibility(View.VISIBLE);
        } else {
            mWalkDurationTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The query uses the URI from the intent and the fixed column order, with no selection or
        // sort.
        if (id == RIDE_LOADER_ID) {
            return new CursorLoader(this, rideUri, Projection.columns, null, null, null);
        }
        return super.onCreateLoader(id, args);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        super.onLoaderReset(loader);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == RIDE_LOADER_ID) {
            readCursor(data);
        }
        // Every result is also passed to the superclass, so it can handle the loaders it runs
        // itself.
        super.onLoadFinished(loader, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final boolean is24HourFormat = DateFormat.is24HourFormat(this);
        // Follows the device's 24-hour setting for every time shown in the rows.
        timeFormatter = new MinuteTimeFormatter(is24HourFormat);

        // Each loader is created only if this instance has none yet.
        if (startImageLoader == null) {
            startImageLoader = new ImageLoader(this);
        }
        if (destinationImageLoader == null) {
            destinationImageLoader = new ImageLoader(this);
        }

        setContentView(R.layout.activity_ride_details);
        // Binding must follow setContentView, because it looks the views up in the inflated
        // layout.
        ButterKnife.bind(this);

        Toolbar toolbar = getToolbar();
        toolbar.setNavigationIcon(R.drawable.ic_up);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavUtils.navigateUpFromSameTask(RideDetailsActivity.this);
            }
        });

        rideUri = getIntent().getData();

        // Runs last, after rideUri is set, because onCreateLoader builds its query from that
        // field.
        getSupportLoaderManager().initLoader(RIDE_LOADER_ID, null, this);
    }

    @Override
    protected void postStationsLoaded() {
        showRide();
    }

    @Override
    protected void postConnectionsLoaded() {
        showRide();
    }

}
