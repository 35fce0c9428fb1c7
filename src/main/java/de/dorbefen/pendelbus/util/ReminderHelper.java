/*
 * Creates, changes and removes ride reminders in the reminders content provider, and offers UI to
 * change a reminder's advance time. Rows are keyed by an id built from the result row id and the
 * ride day. Writes go through ReminderQueryHandler, which reschedules the ride alarm when each
 * insert, update or delete completes. After a reminder is set or changed, showReminderSnackbar
 * offers a change action. That action reads the stored advance and ride time and opens
 * ReminderAdvanceSheet, whose choices update the row and show the snackbar again.
 * ReminderAdvanceDialog offers the same choice as a single-choice list, with a checkbox to save
 * the choice as the default.
 */
package de.dorbefen.pendelbus.util;

import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.dorbefen.pendelbus.R;
import de.dorbefen.pendelbus.alarm.ReminderNotification;
import de.dorbefen.pendelbus.alarm.RideAlarmScheduler;
import de.dorbefen.pendelbus.provider.PendelbusContract;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ReminderHelper {
    // For a ride today, the default advance is limited so the reminder does not lie in the past.
    public static int clampAdvance(Context context, Calendar startDate, int minutesOfDay,
                                   TimeTracker timeTracker) {
        int adaptedAdvance = AppPreferences.getDefaultReminderAdvanceTime(context);
        // The limit applies only when startDate falls on the tracker's current day; rides on other
        // days keep the preferred advance.
        boolean sameDay = DateFormats.isSameDay(startDate, timeTracker.getDayStart());
        if (sameDay) {
            int currentMinuteOfDay = timeTracker.getMinuteOfDay();
            // Example: a ride at minute 615 (10:15) seen at minute 600 gives a limit of 615 - 600
            // - 1 = 14, so a default of 30 becomes 14. If the ride minute is at or before the
            // current minute, the limit is negative, and so is the result.
            int limit = (minutesOfDay - currentMinuteOfDay) - 1;
            if (adaptedAdvance > limit) {
                adaptedAdvance = limit;
            }
        }
        return adaptedAdvance;
    }

    /**
     * minuteOfDay is split into minuteOfDay / 60 and minuteOfDay % 60; for example 615 gives 10 and
     * 15. Seconds and millis are zeroed so the same inputs always give the same millis.
     */
    public static long getRideTimeMillis(Calendar startDate, int minuteOfDay) {
        // Cloned so the caller's startDate is not changed.
        Calendar rideTime = (Calendar) startDate.clone();
        rideTime.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60);
        rideTime.set(Calendar.MINUTE, minuteOfDay % 60);
        rideTime.set(Calendar.SECOND, 0);
        rideTime.set(Calendar.MILLISECOND, 0);
        long rideTimeMillis = rideTime.getTimeInMillis();
        timber.log.Timber.d("Ride time in UTC millis is %d", rideTimeMillis);
        return rideTimeMillis;
    }

    /**
     * The row gets the id from buildReminderId, the result row id, startDate's millis exactly as
     * passed, the advance in minutes, and the ride time from getRideTimeMillis.
     */
    public static ContentValues buildReminderValues(long resultRowId, Calendar startDate, int minuteOfDay, int advance) {
        String reminderId = buildReminderId(resultRowId, startDate);
        long rideTimeMillis = getRideTimeMillis(startDate, minuteOfDay);
        ContentValues values = new ContentValues();
        values.put("reminder_id", reminderId);
        values.put("reminder_result_row_id", resultRowId);
        values.put("reminder_day", startDate.getTimeInMillis());
        values.put("reminder_advance", advance);
        values.put("reminder_ride_time", rideTimeMillis);
        return values;
    }

    public static Uri insertReminder(Context context, long resultRowId, Calendar startDate, int minuteOfDay, int advance) {
        ContentValues values = buildReminderValues(resultRowId, startDate, minuteOfDay, advance);
        // The insert runs in the background, and the returned Uri is built from the id at once, so
        // the row may not exist yet when this method returns. Token -1 and a null cookie are used
        // because the callbacks do not tell operations apart.
        new ReminderQueryHandler(context).startInsert(-1, null,
                PendelbusContract.RemindersTable.contentUri, values);
        return PendelbusContract.RemindersTable.buildUriForReminder(values.getAsString("reminder_id"));
    }

    public static String buildReminderId(long resultRowId, Calendar startDate) {
        // For example, row id 255 gives "ff", followed by "_" and the date as
        // DateFormats.formatIsoDate writes it. The same result row on the same day always gives
        // the same id.
        String resultRowIdHex = Long.toHexString(resultRowId);
        String isoStartDate = DateFormats.formatIsoDate(startDate);
        return resultRowIdHex + "_" + isoStartDate;
    }

    public static void removeReminder(Context context, Uri reminderUri) {
        timber.log.Timber.d("Removing reminder for %s", reminderUri);
        // The delete is queued in the background, while the notification for this Uri is cancelled
        // right away.
        new ReminderQueryHandler(context)
                .startDelete(-1, null, reminderUri, null, null);
        ReminderNotification.cancelForUri(context, reminderUri);
    }

    public static void changeReminderAdvance(Context context, Uri reminderUri, int advance) {
        timber.log.Timber.d("Changing reminder advance for %s to %d minutes.", reminderUri, advance);
        AsyncQueryHandler asyncQueryHandler = new ReminderQueryHandler(context);
        ContentValues values = new ContentValues();
        values.put("reminder_advance", advance);
        // Only the advance column changes; the stored ride time stays. The alarm is rescheduled
        // when the update completes.
        asyncQueryHandler.startUpdate(-1, null, reminderUri, values, null, null);
    }

    public static void showReminderSnackbar(final FragmentActivity activity, final Uri reminderUri, int advance) {
        // Uses the main_content view when the layout has one, and otherwise the window's content
        // root.
        View mainContentView = activity.getWindow().findViewById(R.id.main_content);
        if (mainContentView == null) {
            mainContentView = activity.getWindow().findViewById(android.R.id.content);
        }
        // A null reminderUri means the reminder was removed: a short message with no action.
        // Otherwise the message shows the advance for longer and has a change action that opens
        // the advance sheet.
        Snackbar snackbar = reminderUri == null
                ? Snackbar.make(mainContentView, R.string.reminder_unset_snackbar,
                Snackbar.LENGTH_SHORT)
                : Snackbar.make(mainContentView, activity.getString(R.string.reminder_set_snackbar, advance),
                Snackbar.LENGTH_LONG)
                .setAction(R.string.change, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showAdvanceDialog(activity, reminderUri);
                    }
                })
                .setActionTextColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.theme_accent));
        snackbar.show();
    }

    private static void showAdvanceDialog(FragmentActivity activity, Uri reminderUri) {
        ContentResolver cr = activity.getContentResolver();
        // This query runs on the calling thread. The two columns are then read by index 0 and 1,
        // matching the order of this projection.
        Cursor query = cr.query(reminderUri,
                new String[]{"reminder_advance", "reminder_ride_time"},
                null, null, null);
        if (query == null) {
            return;
        }

        // With no matching row nothing is shown, but the cursor is still closed below.
        if (query.moveToFirst()) {
            int advance = query.getInt(0);
            long rideTime = query.getLong(1);

            Bundle args = new Bundle();
            // These argument keys are the ones the sheet and the dialog read back.
            args.putParcelable("_uri", reminderUri);
            args.putInt("advance", advance);
            args.putLong("rideTime", rideTime);

            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            ReminderAdvanceSheet fragment = new ReminderAdvanceSheet();
            fragment.setArguments(args);
            // getTag() is still null before show, so the sheet is added without a tag.
            fragment.show(fragmentManager, fragment.getTag());
        }
        query.close();

    }

    /**
     * Each write creates its own handler. Every completed insert, delete or update calls
     * updateAlarm with false.
     */
    private static class ReminderQueryHandler extends AsyncQueryHandler {

        private final Context context;

        public ReminderQueryHandler(Context context) {
            super(context.getContentResolver());
            this.context = context;
        }

        @Override
        protected void onInsertComplete(int token, Object cookie, Uri uri) {
            RideAlarmScheduler.updateAlarm(context, false);
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            RideAlarmScheduler.updateAlarm(context, false);
        }

        @Override
        protected void onUpdateComplete(int token, Object cookie, int result) {
            RideAlarmScheduler.updateAlarm(context, false);
        }
    }

    /**
     * Lists one row per advance option, in option order, and stops at the first option whose
     * reminder time has already passed. For example, with options 5, 10 and 30 and a ride 20
     * minutes away, only 5 and 10 are shown. Tapping a row writes that advance, shows the snackbar
     * and closes the sheet.
     */
    public static class ReminderAdvanceSheet extends BottomSheetDialogFragment implements View.OnClickListener {

        private Uri reminderUri;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            reminderUri = getArguments().getParcelable("_uri");
            getArguments().getInt("advance");
            long rideTime = getArguments().getLong("rideTime");
            final long currentTimeMillis = UiUtils.currentTimeMillis(getActivity());

            LinearLayout bottomSheetContent =
                    (LinearLayout) View.inflate(getContext(), R.layout.fragment_bottomsheet_reminder_advance, null);
            for (int minutes : AppPreferences.reminderAdvanceOptions) {
                if (currentTimeMillis > rideTime - minutes * 60000L) {
                    break;
                }
                // Inflating with a root attaches the row to bottomSheetContent and returns the
                // root, so the new row is fetched as the last child.
                View.inflate(getContext(), R.layout.list_item_reminder_advance, bottomSheetContent);
                final View inflatedView = bottomSheetContent.getChildAt(bottomSheetContent.getChildCount() - 1);
                // The tag holds the minutes that onClick reads back.
                inflatedView.setTag(minutes);
                inflatedView.setOnClickListener(this);
                TextView reminderTextView = (TextView) inflatedView.findViewById(R.id.reminder_advance_text);
                reminderTextView.setText(getResources().getQuantityString(R.plurals.x_minutes,
                        minutes, minutes));
            }
            return bottomSheetContent;
        }

        @Override
        public void onClick(View view) {
            int advanceClicked = (Integer) view.getTag();
            changeReminderAdvance(getActivity(), reminderUri, advanceClicked);
            showReminderSnackbar(getActivity(), reminderUri, advanceClicked);
            dismiss();
        }
    }

    /**
     * Offers the still-possible advance options as a single-choice list, with the stored advance
     * preselected. The selection is -1, meaning none, when the stored advance is not among the
     * offered options.
     */
    public static class ReminderAdvanceDialog extends DialogFragment
            implements DialogInterface.OnClickListener {

        private Uri reminderUri;

        @BindView(R.id.defaultCheckBox) CheckBox mDefaultCheckBox;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            reminderUri = getArguments().getParcelable("_uri");
            int defaultAdvance = getArguments().getInt("advance");
            long rideTime = getArguments().getLong("rideTime");

            View customLayout = View.inflate(getContext(), R.layout.reminder_default_checkbox, null);
            // Binds mDefaultCheckBox from the custom layout before the dialog is built, so onClick
            // can read it.
            ButterKnife.bind(this, customLayout);

            List<String> entries = new ArrayList<>();
            int selectedAdvance = -1;
            final long currentTimeMillis = UiUtils.currentTimeMillis(getActivity());
            for (int minutes : AppPreferences.reminderAdvanceOptions) {
                if (currentTimeMillis > rideTime - minutes * 60000L) {
                    break;
                }
                if (defaultAdvance == minutes) {
                    selectedAdvance = entries.size();
                }
                entries.add(getResources().getQuantityString(R.plurals.x_minutes, minutes, minutes));
            }

            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.reminder_advance_time)
                    .setView(customLayout)
                    .setSingleChoiceItems((CharSequence[]) entries.toArray(new String[entries.size()]), selectedAdvance, this)
                    .create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which indexes reminderAdvanceOptions directly. This works because the entries are
            // the leading options in the same order: the loop only ever stops early and never
            // skips an option.
            int advance = AppPreferences.reminderAdvanceOptions[which];
            // When checked, the chosen advance also becomes the default that clampAdvance starts
            // from.
            if (mDefaultCheckBox.isChecked()) {
                AppPreferences.setDefaultReminderAdvanceTime(getActivity(), advance);
            }
            changeReminderAdvance(getActivity(), reminderUri, advance);
            ReminderHelper.showReminderSnackbar(getActivity(), reminderUri, advance);
            dismiss();
        }
    }
}
