/*
 * Shows the rides between a chosen start and destination station as one pager page per service
 * day, and lets the user swap, pick or restore the two stations. The station IDs live in two
 * fields. Each change goes through publishStationSelection, which rewrites the activity intent and
 * posts a SelectedRideEvent on the shared Otto bus. When the user reverses or picks a station, a
 * FadeOutResultsEvent is posted first. The nested DatePagerAdapter lazily computes weekday page
 * dates from today, skipping periods in the no-service filter, and is rebuilt once the clock
 * leaves today's range. The butter bar is recomputed on each resume from the sync and update
 * preferences.
 */
package de.dorbefen.pendelbus.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import de.dorbefen.pendelbus.AppTimeZone;
import de.dorbefen.pendelbus.R;
import de.dorbefen.pendelbus.provider.PendelbusContract;
import de.dorbefen.pendelbus.sync.SyncScheduler;
import de.dorbefen.pendelbus.util.AppPreferences;
import de.dorbefen.pendelbus.util.AppUpdater;
import de.dorbefen.pendelbus.util.DateFormats;
import de.dorbefen.pendelbus.util.ReminderHelper;
import de.dorbefen.pendelbus.util.SyncAccount;
import de.dorbefen.pendelbus.util.TimeTracker;
import de.dorbefen.pendelbus.util.UiUtils;
import de.dorbefen.pendelbus.world.ConnectionMetadata;
import de.dorbefen.pendelbus.world.NoServicePeriods;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Shows the rides between the selected start and destination stations, one swipeable page per
 * service day, together with a butter bar for stale data or required updates.
 */
public class RideScheduleActivity extends CursorLoaderActivity
        implements DatePickerDialog.OnDateSetListener, RidesListFragment.RidesListCallbacks {

    /**
     * These keys are shared by the instance-state bundle and the "history" preferences, so a
     * station pair survives both recreation and a fresh launch.
     */
    public static final String KEY_STATE_START_STATION = "START_STATION_ID";
    public static final String KEY_STATE_DEST_STATION = "DEST_STATION_ID";

    private static final int CHOOSE_START_STATION_REQUEST = 0;
    private static final int CHOOSE_DEST_STATION_REQUEST = 1;

    /**
     * 600000 ms is ten minutes: after a refresh tap in the butter bar, the stale-data warning
     * stays hidden for that long.
     */
    private static final int BUTTER_BAR_HIDE_TIMEOUT_MILLIS = 600000;

    @BindView(R.id.stations_box)
    ViewGroup mStationsBox;
    @BindView(R.id.reverse_button)
    View mReverseButton;
    @BindView(R.id.reverse_icon)
    ImageView mReverseIcon;
    @BindView(R.id.from_icon)
    ImageView mStartStationIcon;
    @BindView(R.id.from_station)
    TextView mStartStationTextView;
    @BindView(R.id.to_icon)
    ImageView mDestinationStationIcon;
    @BindView(R.id.to_station)
    TextView mDestinationStationTextView;
    @BindView(R.id.view_pager)
    ViewPager mViewPager;
    @BindView(R.id.butter_bar)
    View mButterBar;

    /**
     * Holds the current time. refreshPagerAdapter updates it, and reminder advances are clamped
     * against it.
     */
    private TimeTracker serviceCalendar;
    private DatePagerAdapter pagerAdapter;
    private boolean paused;
    private String startStationId = "HH";
    private String destStationId = "FIZ";
    private boolean slideInPending = false;

    private com.squareup.otto.Bus eventBus = BusProvider.getBus();

    /**
     * Time of the last refresh tap from the butter bar. The value 0 means none in this instance,
     * so the check only counts as recent once a tap has happened.
     */
    private long lastSyncMillis = 0;

    @OnClick(R.id.reverse_button)
    @SuppressWarnings("unused")
    void onStationReverseClick() {
        // Posted before anything moves, so listeners can fade out the current results before the
        // swapped pair is published.
        eventBus.post(FadeOutResultsEvent.create());
        RotateAnimation arrowsRotationOut = new RotateAnimation(0.0f, 180.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        final Interpolator interpolator = new DecelerateInterpolator();
        arrowsRotationOut.setInterpolator(interpolator);
        arrowsRotationOut.setDuration(200);
        arrowsRotationOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The station IDs swap only when the 200 ms arrow rotation ends, so the new
                // selection is published after the arrow has turned.
                String startStation = startStationId;
                startStationId = destStationId;
                destStationId = startStation;
                publishStationSelection();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mReverseIcon.startAnimation(arrowsRotationOut);

        // The label swap waits for the next pre-draw, so that screen positions are read from
        // laid-out views.
        final ViewTreeObserver observer = mStationsBox.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed at once so the swap runs a single time per click.
                observer.removeOnPreDrawListener(this);

                int[] previousStationTextViewPos = new int[2];
                int[] nextStationTextViewPos = new int[2];
                // The texts swap while the views stay in place, so each label is offset to where
                // its new text used to be and animated back to zero. Example: start view at y=100
                // and destination at y=160 gives the start view translationY 60, so it slides up
                // to 100 and the name seems to move from the lower slot to the upper one.
                CharSequence text = mStartStationTextView.getText();
                mStartStationTextView.setText(mDestinationStationTextView.getText());
                mDestinationStationTextView.setText(text);
                mStartStationTextView.getLocationOnScreen(previousStationTextViewPos);
                mDestinationStationTextView.getLocationOnScreen(nextStationTextViewPos);

                mStartStationTextView.setTranslationX(nextStationTextViewPos[0] - previousStationTextViewPos[0]);
                mStartStationTextView.setTranslationY(nextStationTextViewPos[1] - previousStationTextViewPos[1]);
                mDestinationStationTextView.setTranslationX(previousStationTextViewPos[0] - nextStationTextViewPos[0]);
                mDestinationStationTextView.setTranslationY(previousStationTextViewPos[1] - nextStationTextViewPos[1]);

                mStartStationTextView.animate().setDuration(200).setInterpolator(interpolator)
                        .translationX(0).translationY(0);
                mDestinationStationTextView.animate().setDuration(200).setInterpolator(interpolator)
                        .translationX(0).translationY(0);

                // The position arrays are reused for the icons, which only get vertical offsets.
                mStartStationIcon.getLocationOnScreen(previousStationTextViewPos);
                mDestinationStationIcon.getLocationOnScreen(nextStationTextViewPos);
                mStartStationIcon.setTranslationY(nextStationTextViewPos[1] - previousStationTextViewPos[1]);
                mDestinationStationIcon.setTranslationY(previousStationTextViewPos[1] - nextStationTextViewPos[1]);
                mStartStationIcon.animate().setDuration(200).setInterpolator(interpolator)
                        .translationY(0);
                mDestinationStationIcon.animate().setDuration(200).setInterpolator(interpolator)
                        .translationY(0);

                // Returning false cancels this draw pass; the translations just set cause another
                // one.
                return false;
            }
        });
    }

    @OnClick({R.id.from_station, R.id.to_station})
    @SuppressWarnings("unused")
    void onStationsClick(TextView stationTextView) {
        // Both labels share this handler. Identity with the start view picks the title and the
        // request code, and onActivityResult maps that code back to a station field.
        boolean isStartStation = stationTextView == mStartStationTextView;

        Intent intent = new Intent(this, StationPickerActivity.class);
        intent.putExtra("title", getString(isStartStation
                ? R.string.title_choose_start_station
                : R.string.title_choose_destination_station));

        int[] position = {0, 0};
        stationTextView.getLocationOnScreen(position);
        // The picker receives the tapped label's vertical screen position under
        // "drawing_start_location".
        intent.putExtra("drawing_start_location", position[1]);

        startActivityForResult(intent, isStartStation ? CHOOSE_START_STATION_REQUEST : CHOOSE_DEST_STATION_REQUEST);
        // Zero animation ids turn off the default window transition.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        timber.log.Timber.d("onCreate() with %s", savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_schedule);
        setTitle(R.string.app_name);
        ButterKnife.bind(this);

        eventBus.register(this);

        // The station box and pager stay hidden until postStationsLoaded and postNoServiceLoaded
        // decide to show them.
        mStationsBox.setVisibility(View.GONE);
        mViewPager.setVisibility(View.GONE);

        serviceCalendar = new TimeTracker(this);
        // Passing the saved bundle lets the adapter reuse the saved day bounds and page dates.
        // noServiceData may still be null here, which keeps the page count at zero.
        pagerAdapter = new DatePagerAdapter(this, savedInstanceState, getSupportFragmentManager(), noServiceData);
        mViewPager.setAdapter(pagerAdapter);

        // On a fresh start the last pair comes from the "history" preferences written in onStop,
        // with HH and FIZ as defaults, and is published at once. On recreation the pair comes from
        // the saved bundle and is not published here.
        if (savedInstanceState == null) {
            SharedPreferences history = getSharedPreferences("history", MODE_PRIVATE);
            startStationId = history.getString(KEY_STATE_START_STATION, "HH");
            destStationId = history.getString(KEY_STATE_DEST_STATION, "FIZ");
            timber.log.Timber.d("setting last known stations from history: %s->%s", startStationId, destStationId);
            publishStationSelection();
        } else {
            startStationId = savedInstanceState.getString(KEY_STATE_START_STATION);
            destStationId = savedInstanceState.getString(KEY_STATE_DEST_STATION);
            timber.log.Timber.d("restored instance state: %s->%s", startStationId, destStationId);
        }
        // Does nothing until stationsData is loaded; postStationsLoaded fills the labels later.
        updateStationLabels();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_ride_schedule, menu);
        if (slideInPending) {
            slideInPending = false;
            slideHeaderIn();
        }
        hideDebugMenuItem(menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        timber.log.Timber.d("onDestroy");
        super.onDestroy();
        eventBus.unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_calendar) {
            // A tap on the calendar item first returns to today's page. Only when page 0 is
            // already showing does it open the date picker.
            if (mViewPager.getCurrentItem() != 0) {
                mViewPager.setCurrentItem(0, true);
            } else {
                Calendar today = new GregorianCalendar(AppTimeZone.timeZone);
                // The picker starts at page 0's date and offers only the dates the adapter has
                // pages for. Building that list computes all 100 page dates.
                today.setTimeInMillis(pagerAdapter.getDateMillis(0));
                DatePickerDialog cdp = DatePickerDialog
                        .newInstance(this, today); // the picker then builds its days in the app's zone
                cdp.setAccentColor(ContextCompat.getColor(this, R.color.theme_primary));
                cdp.setSelectableDays(pagerAdapter.getCalendars());
                cdp.show(getFragmentManager(), "Datepickerdialog");
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        timber.log.Timber.d("onPause()");
        super.onPause();
        // Marks that the next onResume is a return, not the first start.
        paused = true;
    }

    @Override
    protected void onResume() {
        timber.log.Timber.d("onResume()");
        super.onResume();
        // Recomputed on every resume, since the sync and update preferences may have changed while
        // the activity was away.
        updateButterBar();
        refreshPagerAdapter();
        // reloadAll runs only when coming back from a pause, not on the first resume after
        // onCreate.
        if (paused) {
            reloadAll();
            paused = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores today, tomorrow and the computed page dates under "pendelbus:calendarAdapter",
        // where the adapter constructor reads them back.
        pagerAdapter.saveState(outState);
        outState.putString(KEY_STATE_START_STATION, startStationId);
        outState.putString(KEY_STATE_DEST_STATION, destStationId);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Written on every stop so that a later fresh start in onCreate resumes the same pair;
        // apply writes asynchronously.
        SharedPreferences.Editor editor = getSharedPreferences("history", MODE_PRIVATE).edit();
        editor.putString(KEY_STATE_START_STATION, startStationId);
        editor.putString(KEY_STATE_DEST_STATION, destStationId);
        editor.apply();
    }

    @Override
    protected void onTimeTick() {
        timber.log.Timber.d("onTimeTick");
        super.onTimeTick();
        // The check on each tick replaces the pager once the day changes.
        refreshPagerAdapter();
    }

    /**
     * The adapter stays valid only while the current time lies within the day it was built for.
     * Otherwise a new adapter is built without saved state, so page 0 becomes the new today.
     * Example: an adapter built on Monday sees a tick at 00:00 Tuesday outside [Monday start,
     * Tuesday start) and is rebuilt.
     */
    private void refreshPagerAdapter() {
        serviceCalendar.update(this);
        timber.log.Timber.d("Checking validity of pager adapter - current time is %s", serviceCalendar);
        if (pagerAdapter != null && !pagerAdapter.isInRange(serviceCalendar.getLastTimeMillis())) {
            timber.log.Timber.d("Current adapter is invalid. Need to construct a new one!");
            pagerAdapter = new DatePagerAdapter(this, null, getSupportFragmentManager(), noServiceData);
            mViewPager.setAdapter(pagerAdapter);
        }
    }

    private void slideHeaderIn() {
        // 56 dp is used as the toolbar height. The toolbar starts shifted up by that amount and
        // slides down after a 300 ms delay.
        int toolbarHeight = UiUtils.dpToPx(56);
        View toolbar = getToolbar();
        toolbar.setTranslationY(-toolbarHeight);
        toolbar.animate()
                .translationY(0f)
                .setDuration(300)
                .setStartDelay(300);
    }

    private void publishStationSelection() {
        // Nothing is published while either station is unknown, for example when a key is missing
        // from the restored bundle.
        if (startStationId == null || destStationId == null) {
            return;
        }
        // The selection is encoded as a results URI and set as the activity intent. The intent's
        // extras become the loader arguments carried by SelectedRideEvent.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                PendelbusContract.ResultsTable.buildUriForStations(startStationId, destStationId));
        setIntent(intent);

        Bundle loaderExtra = mergeIntentExtras(null, intent);

        eventBus.post(new SelectedRideEvent(loaderExtra));
    }

    private void updateStationLabels() {
        if (stationsData == null) {
            return;
        }
        mStartStationTextView.setText(stationsData.getName(startStationId));
        mDestinationStationTextView.setText(stationsData.getName(destStationId));
    }

    @Override
    protected void postStationsLoaded() {
        super.postStationsLoaded();
        refreshStationViews();
    }

    @Override
    protected void postNoServiceLoaded() {
        super.postNoServiceLoaded();
        // When the no-service periods arrive, the adapter either becomes ready or checks whether
        // its page dates still hold.
        pagerAdapter.updateServiceDayFilter(noServiceData);
        updatePagerVisibility();
    }

    private void refreshStationViews() {
        updateStationLabels();
        // The box shows only when the views are bound and at least one station is loaded.
        setStationsBoxVisible(mStartStationIcon != null && !stationsData.isEmpty());
    }

    private void updatePagerVisibility() {
        if (mViewPager != null) {
            // The pager becomes visible once no-service data exists, matching the adapter's switch
            // away from zero pages.
            mViewPager.setVisibility(noServiceData != null ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The bar shows only after the first data bootstrap, and a required update takes precedence
     * over the stale-data warning. The warning needs the last successful sync to be at least two
     * days old and no refresh tap in the last ten minutes. Example: a last success 49 hours ago
     * with no tap shows the warning. Tapping refresh hides the bar and sets lastSyncMillis, so a
     * resume five minutes later keeps it hidden.
     */
    private void updateButterBar() {
        long currentTimeMillis = UiUtils.currentTimeMillis(this);
        final boolean dataBootstrapDone = AppPreferences.isDataBootstrapDone(this);
        boolean syncCheckedRecently = currentTimeMillis - lastSyncMillis < BUTTER_BAR_HIDE_TIMEOUT_MILLIS;
        boolean syncWarningRequired = currentTimeMillis - AppPreferences.getLastSyncSucceeded(this) >= android.text.format.DateUtils.DAY_IN_MILLIS * 2;
        boolean updateRequired = AppPreferences.isUpdateRequired(this);

        if (dataBootstrapDone && (updateRequired || (syncWarningRequired && !syncCheckedRecently))) {
            if (updateRequired) {
                UiUtils.showButterBar(mButterBar, getString(R.string.update_info), getString(R.string.update_now),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppUpdater.promptUpdate(RideScheduleActivity.this);
                            }
                        });
            } else {
                UiUtils.showButterBar(mButterBar, getString(R.string.data_stale_warning), getString(R.string.refresh),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mButterBar.setVisibility(View.GONE);
                                lastSyncMillis = UiUtils.currentTimeMillis(RideScheduleActivity.this);
                                requestManualSync();
                            }
                        });
            }
        } else {
            mButterBar.setVisibility(View.GONE);
        }
    }

    private void setStationsBoxVisible(boolean visible) {
        if (mStationsBox != null) {
            mStationsBox.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected int getCheckedNavigationItem() {
        return R.id.navigation_item_schedule;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker changes nothing. A successful result is expected to carry
        // "stationId".
        if (resultCode != RESULT_OK) {
            return;
        }
        String stationId = data.getStringExtra("stationId");

        switch (requestCode) {
            case CHOOSE_START_STATION_REQUEST:
                // Picking the station that is already selected returns early, skipping the
                // fade-out, the label update and the publish.
                if (!TextUtils.equals(stationId, startStationId)) {
                    eventBus.post(FadeOutResultsEvent.create());
                    startStationId = stationId;
                } else {
                    return;
                }
                break;
            case CHOOSE_DEST_STATION_REQUEST:
                if (!TextUtils.equals(stationId, destStationId)) {
                    eventBus.post(FadeOutResultsEvent.create());
                    destStationId = stationId;
                } else {
                    return;
                }
                break;
            default:
                // Only the two request codes used by onStationsClick are handled.
                throw new IllegalArgumentException("unhandled request code " + requestCode);
        }

        updateStationLabels();
        publishStationSelection();
    }

    protected void requestManualSync() {
        // A manual request is dropped while a sync for the provider authority is running, so
        // repeated taps don't queue duplicate syncs.
        if (ContentResolver.isSyncActive(getAccount(), "de.dorbefen.pendelbus.provider")) {
            timber.log.Timber.d("Ignoring manual sync request because a sync is already in progress.");
            return;
        }
        timber.log.Timber.d("Requesting manual data refresh.");
        // The account reset comes before the sync request is made for that account.
        SyncAccount.resetAccount(this);
        SyncScheduler.requestSync(getAccount());
    }

    @Override
    public void onRideClicked(long rideId, Calendar time) {
        Intent intent = new Intent(this, RideDetailsActivity.class);
        intent.setData(PendelbusContract.ResultsTable.buildUriForId(rideId));
        startActivity(intent);
    }

    @Override
    public void onRideSelectedAt(long rideId, Calendar time, int minuteOfDay) {
        timber.log.Timber.d("Adding a reminder on result ride id %d at %s", rideId, new Date(time.getTimeInMillis()));
        // The advance is clamped first, and the same clamped value is both stored with the
        // reminder and shown in the snackbar.
        int sanitizedAdvance = ReminderHelper.clampAdvance(this, time, minuteOfDay, serviceCalendar);

        Uri reminderUri = ReminderHelper.insertReminder(this, rideId, time, minuteOfDay, sanitizedAdvance);

        ReminderHelper.showReminderSnackbar(this, reminderUri, sanitizedAdvance);
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int month, int day) {
        // The picker month is zero-based like Calendar.MONTH, which indexOfDate sets directly.
        int index = pagerAdapter.indexOfDate(year, month, day);
        mViewPager.setCurrentItem(index, true);
    }

    @Override
    public void onRemoveReminder(String reminderId) {
        timber.log.Timber.d("Removing reminder with id %s", reminderId);
        ReminderHelper.removeReminder(this, PendelbusContract.RemindersTable.buildUriForReminder(reminderId));
        ReminderHelper.showReminderSnackbar(this, null, 0);
    }

    @Override
    public String getOriginCode() {
        return startStationId;
    }

    @Override
    public String getDestinationCode() {
        return destStationId;
    }

    @Override
    public ConnectionMetadata getConnectionMetadata() {
        return connectionsData;
    }

    /**
     * Pages are service days starting at today, capped at 100. Dates are computed lazily into
     * arrays that grow in steps, and labels are cached per position. The page count stays zero
     * until a no-service filter is known.
     */
    private static class DatePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * This is both the fixed page count once ready and the upper bound on the date arrays.
         */
        private static final int MAX_PAGES = 100;

        private final Context context;
        private final String todayLabel;
        private final String tomorrowLabel;
        private NoServicePeriods serviceDayFilter;
        /**
         * Runs parallel to dateMillis. Null entries are filled on first use by getCachedLabel.
         */
        private String[] dateLabels;
        private long[] dateMillis;
        /**
         * Built once by getCalendars and dropped by clearCache.
         */
        private Calendar[] calendarCache;
        private final long todayMillis;
        private final long tomorrowMillis;
        private boolean datesReady = false;

        public DatePagerAdapter(Context context, Bundle savedInstanceState, FragmentManager fragmentManager, NoServicePeriods dateFilter) {
            super(fragmentManager);
            this.context = context;
            this.todayLabel = context.getString(R.string.today);
            this.tomorrowLabel = context.getString(R.string.tomorrow);
            // A saved bundle is used only if it holds both day bounds and a date array. Otherwise
            // the bounds come from the current service day.
            Bundle b = savedInstanceState != null ? savedInstanceState.getBundle("pendelbus:calendarAdapter") : null;
            if (b == null || !b.containsKey("key_today") || !b.containsKey("key_tomorrow")
                    || b.getLongArray("key_dates") == null) {
                TimeTracker serviceCalendar = new TimeTracker(context);
                todayMillis = serviceCalendar.getDayStart().getTimeInMillis();
                Calendar tomorrow = serviceCalendar.getDayStart();
                tomorrow.add(Calendar.DAY_OF_YEAR, 1);
                // Tomorrow's bound is one calendar day after today's start.
                tomorrowMillis = tomorrow.getTimeInMillis();

                this.serviceDayFilter = dateFilter;
                // Without a filter the adapter reports zero pages until updateServiceDayFilter
                // supplies one.
                datesReady = this.serviceDayFilter != null;
            } else {
                todayMillis = b.getLong("key_today");
                tomorrowMillis = b.getLong("key_tomorrow");
                dateMillis = b.getLongArray("key_dates");
                // Labels aren't saved; they are recreated lazily for the restored dates.
                dateLabels = new String[dateMillis.length];
                datesReady = true;
                // Restored dates are checked against the current filter right away and cleared if
                // they no longer match.
                if (dateFilter != null) {
                    updateServiceDayFilter(dateFilter);
                }
            }
        }

        private boolean isInRange(long timeMillis) {
            // The range is half-open: today's start counts, tomorrow's start does not.
            return todayMillis <= timeMillis && timeMillis < tomorrowMillis;
        }

        private boolean isServiceDay(Calendar day) {
            // Weekends are never service days. A weekday counts unless the filter's no-service
            // periods contain its time.
            int dayOfWeek = day.get(Calendar.DAY_OF_WEEK);
            if (dayOfWeek == Calendar.SATURDAY
                    || dayOfWeek == Calendar.SUNDAY) {
                return false;
            }
            return serviceDayFilter == null || !serviceDayFilter.containsTime(day.getTimeInMillis());
        }

        private long getDateMillis(int position) {
            ensureDatesUpTo(position);
            return dateMillis[position];
        }

        private String getDateLabel(long timeInMillis) {
            // Only an exact instant match gets the today or tomorrow label; any other date is
            // formatted.
            if (timeInMillis == todayMillis) {
                return todayLabel;
            } else if (timeInMillis == tomorrowMillis) {
                return tomorrowLabel;
            } else {
                return DateFormats.formatDate(context, timeInMillis);
            }
        }

        /**
         * Moves to the next weekday: Sunday to Thursday add 1, Friday adds 3 and Saturday adds 2,
         * so the result is always Monday to Friday. Example: Friday becomes Monday. The no-service
         * filter is not applied here; callers check isServiceDay.
         */
        private static void advanceToServiceDay(Calendar calendar) {
            int daysToAdd;
            switch (calendar.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:
                case Calendar.MONDAY:
                case Calendar.TUESDAY:
                case Calendar.WEDNESDAY:
                case Calendar.THURSDAY:
                    daysToAdd = 1;
                    break;
                case Calendar.FRIDAY:
                    daysToAdd = 3;
                    break;
                case Calendar.SATURDAY:
                    daysToAdd = 2;
                    break;
                default:
                    return;
            }
            calendar.add(Calendar.DAY_OF_YEAR, daysToAdd);
        }

        private Calendar[] getCalendars() {
            if (calendarCache == null) {
                // getCount() - 1 is the last page index, so every page date exists before copying.
                ensureDatesUpTo(getCount() - 1);
                // Sized by getCount, which is 100. That equals dateMillis.length after the call
                // above, because the array size is capped at MAX_PAGES.
                calendarCache = new Calendar[getCount()];
                for (int i = 0; i < dateMillis.length; i++) {
                    calendarCache[i] = new GregorianCalendar(AppTimeZone.timeZone);
                    calendarCache[i].setTimeInMillis(dateMillis[i]);
                }
            }
            return calendarCache;
        }

        private String getCachedLabel(int position) {
            ensureDatesUpTo(position);
            String label = dateLabels[position];
            if (label == null) {
                label = getDateLabel(dateMillis[position]);
                dateLabels[position] = label;
            }
            return label;
        }

        private void clearCache() {
            // Dropping the arrays makes ensureDatesUpTo rebuild from today on the next lookup.
            dateMillis = null;
            dateLabels = null;
            calendarCache = null;
        }

        /**
         * Grows the date array to at least position+1 entries, adding five slots past the
         * requested position and never going beyond MAX_PAGES. Example: a first call with position
         * 0 makes 5 slots starting from today. A later call with position 7 grows the array to 12
         * and continues from the weekday after the last stored date. If today is Saturday, the
         * first slot is Monday, because today is stored only when it passes isServiceDay.
         */
        private void ensureDatesUpTo(int position) {
            int currentSize = dateMillis != null ? dateMillis.length : 0;
            if (position < currentSize) {
                return;
            }
            Calendar calendar = new GregorianCalendar(AppTimeZone.timeZone);
            int newSize = Math.min(position + 5, MAX_PAGES);
            if (currentSize > 0) {
                calendar.setTimeInMillis(dateMillis[dateMillis.length - 1]);
                advanceToServiceDay(calendar);
                // copyOf keeps the existing entries and pads the new tail with zeros and nulls,
                // which the loop below fills.
                dateMillis = Arrays.copyOf(dateMillis, newSize);
                dateLabels = Arrays.copyOf(dateLabels, newSize);
            } else {
                calendar.setTimeInMillis(todayMillis);
                dateMillis = new long[newSize];
                dateLabels = new String[newSize];
            }

            // Each candidate day is stored only if it is a service day, and the walk stops as soon
            // as the array is full.
            int size = currentSize;
            do {
                if (isServiceDay(calendar)) {
                    dateMillis[size++] = calendar.getTimeInMillis();
                }
                if (size == dateMillis.length) {
                    break;
                }
                advanceToServiceDay(calendar);
            } while (true);
        }

        /**
         * Returns the first page whose date is on or after midnight of the chosen day in the app
         * time zone. A weekend or no-service day therefore maps to the next page, and if every
         * page is earlier the result equals getCount().
         */
        public int indexOfDate(int year, int month, int day) {
            GregorianCalendar searchDate = new GregorianCalendar(AppTimeZone.timeZone);
            searchDate.set(Calendar.YEAR, year);
            searchDate.set(Calendar.MONTH, month);
            searchDate.set(Calendar.DAY_OF_MONTH, day);
            searchDate.set(Calendar.HOUR_OF_DAY, 0);
            searchDate.set(Calendar.MINUTE, 0);
            searchDate.set(Calendar.SECOND, 0);
            searchDate.set(Calendar.MILLISECOND, 0);
            long dateMillis = searchDate.getTimeInMillis();
            int index = 0;
            while (index < getCount()
                    && getDateMillis(index) < dateMillis) {
                ++index;
            }
            return index;
        }

        @Override
        public int getItemPosition(Object object) {
            // pages are always recreated
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page fragment gets its day start and label. Looking up the date may grow the
            // arrays.
            return RidesListFragment.newInstance(getDateMillis(position), getCachedLabel(position));
        }

        public void saveState(Bundle savedInstanceState) {
            Bundle b = new Bundle();
            b.putLong("key_today", todayMillis);
            b.putLong("key_tomorrow", tomorrowMillis);
            // The label array isn't stored; the constructor recreates it empty.
            b.putLongArray("key_dates", dateMillis);
            savedInstanceState.putBundle("pendelbus:calendarAdapter", b);
        }

        /**
         * Before dates are ready, this only stores the filter and turns the page count from 0 to
         * 100. Afterwards it walks from today under the new filter and compares each service day
         * with the stored dates in order; the first mismatch clears all caches. Example: with Mon,
         * Tue, Wed stored, a new no-service period on Tue makes the walk yield Wed at index 1,
         * which triggers a clear. With no mismatch it returns without notifying.
         */
        public void updateServiceDayFilter(NoServicePeriods dateFilter) {
            boolean scheduleChanged = false;
            if (datesReady) {
                serviceDayFilter = dateFilter;
                if (dateMillis != null) {
                    Calendar calendar = new GregorianCalendar(AppTimeZone.timeZone);
                    calendar.setTimeInMillis(todayMillis);
                    int dateIndex = 0;
                    while (dateIndex < dateMillis.length) {
                        if (isServiceDay(calendar)) {
                            if (dateMillis[dateIndex] == calendar.getTimeInMillis()) {
                                ++dateIndex;
                            } else {
                                scheduleChanged = true;
                                break;
                            }
                        }
                        advanceToServiceDay(calendar);
                    }
                }
                if (!scheduleChanged) {
                    return;
                }
                timber.log.Timber.d("No service meta data changed and requires a reload of all pages!");
                clearCache();
            } else {
                serviceDayFilter = dateFilter;
                datesReady = true;
            }
            // Combined with POSITION_NONE, this recreates every page.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Zero pages until a filter has been seen, then a fixed 100.
            return datesReady ? MAX_PAGES : 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getCachedLabel(position);
        }
    }
}
