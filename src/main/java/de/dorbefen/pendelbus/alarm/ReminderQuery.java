/*
 * A singleton describing the reminder query: its column list, ascending alarm-time order, and each
 * column's position in that list. The index getters must keep matching the projection's order.
 */
package de.dorbefen.pendelbus.alarm;

final class ReminderQuery {
    public static final ReminderQuery INSTANCE = new ReminderQuery();

    /**
     * Rows fetched with this projection are read through the index getters below, so reordering
     * the array needs matching index changes.
     */
    private static final String[] projection = {
            "reminder_id",
            "reminder_alarm_time",
            "reminder_notification_id"
    };

    /**
     * Earliest alarm comes first.
     */
    private static String sortOrder = "reminder_alarm_time ASC";

    private static final int idColumnIndex = 0;
    private static int alarmTimeColumnIndex = 1;
    private static int notificationIdColumnIndex = 2;

    private ReminderQuery() {
    }

    public String[] getProjection() {
        return projection;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public int getIdColumnIndex() {
        return idColumnIndex;
    }

    public int getAlarmTimeColumnIndex() {
        return alarmTimeColumnIndex;
    }

    public int getNotificationIdColumnIndex() {
        return notificationIdColumnIndex;
    }

}
