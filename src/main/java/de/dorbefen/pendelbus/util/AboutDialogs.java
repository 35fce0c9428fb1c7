/*
 * Builds the app's about, feedback and licence dialogs, plus the text and version helpers the
 * about dialog uses. showAboutDialog and showFeedbackDialog each run one fragment transaction that
 * removes any earlier fragment under the same tag, adds a back-stack entry and shows a new dialog.
 * The about dialog puts getAppLabel and shortenVersion into its title, and uses linkifySpan so the
 * "terms" link in its HTML body starts an in-app screen instead of following a URL. showLicenses
 * registers an extra licence description with the licences dialog library, then builds that dialog
 * from a raw notices resource.
 */
package de.dorbefen.pendelbus.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import de.dorbefen.pendelbus.R;
import de.dorbefen.pendelbus.ui.TermsActivity;
import de.psdev.licensesdialog.LicenseResolver;
import de.psdev.licensesdialog.LicensesDialog;
import de.psdev.licensesdialog.licenses.License;

public class AboutDialogs {

    /**
     * Finds the first URLSpan whose URL equals linkName, ignoring case, and puts a ClickableSpan
     * that runs action over the same character range. The spannable is changed in place and also
     * returned, so the call can be chained. If no span matches, the text comes back unchanged, and
     * any further matching spans after the first are left alone. For example, an anchor with href
     * "terms" in HTML passed through Html.fromHtml gives a URLSpan whose URL is "terms".
     */
    public static <T extends Spannable> T linkifySpan(T spannable, String linkName,
                                        final Runnable action) {
        URLSpan urlSpan = findUrlSpan(spannable, linkName);
        if (urlSpan != null) {
            // Start and end are read before removal, because a span that is no longer attached
            // reports -1 for its range.
            int spanStart = spannable.getSpanStart(urlSpan);
            int spanEnd = spannable.getSpanEnd(urlSpan);
            spannable.removeSpan(urlSpan);

            ClickableSpan replacementSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    action.run();
                }
            };
            spannable.setSpan(replacementSpan, spanStart, spanEnd, 0);
        }
        return spannable;
    }

    /**
     * Scans every URLSpan over the whole text in order and returns the first case-insensitive
     * match, or null when there is none.
     */
    private static URLSpan findUrlSpan(Spannable spannable, String linkName) {
        final URLSpan[] urlSpans = spannable.getSpans(0, spannable.length(), URLSpan.class);
        for (final URLSpan urlSpan : urlSpans) {
            if (urlSpan.getURL().equalsIgnoreCase(linkName)) {
                return urlSpan;
            }
        }
        return null;
    }

    /**
     * Resolves the label through the string resource id stored in the application info, so the
     * label follows the current locale.
     */
    public static String getAppLabel(Context context) {
        return context.getString(context.getApplicationInfo().labelRes);
    }

    // Keeps only the first maxSegments dot-separated parts of the version name,
    // plus anything from the first space on.
    public static String shortenVersion(Context context, int maxSegments) {
        String appVersion = AppUpdater.getVersionName(context);
        if (maxSegments > 0) {
            int i = 0;
            int lastDot = 0;
            // The search starts at lastDot + 1, so a dot at index 0 is never counted. For "1.2.3
            // beta" with maxSegments 2, the first pass finds index 1 and the second finds index 3,
            // which gives "1.2" plus " beta". For "1.2", the second search returns -1 and the
            // version is kept whole. A maxSegments of 0 or less also returns the full version.
            while (i < maxSegments && lastDot >= 0) {
                lastDot = appVersion.indexOf('.', lastDot + 1);
                i++;
            }

            // i == maxSegments means the loop ran to the end, and lastDot > 0 means the last
            // search still found a dot; only then is anything cut.
            if (lastDot > 0 && i == maxSegments) {
                int firstSpace = appVersion.indexOf(' ');
                String firstPart = appVersion.substring(0, lastDot);
                String maybePostfix = firstSpace > 0 ? appVersion.substring(firstSpace) : "";
                appVersion = firstPart + maybePostfix;
            }
        }
        return appVersion;
    }

    /**
     * show(ft, tag) commits the given transaction, so the removal of the old dialog, the
     * back-stack entry and the new dialog all take effect together.
     */
    public static void showAboutDialog(Activity activity) {
        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("dialog_about");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        AboutDialog aboutFragment = new AboutDialog();
        aboutFragment.show(ft, "dialog_about");
    }

    /**
     * Works the same way as showAboutDialog, under the tag "dialog_feedback".
     */
    public static void showFeedbackDialog(Activity activity) {
        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("dialog_feedback");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        FeedbackDialog feedbackFragment = new FeedbackDialog();
        feedbackFragment.show(ft, "dialog_feedback");
    }

    /**
     * Registers the extra licence on every call, before building. The dialog lists the raw notices
     * resource and also the licences library's own licence.
     */
    public static void showLicenses(Activity activity) {
        LicenseResolver.registerLicense(new LicenseProvider());
        new LicensesDialog.Builder(activity).setTitle(R.string.pref_licences_title).setNotices(R.raw.notices).setIncludeOwnLicense(true).build().show();
    }

    /**
     * Shows the app name and the version cut to two segments as an HTML title, and a body whose
     * "terms" link opens TermsActivity. The only button just dismisses the dialog.
     */
    public static class AboutDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            String appName = getAppLabel(getActivity());
            String shortVersion = shortenVersion(getActivity(), 2);

            LayoutInflater layoutInflater = getActivity().getLayoutInflater();
            View dialogLayout = layoutInflater.inflate(R.layout.dialog_about, null);
            TextView titleTextView = (TextView) dialogLayout.findViewById(R.id.app_name_and_version);
            CharSequence title = Html.fromHtml(getString(R.string.title_about, appName, shortVersion));
            titleTextView.setText(title);

            TextView aboutBodyTextView = (TextView) dialogLayout.findViewById(R.id.about_body);
            // Wrapped in a SpannableString so linkifySpan gets a Spannable whose spans it can
            // remove and add.
            Spannable bodySpan = new SpannableString(Html.fromHtml(getString(R.string.about_body)));
            CharSequence aboutBody = linkifySpan(bodySpan, "terms", new Runnable() {
                @Override
                public void run() {
                    TermsActivity.start(getActivity());
                }
            });
            aboutBodyTextView.setText(aboutBody);
            // Without a movement method the TextView would not pass taps on to the ClickableSpan.
            aboutBodyTextView.setMovementMethod(new LinkMovementMethod());

            return new AlertDialog.Builder(getActivity())
                    .setView(dialogLayout)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
        }
    }

    /**
     * Offers two items. The position passed to onClick is the index into menu, so the switch cases
     * must stay in the same order as the array.
     */
    public static class FeedbackDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String[] menu = {
                    getString(R.string.feedback_dlg_btn_send_mail),
                    getString(R.string.feedback_dlg_btn_play_store),
            };

            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.navdrawer_item_feedback)
                    .setItems(menu, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    AppUpdater.sendFeedbackMail(getActivity());
                                    break;
                                case 1:
                                    AppUpdater.openPlayStore(getActivity());
                                    break;
                            }
                            // The dialog is dismissed after either action, and also for any
                            // position not handled by the switch.
                            dialog.dismiss();
                        }
                    })
                    .create();
        }
    }

    /**
     * Describes one licence to the licences dialog. Summary and full text are both read from the
     * same raw resource, and the version is empty.
     */
    private static class LicenseProvider extends License {
        @Override
        public String getName() {
            return "BSD, part MIT and Apache 2.0";
        }

        @Override
        public String readSummaryTextFromResources(Context context) {
            return getContent(context, R.raw.glide_license);
        }

        @Override
        public String readFullTextFromResources(Context context) {
            return getContent(context, R.raw.glide_license);
        }

        @Override
        public String getVersion() {
            return "";
        }

        @Override
        public String getUrl() {
            return "https://github.com/bumptech/glide/blob/master/LICENSE";
        }
    }
}
