/*
 * Starts the app through StartApp.launch with no preferences set. It checks that the launcher
 * hands over to the welcome screen and that the screen's main text contains the checked word.
 */
package de.dorbefen.pendelbus;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.dorbefen.pendelbus.ui.WelcomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @Test
    public void launcherShowsWelcomeWhileTermsAreNotAccepted() throws Exception {
        Activity activity = StartApp.launch();

        assertEquals(WelcomeActivity.class, activity.getClass());
        TextView mainText = activity.findViewById(R.id.welcome_main_text);
        assertTrue(mainText.getText().toString().contains("Nutzungsbedingungen"));
    }
}
