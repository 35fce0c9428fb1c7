/*
 * Sets an activity's entry in the recents screen, on Lollipop and later, to the app label, the
 * theme primary color and an icon that is decoded only once and then kept in a static field.
 */
package de.dorbefen.pendelbus.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import de.dorbefen.pendelbus.R;

public class TaskDescriptionHelper {

    /**
     * Decoded on first use and then reused for every activity; nothing in this class clears it.
     */
    private static Bitmap taskIcon;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void applyTaskDescription(Activity activity) {
        // TaskDescription and setTaskDescription exist only from Lollipop on, so older devices
        // return here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        Resources resources = activity.getResources();
        String label = resources.getString(activity.getApplicationInfo().labelRes);
        int color = android.support.v4.content.ContextCompat.getColor(activity, R.color.theme_primary);
        if (taskIcon == null) {
            taskIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_stat_notification);
        }

        activity.setTaskDescription(new ActivityManager.TaskDescription(label, taskIcon, color));
    }
}
