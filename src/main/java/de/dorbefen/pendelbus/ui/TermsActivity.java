/*
 * Shows the bundled terms page, either as a full WebPageActivity screen or as a dialog. The dialog
 * wraps a WebView that loads the same asset page and closes on OK.
 */
package de.dorbefen.pendelbus.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;

import de.dorbefen.pendelbus.R;

public class TermsActivity extends WebPageActivity {

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, TermsActivity.class));
    }

    public static void showTermsDialog(Activity activity) {
        final FragmentManager fm = activity.getFragmentManager();
        final FragmentTransaction transaction = fm.beginTransaction();
        final Fragment fragment = fm.findFragmentByTag("dialog_eula");
        // A dialog already shown under the same tag is removed first, so the terms never appear
        // twice.
        if (fragment != null) {
            transaction.remove(fragment);
        }
        // Adding to the back stack lets Back remove the dialog like any other back-stack entry.
        transaction.addToBackStack(null);

        final TermsDialogFragment dialog = new TermsDialogFragment();
        // show adds the dialog to the transaction and commits it.
        dialog.show(transaction, "dialog_eula");
    }

    @Override
    String getUrl() {
        // The same asset page is used by TermsDialogFragment.
        return "file:///android_asset/terms.html";
    }

    public static class TermsDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final WebView wv = new WebView(getActivity());
            // Color 0 is fully transparent, so the dialog background shows through the page.
            wv.setBackgroundColor(0);
            wv.loadUrl("file:///android_asset/terms.html");

            return new AlertDialog.Builder(getActivity())
                    .setView(wv)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .create();
        }
    }
}
