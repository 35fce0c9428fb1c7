/*
 * Wraps the root view of the ReminderAdvanceSheet fragment that a FragmentActivity currently holds
 * in its support fragment manager, so tests can read the sheet's option labels and click one by
 * its text. Both methods take every direct child of that root to be a TextView.
 */
package de.dorbefen.pendelbus.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import de.dorbefen.pendelbus.util.ReminderHelper;

/**
 * The advance bottom sheet that the snackbar's action opened.
 */
final class ReminderHelperSheet {

    private final ViewGroup content;

    private ReminderHelperSheet(ViewGroup content) {
        this.content = content;
    }

    /**
     * Returns a wrapper for the first matching fragment; with none it throws AssertionError, so
     * the test fails at the lookup.
     */
    static ReminderHelperSheet of(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ReminderHelper.ReminderAdvanceSheet) {
                return new ReminderHelperSheet((ViewGroup) fragment.getView());
            }
        }
        throw new AssertionError("no advance sheet shown");
    }

    /**
     * Labels in child order, formatted by List.toString, e.g. "[5 Minuten, 10 Minuten]".
     */
    String texts() {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            texts.add(((TextView) content.getChildAt(i)).getText().toString());
        }
        return texts.toString();
    }

    /**
     * Clicks the first child whose text matches exactly and stops; throws AssertionError when no
     * child matches.
     */
    void click(String text) {
        for (int i = 0; i < content.getChildCount(); i++) {
            if (text.equals(((TextView) content.getChildAt(i)).getText().toString())) {
                content.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }
}
