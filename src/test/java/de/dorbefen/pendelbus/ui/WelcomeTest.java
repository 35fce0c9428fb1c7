/*
 * Robolectric tests for the welcome screen that StartApp.launch returns. Buttons are clicked as
 * views. Links inside the main text are triggered through their ClickableSpans. The tests then
 * check the stored terms acceptance, the next started activity, whether the screen is finishing,
 * and which dialog fragments are attached.
 */
package de.dorbefen.pendelbus.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import de.dorbefen.pendelbus.R;
import de.dorbefen.pendelbus.StartApp;
import de.dorbefen.pendelbus.util.AboutDialogs;
import de.dorbefen.pendelbus.util.AppPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The welcome screen the launcher shows before the terms are accepted.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    private Activity welcome;

    @Before
    public void setUp() throws Exception {
        welcome = StartApp.launch();
    }

    /**
     * Finds the span whose covered text equals the given text exactly, then idles the looper so
     * any dialog fragment it commits is attached. The cast needs the text to be a Spanned. If no
     * span matches, an AssertionError names the missing link.
     */
    private void clickLink(String text) {
        TextView mainText = welcome.findViewById(R.id.welcome_main_text);
        Spanned spanned = (Spanned) mainText.getText();
        for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
            if (spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString().equals(text)) {
                span.onClick(mainText);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no link " + text);
    }

    @Test
    public void acceptStoresAcceptanceAndOpensTheSchedule() {
        welcome.findViewById(R.id.button_accept).performClick();

        assertTrue(AppPreferences.isTosAccepted(welcome));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        // Only the target class of the started intent is checked, not its extras or flags.
        assertEquals(RideScheduleActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void declineClearsAcceptanceAndCloses() {
        // Stores acceptance first, so the test shows that decline clears it instead of relying on
        // the default.
        AppPreferences.acceptTos(welcome);

        welcome.findViewById(R.id.button_decline).performClick();

        assertFalse(AppPreferences.isTosAccepted(welcome));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void theLinksOpenTheTermsAndTheFeedbackDialogs() {
        clickLink("Nutzungsbedingungen");
        // The dialog is found by its fragment tag, so the tags used when showing the dialogs must
        // stay as asserted here.
        assertTrue(welcome.getFragmentManager().findFragmentByTag("dialog_eula") instanceof TermsActivity.TermsDialogFragment);

        clickLink("Kontakt");
        DialogFragment feedback = (DialogFragment) welcome.getFragmentManager().findFragmentByTag("dialog_feedback");
        assertTrue(feedback instanceof AboutDialogs.FeedbackDialog);
        // getDialog is only filled once the fragment has been shown, which the looper idle in
        // clickLink lets happen.
        assertTrue(feedback.getDialog().isShowing());
    }
}
