/*
 * Builds, shows and cancels one reminder notification per reminder URI, and keeps the instances in
 * a static map so that later calls reuse the same builder. forUri first makes sure the shared
 * notification channel exists. The constructor then reads the reminder row, assigns a notification
 * id and builds the notification once. show recomputes the minutes left, writes them back to the
 * row or deletes a past reminder, sets the title and snooze action, and posts under the stored id.
 * cancel removes the posted notification by that same id.
 */
package de.dorbefen.pendelbus.alarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;

import de.dorbefen.pendelbus.R;
import de.dorbefen.pendelbus.provider.PendelbusContract;
import de.dorbefen.pendelbus.receiver.RideAlarmReceiver;
import de.dorbefen.pendelbus.ui.RideDetailsActivity;
import de.dorbefen.pendelbus.util.AppPreferences;
import de.dorbefen.pendelbus.util.DateFormats;
import de.dorbefen.pendelbus.util.MinuteTimeFormatter;
import de.dorbefen.pendelbus.world.StationNames;
import timber.log.Timber;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Wrapper for storing notification data which enables easy rebuilding without
 * going through the full cycle.
 */
public class ReminderNotification {
    /**
     * Application context, which outlives the caller's context; instances sit in a static map
     * beyond any one call.
     */
    private final Context appContext;
    private final Uri uri;
    /**
     * Appears in show's log message.
     */
    private final String reminderId;

    /**
     * notification ID as Android stores it
     */
    private static int nextNotificationId = 100;
    /**
     * Zero read from the row means no id was stored yet; loadRideData then takes the next counter
     * value above every stored id, so the first one handed out is 101.
     */
    private int notificationId;

    /**
     * Created once per process on API 26 and later and stays null below that; applyAlerts uses the
     * null to decide whether the sound goes on the builder.
     */
    private static NotificationChannel notificationChannel;

    /**
     * Minutes from now until the start, recomputed by updateReminder on each show; it picks the
     * title and decides whether snooze is offered.
     */
    private int remainingMinutes;
    /**
     * Start and end times as minutes of the day, read from the reminder row.
     */
    private int startMinutes;
    private int endMinutes;
    /**
     * Still null when buildNotification runs; show sets it before every post.
     */
    private String title;

    private String startStationName;
    private String destinationStationName;
    private long resultId;
    private String startTimeText;
    private String endTimeText;
    private String routeText;

    /**
     * Stays null when the row could not be read, which turns show into a no-op.
     */
    private NotificationCompat.Builder builder;

    private boolean alerted = false;

    /**
     * One instance per reminder URI; entries leave through cancelForUri or when updateReminder
     * deletes a past reminder.
     */
    private static HashMap<Uri, ReminderNotification> instances = new HashMap<>();

    /**
     * The channel is created before any instance is built, so it exists by the time a notification
     * is posted to "main_channel".
     */
    public static ReminderNotification forUri(Context context, Uri uri) {
        createChannelIfNeeded(context);
        ReminderNotification notification = instances.get(uri);
        if (notification == null) {
            notification = new ReminderNotification(context, uri);
            instances.put(uri, notification);
        }
        return notification;
    }

    private static void createChannelIfNeeded(Context context) {
        // Below API 26 there are no channels, so the field stays null there.
        if (notificationChannel == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Timber.d("Creating notification channel");
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // The id "main_channel" must match the channel id given to NotificationCompat.Builder
            // in buildNotification.
            notificationChannel =
                    new NotificationChannel("main_channel", "Busbenachrichtigungen", NotificationManager.IMPORTANCE_HIGH);

            // Configure the notification channel.
            notificationChannel.setDescription("informiert über Busfahrten");

            notificationChannel.enableLights(true);
            // Sets the notification light color for notifications posted to this
            // channel, if the device supports this feature.
            notificationChannel.setLightColor(Color.RED);

            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            // The system ignores a sound set on a channel once it is registered, so it goes on
            // before, as an alarm-usage sound.
            notificationChannel.setSound(
                    getNotificationSound(context),
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build());
            // Registering the channel fixes its settings, so every setter above has to run first.
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Called from updateReminder when a reminder has passed and its row was deleted.
     */
    private static void removeInstance(Uri uri) {
        instances.remove(uri);
    }

    /**
     * Everything is loaded and built eagerly, so a row that is missing at this point leaves an
     * instance that never shows.
     */
    private ReminderNotification(Context context, Uri uri) {
        this.appContext = context.getApplicationContext();
        this.uri = uri;
        this.reminderId = PendelbusContract.RemindersTable.getIdFromUri(uri);
        loadRideData();
    }

    /**
     * With a channel (API 26+), the channel carries the sound chosen when it was created; without
     * one the chosen sound goes onto the builder on the alarm stream.
     */
    private void applyAlerts(NotificationCompat.Builder b) {
        Uri uri = getNotificationSound(appContext);
        // Below API 26 the sound goes on the alarm stream through the builder; on newer versions
        // the channel already carries it.
        if (uri != null && notificationChannel == null) {
            b.setSound(uri, AudioManager.STREAM_ALARM);
        }
        b.setLights(Color.RED, 1000, 500);
    }

    /**
     * Goes through forUri, so a URI without a cached instance first gets one built from its row
     * before the cancel.
     */
    public static void cancelForUri(Context context, Uri uri) {
        ReminderNotification instance = forUri(context, uri);
        if (instance != null) {
            instance.cancel();
            instances.remove(uri);
        }
    }

    private void applyLargeIcon(NotificationCompat.Builder b) {
        Bitmap largeIcon = getLargeIcon();
        if (largeIcon != null) {
            b.setLargeIcon(largeIcon);
        }
    }

    /**
     * loadRideData reads these columns by position, so reordering the array shifts every index it
     * uses.
     */
    interface ReminderRowColumns {
        String[] projection = {
                "reminder_result_row_id", //0
                "reminder_alarm_time", //1
                "reminder_notification_id", //2
                "result_start_station_id", //3
                "result_destination_station_id", //4
                "result_start_time", //5
                "result_destination_time", //6
        };
    }

    /**
     * Returns early without building when the query gives no cursor or no row, leaving builder
     * null.
     */
    private void loadRideData() {
        Cursor cursor = appContext.getContentResolver().query(uri, ReminderRowColumns.projection, null, null, null);
        if (cursor == null) return;
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        MinuteTimeFormatter timeFormatter = new MinuteTimeFormatter(DateFormat.is24HourFormat(appContext));
        StationNames stationNames = StationNames.load(appContext);

        resultId = cursor.getLong(0);
        // Column 2 holds the id saved by an earlier updateReminder call; zero means none was
        // saved.
        notificationId = cursor.getInt(2);
        if (notificationId == 0) {
            // The counter starts at 100 again in a new process, so it first passes every stored id.
            nextNotificationId = Math.max(nextNotificationId, maxStoredNotificationId());
            // Example: a stored maximum of 105 with the counter at 100 yields 105, so this row
            // gets 106; the id is saved only when updateReminder runs.
            notificationId = ++nextNotificationId;
        }
        startMinutes = cursor.getInt(5);
        // Station ids from columns 3 and 4 are turned into display names.
        startStationName = stationNames.getName(cursor.getString(3));
        endMinutes = cursor.getInt(6);
        destinationStationName = stationNames.getName(cursor.getString(4));

        cursor.close();

        // One formatter is reused for both times, following the device's 12 or 24 hour setting.
        timeFormatter.setTime(startMinutes);
        startTimeText = timeFormatter.toString();
        timeFormatter.setTime(endMinutes);
        endTimeText = timeFormatter.toString();

        routeText = startStationName + " → " + destinationStationName;

        // Must come after the texts above, since the builder copies them in when it is built.
        buildNotification();
    }

    /**
     * Takes the MAX over the whole reminders table, not just this row, and gives 0 when there is
     * no cursor or no row.
     */
    private int maxStoredNotificationId() {
        Cursor cursor = appContext.getContentResolver().query(PendelbusContract.RemindersTable.contentUri,
                new String[]{"MAX(reminder_notification_id)"}, null, null, null);
        int max = 0;
        if (cursor != null) {
            if (cursor.moveToFirst())
                max = cursor.getInt(0);
            cursor.close();
        }
        return max;
    }

    private void buildNotification() {
        // The title is null here and show fills it in; auto-cancel clears the notification on tap,
        // and the delete intent sends the dismiss broadcast when it is swiped away.
        builder = new NotificationCompat.Builder(appContext, "main_channel")
                .setSmallIcon(R.drawable.ic_stat_notification).setContentTitle(title).setContentText(routeText).setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(Notification.CATEGORY_ALARM).setColor(android.support.v4.content.ContextCompat.getColor(appContext, R.color.theme_primary))
                .setDefaults(Notification.DEFAULT_VIBRATE).setAutoCancel(true)
                .setDeleteIntent(buildDismissActionIntent())
                .setContentIntent(buildContentIntent());

        applyAlerts(builder);
        applyLargeIcon(builder);

        // The expanded view shows departure and arrival, each as time followed by station.
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle()
                .addLine(appContext.getString(R.string.departs) + startTimeText + " " + startStationName)
                .addLine(appContext.getString(R.string.arrives) + endTimeText + " " + destinationStationName);
        builder.setStyle(inboxStyle);

        // Adds the wear background and hides the icon on wearables; the background is null below
        // JB MR2.
        NotificationCompat.WearableExtender wearExtender = new NotificationCompat.WearableExtender()
                .setHintHideIcon(true)
                .setBackground(getWearBackground());

        wearExtender.extend(builder);
    }

    private void updateReminder() {
        Calendar cal = DateFormats.newCalendar();
        // Example: start 480 (08:00) at 07:50 (470) gives 10 minutes remaining.
        remainingMinutes = startMinutes - MinuteTimeFormatter.minutesOfDay(cal);

        // With more than one minute left, the plural uses remaining minus one as both count and
        // argument, so 10 remaining reads as 9; 1 gives the "less than a minute" text, 0 the "now"
        // text, and a negative value the "gone" text.
        title = (remainingMinutes > 1 ?
                appContext.getResources().getQuantityString(R.plurals.notification_title, remainingMinutes - 1, remainingMinutes - 1)
                : (remainingMinutes == 1 ? appContext.getString(R.string.notification_title_less_than_a_minute)
                : (remainingMinutes == 0 ? appContext.getString(R.string.notification_title_now)
                : appContext.getString(R.string.notification_title_gone))));

        ContentResolver cr = appContext.getContentResolver();
        // From zero minutes up, the row keeps its notification id and an advance of remaining
        // minus one, the same number the title shows.
        if (remainingMinutes >= 0) {
            ContentValues values = new ContentValues();
            values.put("reminder_notification_id", notificationId);
            values.put("reminder_advance", remainingMinutes - 1);
            cr.update(uri, values, null, null);
            Timber.d("Updating reminder to: %s", values);
        } else {
            // A past reminder loses its row and its cached instance, but show still posts this
            // notification with the "gone" title.
            cr.delete(uri, null, null);
            removeInstance(uri);
            Timber.d("Reminder out of date - was deleted");
        }
    }

    /**
     * Uses the alarm sound saved in preferences when it is not empty, and otherwise the system
     * default alarm ringtone.
     */
    private static Uri getNotificationSound(Context appContext) {
        String sound = AppPreferences.getAlarmSound(appContext);
        if (!TextUtils.isEmpty(sound))
            return Uri.parse(sound);
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
    }

    private PendingIntent buildContentIntent() {
        Intent detailsIntent = new Intent(appContext, RideDetailsActivity.class);
        // The result row URI as intent data keeps each ride's PendingIntent separate, even though
        // every one uses request code 0.
        detailsIntent.setData(PendelbusContract.ResultsTable.buildUriForId(resultId));
        // CLEAR_TOP with SINGLE_TOP brings back an open details screen instead of stacking a new
        // one.
        detailsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        TaskStackBuilder.create(appContext).addNextIntentWithParentStack(detailsIntent);
        return PendingIntent.getActivity(appContext, 0, detailsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    private PendingIntent buildDismissActionIntent() {
        // The reminder URI goes along as data, so the receiver can tell which reminder was
        // dismissed, and intents for different reminders stay apart.
        Intent dismissIntent = new Intent(RideAlarmReceiver.constants.getActionDismissReminder(), uri, appContext, RideAlarmReceiver.class);
        return PendingIntent.getBroadcast(appContext, 0, dismissIntent, 0);
    }

    private PendingIntent buildSnoozeActionIntent() {
        // Same shape as the dismiss intent; only the action tells the two broadcasts apart.
        Intent snoozeIntent = new Intent(RideAlarmReceiver.constants.getActionSnoozeReminder(), uri, appContext, RideAlarmReceiver.class);
        return PendingIntent.getBroadcast(appContext, 0, snoozeIntent, 0);
    }

    private Bitmap getWearBackground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            return BitmapFactory.decodeResource(appContext.getResources(), R.drawable.background_wearnotification);
        else return null;
    }


    /**
     * Scales the background to cover the large-icon box, using the larger of the two scale factors
     * so both sides reach the target; example: a 200x100 source for 64x64 gives factors 0.32 and
     * 0.64, so 0.64 and a 128x64 result.
     */
    private Bitmap getLargeIcon() {
        Resources res = appContext.getResources();
        Bitmap source = BitmapFactory.decodeResource(res, R.drawable.background);

        int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
        int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);

        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        // Compute the required scaling factor:
        float xScale = (float) width / sourceWidth;
        float yScale = (float) height / sourceHeight;
        float scale = Math.max(xScale, yScale);

        int finalWidth = (int) (sourceWidth * scale);
        int finalHeight = (int) (sourceHeight * scale);

        return Bitmap.createScaledBitmap(source, finalWidth, finalHeight, false /*filter*/);
    }


    /**
     * Does nothing when the row could not be loaded; otherwise it refreshes the row, retitles and
     * reposts the notification.
     */
    public void show() {
        if (builder == null) return;
        Timber.d("Notification for ride %s triggered.", reminderId);
        updateReminder();
        builder.setContentTitle(title);
        // Actions are rebuilt on each show, so repeated shows don't pile up snooze buttons.
        builder.mActions.clear();
        // Snooze is offered only when the receiver's check passes for the minutes remaining.
        if (RideAlarmReceiver.constants.exceedsDefaultAdvance(this.remainingMinutes)) {
            builder.addAction(0, "Snooze", buildSnoozeActionIntent());
        }
        Notification notification = builder.build();
        // Posting under the same id replaces the earlier notification for this reminder instead of
        // adding another.
        NotificationManagerCompat.from(appContext).notify(notificationId, notification);
    }

    public void cancel() {
        // An id of zero means no row was loaded, so there is nothing to cancel.
        if (notificationId > 0)
            NotificationManagerCompat.from(appContext).cancel(notificationId);
    }
}
