/*
 * Shows one day's rides between an origin and a destination in a RecyclerView, fed by a cursor
 * loader with id 1 over a results URI. A ContentObserver, display-threshold preference changes,
 * time ticks, resume and bus events all restart that loader. onLoadFinished wraps the cursor in a
 * ResultSet, starts the calculation service when it has no rides, and calls updateResultList,
 * which fills a RidesAdapter only once both the cursor and ConnectionMetadata are present.
 * fullReloadPending records whether the next update builds a fresh adapter or only refreshes the
 * current one. Lifecycle order matters: onAttach sets callbacks and registers listeners, onCreate
 * fixes the day and the today/past flags, onCreateView binds views and sets an empty adapter, and
 * onActivityCreated builds the URI and starts the loader after a delay.
 */
package de.dorbefen.pendelbus.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import timber.log.Timber;
import de.dorbefen.pendelbus.AppTimeZone;
import de.dorbefen.pendelbus.R;
import de.dorbefen.pendelbus.provider.PendelbusContract;
import de.dorbefen.pendelbus.service.RidesCalculationService;
import de.dorbefen.pendelbus.ui.BusProvider;
import de.dorbefen.pendelbus.ui.FadeOutResultsEvent;
import de.dorbefen.pendelbus.ui.SelectedRideEvent;
import de.dorbefen.pendelbus.ui.TimeTickEvent;
import de.dorbefen.pendelbus.util.AppPreferences;
import de.dorbefen.pendelbus.util.DateFormats;
import de.dorbefen.pendelbus.util.MinuteTimeFormatter;
import de.dorbefen.pendelbus.util.TimeTracker;
import de.dorbefen.pendelbus.world.ConnectionMetadata;
import de.dorbefen.pendelbus.world.ResultSet;

import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;

public class RidesListFragment extends Fragment
    implements LoaderManager.LoaderCallbacks<Cursor>, RidesAdapter.RideListener {

  @BindView(R.id.title) TextView mTitleView;
  @BindView(R.id.empty_text) TextView mEmptyView;
  @BindView(R.id.loading) View mLoadingView;
  @BindView(R.id.no_more_rides) View mNoMoreRides;
  @BindView(R.id.rides_list) RecyclerView mList;
  @BindView(R.id.debug_text) TextView mDebugText;

  private static RidesListCallbacks NO_OP_CALLBACKS = new RidesListCallbacks() {
    @Override
    public void onRideClicked(long rideId, Calendar day) {
    }

    @Override
    public void onRideSelectedAt(long rideId, final Calendar day, int minuteOfDay) {
    }

    @Override
    public void onRemoveReminder(final String reminderId) {
    }

    @Override
    public String getOriginCode() {
      return "HH";
    }

    @Override
    public String getDestinationCode() {
      return "FIZ";
    }

    @Override
    public ConnectionMetadata getConnectionMetadata() {
      return null;
    }
  };

  private RidesAdapter adapter;
  private LinearLayoutManager layoutManager;
  private MinuteTimeFormatter hourFormat;
  private boolean use24Hour;

  private ContentObserver resultsObserver;
  private ConnectionMetadata connectionMetadata;

  private RidesListCallbacks callbacks = NO_OP_CALLBACKS;
  /**
   * Set in onPause and consumed in onResume, so the first resume after creation does not reload;
   * the loader is started from onActivityCreated instead.
   */
  private boolean wasPaused;
  private Uri rideUri;
  private Unbinder unbinder;
  /**
   * Zero or negative once readDisplayThreshold has run; passed to every RidesAdapter this fragment
   * creates.
   */
  private int displayThreshold;
  /**
   * Reacts only to the display threshold key, and only while the fragment is added; it rereads the
   * value and forces a full reload so a new adapter picks it up.
   */
  private SharedPreferences.
      OnSharedPreferenceChangeListener preferenceListener =
      new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                              String key) {
          if (isAdded() && "pref_display_threshold".equals(key)) {
            readDisplayThreshold();
            reloadData(true);
          }
        }
      };
  /**
   * Null until the first load finishes; onLoaderReset replaces it with an empty ResultSet.
   */
  private ResultSet rideResults = null;
  /**
   * ORed in by reloadData and cleared only at the end of a completed updateResultList, so a full
   * request survives a light refresh requested before the load finishes.
   */
  private boolean fullReloadPending = false;
  private String title;
  private Cursor resultsCursor;
  private boolean isPast;
  private boolean isToday;
  /**
   * Kept in AppTimeZone; its millis come from the "day_to_show" argument in onCreate.
   */
  private final Calendar day = new GregorianCalendar(AppTimeZone.timeZone);
  private final TimeTracker timeTracker = new TimeTracker();
  private boolean resultsHidden;
  private boolean firstLoad;
  private com.squareup.otto.Bus bus = BusProvider.getBus();

  /**
   * Stores the day's millis and the title in the arguments bundle, which onCreate reads back,
   * including after the fragment is recreated.
   */
  public static RidesListFragment newInstance(long dayToShow, String title) {
    Timber.d("Creating new instance for %s", title);
    RidesListFragment fragment = new RidesListFragment();
    Bundle args = new Bundle();
    args.putLong("day_to_show", dayToShow);
    args.putString("title", title);
    fragment.setArguments(args);
    return fragment;
  }

  private void updateResultList(boolean fullReload) {
    // Returns early until the cursor has rows and metadata is set; onLoadFinished and the first
    // setConnectionMetadata both call this, so whichever comes second does the work.
    if ((resultsCursor == null) || (resultsCursor.getCount() == 0) ||
        (connectionMetadata == null)) {
      Timber.d("updateResultList: not ready yet.");
      return;
    }

    if (!isAdded()) {
      Timber.d("updateResultList: not added.");
      return;
    }

    Timber.d("RidesListFragment updating RecyclerView... %s",
          fullReload ? "(FULL RELOAD)" : "(light refresh)");

    showResults();

    // don't calculate times for rides in the past
    if (isPast) {
      // Past days get an empty adapter and return before fullReloadPending is cleared, so the
      // pending flag carries over.
      adapter = new RidesAdapter(Collections.<ResultSet.Ride>emptyList(), connectionMetadata,
                                 this, use24Hour, displayThreshold);
      mList.setAdapter(adapter);
      return;
    }

    int currentTime = timeTracker.getMinuteOfDay();

    if (fullReload) {
      // A full reload builds a new adapter so the current threshold and 24-hour setting take
      // effect; swapAdapter with true removes and recycles the old views.
      adapter = new RidesAdapter(rideResults.getRides(), connectionMetadata, this, use24Hour,
                                 displayThreshold);

      if (isToday) { // don't calculate times for rides in the future
        adapter.updateTimes(currentTime);
      }

      mList.swapAdapter(adapter, true);
    } else {
      // A light refresh keeps the adapter and its view holders, only replacing items and metadata.
      adapter.setItems(rideResults.getRides());
      adapter.setConnectionMetadata(connectionMetadata);
      if (isToday) { // don't calculate times for rides in the future
        adapter.updateTimes(currentTime);
      }
    }

    // Shows the hint when the result set has rides but the adapter, after updateTimes, holds none.
    boolean showNoMoreRidesHint = !rideResults.isEmpty() && (adapter.getItemCount() == 0);
    mNoMoreRides.setVisibility(showNoMoreRidesHint ? View.VISIBLE : View.GONE);

    fadeInResults();
    fullReloadPending = false;
  }

  /**
   * restartLoader drops any load in flight and queries rideUri again; the expensive flag only
   * decides how updateResultList treats the result.
   */
  private void reloadData(boolean expensive) {
    Timber.d("%s: Reloading rides data: %s", title, expensive ? "FULL RELOAD" :
        "light refresh");
    fullReloadPending |= expensive;
    getLoaderManager().restartLoader(1, null, this);
  }

  private void readDisplayThreshold() {
    displayThreshold = AppPreferences.getDisplayThreshold(getActivity());
    Timber.d("setting new display threshold: %d", displayThreshold);
    // Positive values are replaced by 0, so 5 becomes 0 while -10 is kept.
    if (displayThreshold > 0) {
      Timber.w("wrong threshold value in preferences: %d", displayThreshold);
      displayThreshold = 0;
    }
  }

  // called on each time tick
  private void updateTimeBasedUI() {
    Timber.d("updateTimeBasedUI() - %s", title);

    // Only today's list changes with the clock, and only once an adapter and non-empty results
    // exist.
    if (!isToday || !isAdded() || (adapter == null) || (rideResults == null) ||
        rideResults.isEmpty()) {
      return;
    }

    // Zero flags mean the tracker saw no change since its last update, so the times shown are
    // still current.
    final int changeFlags = timeTracker.getChangeFlags();
    if (changeFlags == 0) {
      Timber.d("no change in time!");
      return;
    }

    final int minuteOfDay = timeTracker.getMinuteOfDay();
    adapter.updateTimes(minuteOfDay);
    // Same hint rule as in updateResultList, applied after the times move forward by a minute.
    mNoMoreRides
        .setVisibility((adapter.getItemCount() == 0) && !rideResults.hasNoRides() ?
                           View.VISIBLE :
                           View.GONE);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int token, Bundle data) {
    Timber.d("%s: onCreateLoader, id=%d, data=%s", title, token, data);
    Loader<Cursor> result = null;
    switch (token) {
      case 1:
        Timber.d("Creating loader: results for %s", rideUri);
        result = ResultSet.createLoader(getActivity(), rideUri);
        break;
    }
    return result;
  }

  /**
   * Triggered by ContentObserver
   */
  private void onResultsChanged() {
    Timber.d("ContentObserver fired.");

    // The observer stays registered until onDetach, so this guard drops changes that arrive while
    // the fragment is not added.
    if (!isAdded()) {
      Timber.d("Ignoring ContentObserver event. (Fragment not added)");
      return;
    }

    Timber.d("Requesting results to be reloaded as a result of ContentObserver firing.");
    // Leaves fullReloadPending as it is, so a data change gives a light refresh unless a full one
    // is already pending.
    getLoaderManager().restartLoader(1, null, this);
  }

  /**
   * Hides the list and the hint and shows the loading view with the calculating message until
   * results arrive.
   */
  private void showCalculating() {
    mList.setVisibility(View.INVISIBLE);
    mNoMoreRides.setVisibility(View.INVISIBLE);
    mLoadingView.setVisibility(View.VISIBLE);
    mEmptyView.setText(R.string.calculating_rides);
  }

  private void showResults() {
    mList.setVisibility(View.VISIBLE);
    mLoadingView.setVisibility(View.GONE);
    mEmptyView.setText(R.string.loading);
  }

  /**
   * rideResults is set by onLoadFinished just before this call, so it is never null here.
   */
  private void maybeStartCalculation() {
    if (rideResults.hasNoRides()) {
      showCalculating();
      startCalculationService();
    }
  }

  private void startCalculationService() {
    FragmentActivity activity = getActivity();

    if (activity != null) {
      // The rideUri is sent as the intent data, so the service works on the same day and stations
      // this fragment shows; nothing starts when detached.
      Intent service =
          new Intent("de.dorbefen.pendelbus.action.CALCULATE_RIDES", rideUri, activity,
                     RidesCalculationService.class);
      activity.startService(service);
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // called when the loader has been reset
    final int resetToken = loader.getId();
    switch (resetToken) {
      case 1:
        // Closes the held cursor and leaves an empty ResultSet, so later code never reads a closed
        // cursor.
        if (resultsCursor != null) {
          resultsCursor.close();
          resultsCursor = null;
          rideResults = new ResultSet();
        }
        break;
    }
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    if (getActivity() == null) return;

    final int loaderToken = loader.getId();
    switch (loaderToken) {
      case 1:
        Timber.d("Loader finished: ride results.");
        // The loader may deliver the same cursor again; closing it then would break the ResultSet
        // built next.
        if ((resultsCursor != null) && (resultsCursor != data)) {
          resultsCursor.close();
        }
        resultsCursor = data;
        rideResults = new ResultSet(resultsCursor);
        // The calculating view is shown first; if the cursor has rows, updateResultList then
        // switches back with showResults.
        maybeStartCalculation();
        updateResultList(fullReloadPending);
        break;
      default:
        Timber.e("Query complete, but token %s unknown!", loaderToken);
        data.close();
        break;
    }
  }

  @Override
  public void onRideClicked(final ResultSet.Ride ride) {
    callbacks.onRideClicked(ride.getRideId(), day);
  }

  @com.squareup.otto.Subscribe public void fadeOutResults(FadeOutResultsEvent event) {
    Timber.d("FadeOutResultsEvent received.");
    fadeOutResults();
  }

  /**
   * resultsHidden stops repeated fades; the views stay visible but transparent over 250 ms until
   * fadeInResults runs.
   */
  public void fadeOutResults() {
    if (!resultsHidden) {
      Timber.d("Fading out results...");

      mNoMoreRides.animate().setDuration(250).alpha(0f);
      mList.animate().setDuration(250).alpha(0f);
      resultsHidden = true;
    }
  }

  public void fadeInResults() {
    // Does nothing unless results were faded out; alpha is set to 0 first so the fade starts from
    // transparent even if the fade-out is still running.
    if (resultsHidden) {
      Timber.d("Fading in results...");
      mNoMoreRides.setAlpha(0f);
      mNoMoreRides.animate().setDuration(250).alpha(1f);

      mList.setAlpha(0f);
      mList.animate().setDuration(250).alpha(1f);
      resultsHidden = false;
    }
  }

  @com.squareup.otto.Subscribe
  public void connectionMetadataAvailable(ConnectionMetadata metadata) {
    // Null events are ignored so they cannot clear metadata already held.
    if (metadata == null) {
      return;
    }
    Timber.d("got ConnectionMetadata event: %s", metadata);
    setConnectionMetadata(metadata);
  }

  /**
   * Only a different metadata object counts. The first one runs the list update still pending,
   * full or light. Later ones go straight to the existing adapter.
   */
  public void setConnectionMetadata(ConnectionMetadata metadata) {
    if (metadata != connectionMetadata) {
      boolean isInitial = (connectionMetadata == null);
      connectionMetadata = metadata;
      if (isInitial) {
        Timber.d("Initial metadata received.");
        updateResultList(fullReloadPending);
      } else {
        Timber.d("Updating existing adapter with new metadata");
        adapter.setConnectionMetadata(connectionMetadata);
      }
    }
  }

  @Override
  public void onReminderToggled(ResultSet.Ride ride) {
    // The ride's start time goes to the host as the minute of day.
    callbacks.onRideSelectedAt(ride.getRideId(), day, ride.getStartTime());
  }

  @Override
  public void onActionClicked(String reminderId) {
    callbacks.onRemoveReminder(reminderId);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    Timber.d("onActivityCreated() with %s - %s", savedInstanceState, title);
    super.onActivityCreated(savedInstanceState);

    // The URI combines the host's station codes with this fragment's day millis; it replaces a URI
    // restored from saved state only when they differ.
    Uri resultsUri =
        PendelbusContract.ResultsTable.buildUriForStationsAndTime(callbacks.getOriginCode(),
                                                                  callbacks.getDestinationCode(),
                                                                  day.getTimeInMillis());
    if (!resultsUri.equals(rideUri)) {
      Timber.d("switching to different URI from activity! Was: %s will be: %s", rideUri,
            resultsUri);
      rideUri = resultsUri;
    }

    // initialize the loader after a short delay
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        // The fragment may be removed during the 500 ms delay; initLoader reuses a loader with id
        // 1 if one already exists.
        if (isAdded()) {
          getLoaderManager().initLoader(1, null, RidesListFragment.this);
        }
      }
    }, 500);
  }

  @Override
  public void onAttach(Context activity) {
    super.onAttach(activity);
    // The host must implement RidesListCallbacks; any other host fails here with
    // ClassCastException.
    if (!(activity instanceof RidesListCallbacks)) {
      throw new ClassCastException("Activity must implement fragment's callbacks.");
    }

    callbacks = (RidesListCallbacks) activity;

    // The Handler binds to the thread running onAttach, so onChange is delivered there;
    // descendants are watched, so a change to any results row triggers a reload.
    resultsObserver = new ContentObserver(new Handler()) {
      @Override
      public void onChange(boolean selfChange) {
        RidesListFragment.this.onResultsChanged();
      }
    };
    activity.getContentResolver().registerContentObserver(PendelbusContract.ResultsTable.contentUri,
                                                          true, resultsObserver);

    use24Hour = DateFormat.is24HourFormat(getActivity());
    hourFormat = new MinuteTimeFormatter(use24Hour);
    // The observer and this listener are both removed in onDetach.
    AppPreferences.registerPreferenceListener(activity, preferenceListener);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Timber.d("onCreate() with %s", savedInstanceState);

    super.onCreate(savedInstanceState);
    // Read before onCreateView builds the first adapter with it.
    readDisplayThreshold();

    // The tracker must be current before isToday and isPast are computed; for yesterday neither
    // same-day nor later than the tracker's last time, so isPast is true, while tomorrow gives
    // both false.
    timeTracker.update(getActivity());
    day.setTimeInMillis(getArguments().getLong("day_to_show"));
    title = getArguments().getString("title");

    isToday = DateFormats.isSameDay(timeTracker.getDayStart(), day);
    isPast = !isToday && (day.getTimeInMillis() < timeTracker.getLastTimeMillis());
    if (isPast) Timber.e("This fragment is in the past -> invalidated!");

    // May be null; a later ConnectionMetadata bus event then supplies it and runs the pending
    // update.
    connectionMetadata = callbacks.getConnectionMetadata();

    // Registered here and unregistered in onDestroy, so bus events reach the fragment for its
    // whole created life.
    bus.register(this);
    if (savedInstanceState == null) {
      firstLoad = true;
    } else {
      // Restored URI; onActivityCreated replaces it if the host's stations or the day now give a
      // different one.
      rideUri = savedInstanceState.getParcelable("current_uri");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    Timber.d("onCreateView() with %s", savedInstanceState);

    ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_rides, container, false);
    unbinder = ButterKnife.bind(this, view);
    mTitleView.setText(title);

    // use this setting to improve performance if you know that changes
    // in content do not change the layout size of the RecyclerView
    mList.setHasFixedSize(true);

    mList.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

    layoutManager = new LinearLayoutManager(getActivity());
    mList.setLayoutManager(layoutManager);

    // An empty adapter is set at once so the list has one before the loader delivers; light
    // refreshes rely on it existing.
    adapter =
        new RidesAdapter(Collections.<ResultSet.Ride>emptyList(), connectionMetadata,
                         this, use24Hour, displayThreshold);
    mList.setAdapter(adapter);

    return view;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    bus.unregister(this);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Nulls the bound view fields; the view references are not valid after this.
    unbinder.unbind();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Back to the no-op callbacks so late calls do not reach a detached host.
    callbacks = NO_OP_CALLBACKS;
    getActivity().getContentResolver().unregisterContentObserver(resultsObserver);
    AppPreferences.unregisterPreferenceListener(getActivity(), preferenceListener);
  }

  @com.squareup.otto.Subscribe public void selectedRideChanged(SelectedRideEvent event) {
    reloadFromArguments(event.getArguments());
  }

  @com.squareup.otto.Subscribe public void timeTick(TimeTickEvent event) {
    // Changes in the bits of mask 6 recompute isToday and isPast and force a full reload; any
    // other tick takes the light per-minute path.
    timeTracker.update(getActivity());
    final int changeFlags = timeTracker.getChangeFlags();

    if ((changeFlags & 6) != 0) {
      isToday = DateFormats.isSameDay(timeTracker.getDayStart(), day);
      isPast = !isToday && (day.getTimeInMillis() < timeTracker.getLastTimeMillis());
      reloadData(true);
    } else {
      updateTimeBasedUI();
    }
  }

  @Override
  public void onPause() {
    Timber.d("onPause() - %s", title);
    super.onPause();
    wasPaused = true;
  }

  @Override
  public void onResume() {
    Timber.d("onResume() - %s", title);
    super.onResume();

    if (wasPaused) {
      wasPaused = false;

      timeTracker.update(getActivity());
      Timber.d("%s: Reloading data as a result of onResume()", title);
      // Only a light refresh on resume; a pending full reload still wins through
      // fullReloadPending.
      reloadData(false);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Read back in onCreate on recreation.
    outState.putParcelable("current_uri", rideUri);
  }

  /**
   * Contract the host activity must implement; onAttach enforces it.
   */
  public interface RidesListCallbacks {
    ConnectionMetadata getConnectionMetadata();

    String getOriginCode();

    String getDestinationCode();

    void onRemoveReminder(final String reminderId);

    void onRideClicked(long rideId, Calendar day);

    void onRideSelectedAt(long rideId, Calendar day, int minuteOfDay);
  }

  public void reloadFromArguments(Bundle args) {
    if (args == null) {
      args = new Bundle();
    } else {
      // A clone, so putParcelable below never changes the caller's bundle.
      args = (Bundle) args.clone();
    }
    Timber.d("%s: RidesListFragment reloading from arguments: %s", title, args);

    Uri rideUri = args.getParcelable("_uri");
    // Without a "_uri" entry the HH to FIZ stations are used.
    if (rideUri == null) {
      Timber.d("%s: RidesListFragment did not get an URI, defaulting to HH->FIZ", title);
      rideUri = PendelbusContract.ResultsTable.buildUriForStations("HH", "FIZ");
      args.putParcelable("_uri", rideUri);
    }
    // The day's millis become the last path segment, e.g. 1500000000000 appended to the station
    // URI.
    this.rideUri =
        rideUri.buildUpon().appendPath(Long.toString(day.getTimeInMillis())).build();
    // Cleared so a following onResume does not add a second reload.
    wasPaused = false;

    Timber.d("%s: RidesListFragment reloading, args=%s", title, args);
    reloadData(true);
  }

}
