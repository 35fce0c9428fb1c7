/*
 * Small UI and time helpers: dp-to-pixel conversion, one clock method that AppPreferences and
 * TimeTracker read the time through, and code that fills in and shows a butter bar view.
 * appStartMillis and cutoffTime are computed once when the class loads.
 */
package de.dorbefen.pendelbus.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.dorbefen.pendelbus.AppTimeZone;
import de.dorbefen.pendelbus.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class UiUtils {

    private static final long appStartMillis = System.currentTimeMillis();

    /**
     * Must stay declared after appStartMillis: static fields initialize in textual order, and
     * computeCutoffTime reads appStartMillis.
     */
    private static final long cutoffTime = computeCutoffTime();

    public static int dpToPx(int dp) {
        // Uses the system display density, not a Context's, and truncates the result; 3 dp at
        // density 1.5 gives 4.5, cut to 4.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    private static long computeCutoffTime() {
        // Starts from the app start instant in the app zone and overwrites year, month, day, hour
        // and minute, so the seconds and milliseconds stay those of the start time.
        Calendar c = new GregorianCalendar(AppTimeZone.timeZone);
        c.setTimeInMillis(appStartMillis);
        c.set(Calendar.YEAR, 2015);
        c.set(Calendar.MONTH, 5);
        c.set(Calendar.DAY_OF_MONTH, 23);
        c.set(Calendar.HOUR_OF_DAY, 8);
        c.set(Calendar.MINUTE, 2);
        return c.getTimeInMillis();
    }

    public static long currentTimeMillis(Context ctx) {
        // The Context is not used; callers that read the time here all change together if this
        // method changes.
        return System.currentTimeMillis();
    }

    public static void showButterBar(View butterBar, String contentText, String actionText,
                                     View.OnClickListener actionListener) {
        // Logs and returns instead of throwing when no view is passed.
        if (butterBar == null) {
            timber.log.Timber.e("Failed to set up butter bar: it's null.");
            return;
        }
        TextView tv = (TextView) butterBar.findViewById(R.id.butter_bar_text);
        if (tv != null) {
            tv.setText(contentText);
        }

        Button b = (Button) butterBar.findViewById(R.id.butter_bar_button);
        if (b != null) {
            // A null action becomes empty text, and an empty action hides the button; the click
            // listener is set either way.
            b.setText(actionText == null ? "" : actionText);
            b.setVisibility(TextUtils.isEmpty(actionText) ? View.GONE : View.VISIBLE);
            b.setOnClickListener(actionListener);
        }
        butterBar.setVisibility(View.VISIBLE);
    }
}
