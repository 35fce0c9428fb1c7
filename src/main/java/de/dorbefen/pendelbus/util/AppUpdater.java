/*
 * Static helpers that start other apps from an activity: the mail composer for feedback and the
 * store page, plus a version lookup used in the mail subject.
 */
package de.dorbefen.pendelbus.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import de.dorbefen.pendelbus.R;

/**
 * Version name, feedback mail and the app's store page.
 */
public class AppUpdater {

    /**
     * Reads the installed package's versionName; when the package cannot be found, the empty
     * string is returned instead.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static void sendFeedbackMail(Activity activity) {
        // ACTION_SENDTO with a mailto URI limits the choice to mail apps; the subject is formatted
        // from the app label and the version name.
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + activity.getString(R.string.feedback_mail_address)));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.feedback_subject,
                AboutDialogs.getAppLabel(activity), getVersionName(activity)));
        activity.startActivity(intent);
    }

    /**
     * Opens the store app on this package, or the store's web page where no store app is there.
     */
    public static void openPlayStore(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            // The market scheme is tried first; only when no activity can handle it is the store's
            // https page opened in its place.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static void promptUpdate(Activity activity) {
        // The toast is shown first, so the hint is still visible while the store opens.
        Toast.makeText(activity, R.string.update_info, Toast.LENGTH_LONG).show();
        openPlayStore(activity);
    }
}
