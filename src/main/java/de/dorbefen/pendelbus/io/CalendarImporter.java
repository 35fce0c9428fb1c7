/*
 * Collects calendar entries from a JSON array and turns them into a batch that first deletes every
 * row of the calendar table through the sync-adapter URI and then inserts one row per stored
 * entry. readJson has to run before buildOperations, because buildOperations writes only what
 * readJson has put into the entry list. Each entry's type falls back to "information" when it is
 * not recognised. Its time span comes either from a single valid day or from a validFrom/validTo
 * pair.
 */
package de.dorbefen.pendelbus.io;

import static android.content.ContentProviderOperation.newDelete;
import static android.content.ContentProviderOperation.newInsert;
import static de.dorbefen.pendelbus.provider.PendelbusContract.CalendarTable.isSpecialCalendarType;
import static de.dorbefen.pendelbus.provider.PendelbusContract.asSyncAdapter;
import static de.dorbefen.pendelbus.util.DateFormats.parseMillis;
import static java.util.Calendar.DAY_OF_YEAR;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import de.dorbefen.pendelbus.AppTimeZone;
import de.dorbefen.pendelbus.io.model.CalendarEntry;
import de.dorbefen.pendelbus.provider.PendelbusContract;

import timber.log.Timber;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Import data into the <code>calendar</code> table. In database terms this is
 * not a lookup table but some kind of key-value-store.
 */
public class CalendarImporter extends DataImporter {

    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    static {
        DATE_FORMAT.setTimeZone(AppTimeZone.timeZone);
    }

    /**
     * Entries in JSON order as read by readJson; the list is never cleared, so a second readJson
     * call appends to the first.
     */
    private ArrayList<CalendarEntry> calendarEntries = new ArrayList<>();

    public CalendarImporter(Context context) {
        super(context);
    }

    /**
     * Appends exactly one insert to operations for the entry; a null title or message is stored as
     * an empty string rather than null.
     */
    private void addEntryOperations(CalendarEntry entry,
                                    ArrayList<ContentProviderOperation> operations) {
        Uri table = asSyncAdapter(PendelbusContract.CalendarTable.contentUri);
        Builder builder = newInsert(table);

        String title = entry.title != null ? entry.title : "";
        String message = entry.message != null ? entry.message : "";
        String type = entry.type;
        // Types that isSpecialCalendarType rejects are kept but stored as "information", so the
        // entry is not lost.
        if (!isSpecialCalendarType(type)) {
            Timber.w("Calendar entry %s has unrecognized type.\n"
                    + "Using information instead.", entry);
            type = "information";
        }

        // When both forms are present, the branch below uses only valid and ignores
        // validFrom/validTo; the warning is the only other effect.
        if (entry.valid != null
                && (entry.validFrom != null || entry.validTo != null)) {
            Timber.w("Calendar entry %s is malformed. Use either " +
                    "valid or validFrom/validTo!\nUsing only valid date " +
                    "instead.", entry);
        }

        long calendarStart;
        long calendarEnd;
        // A single valid date covers one day: the end is the start plus one calendar day in the
        // app time zone, so across a daylight-saving switch the span is 23 or 25 hours rather than
        // a fixed 24.
        if (entry.valid != null) {
            calendarStart = parseMillis(entry.valid, Long.MIN_VALUE);
            // A result equal to the Long.MIN_VALUE default passed to parseMillis marks the date as
            // unusable. The entry is still written, with an open span from Long.MIN_VALUE to
            // Long.MAX_VALUE.
            if (calendarStart > Long.MIN_VALUE) {
                Calendar c = new GregorianCalendar(AppTimeZone.timeZone);
                c.setTimeInMillis(calendarStart);
                c.add(DAY_OF_YEAR, 1);
                calendarEnd = c.getTimeInMillis();
            } else {
                calendarEnd = Long.MAX_VALUE;
                Timber.w("Calendar entry %s has invalid valid date", entry);
            }
        } else {
            // Each bound has its own default, Long.MIN_VALUE for the start and Long.MAX_VALUE for
            // the end, so a side whose string yields the default stays open.
            calendarStart = parseMillis(entry.validFrom, Long.MIN_VALUE);
            calendarEnd = parseMillis(entry.validTo, Long.MAX_VALUE);
        }

        builder.withValue("calendar_type", type)
                .withValue("calendar_start", calendarStart)
                .withValue("calendar_end", calendarEnd)
                .withValue("calendar_title", title)
                .withValue("calendar_message", message);

        ContentProviderOperation op = builder.build();
        operations.add(op);
    }

    @Override
    public void readJson(JsonElement json) {
        // The JSON must be an array; Gson maps each element to a CalendarEntry.
        Gson gson = new Gson();
        for (CalendarEntry e : gson.fromJson(json, CalendarEntry[].class)) {
            calendarEntries.add(e);
            Timber.d("%s", e);
        }
    }

    /* (non-Javadoc)
     * @see de.dorbefen.pendelbus.io.DataImporter#buildOperations(java.util.ArrayList)
     */
    @Override
    public void buildOperations(ArrayList<ContentProviderOperation> operations) {

        // special case: calendar table is not id and hash code based but just
        // some kind of key-value store. To simplify things just delete all
        // calendar entries and re-insert.
        operations.add(newDelete(
                asSyncAdapter(PendelbusContract.CalendarTable.contentUri))
                .build());

        // write all entries
        for (CalendarEntry c : calendarEntries) {
            // The inserts come after the single delete in the same list, so they are not wiped out
            // when the batch is applied in list order.
            addEntryOperations(c, operations);
        }

        Timber.d("Calendar entries: total: %d", calendarEntries.size());
    }

}
