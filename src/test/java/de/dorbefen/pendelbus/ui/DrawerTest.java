/*
 * Drives RideScheduleActivity's navigation drawer by calling onNavigationItemSelected directly,
 * idles the main looper, then reads the started intent from the activity's shadow. Main items such
 * as the map replace the schedule and finish it; the others start on top and leave it running. The
 * dialog tests find DialogFragments by tag and read or click their views. The last test builds the
 * map and network screens and compares the station names they show.
 */
package de.dorbefen.pendelbus.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


import de.dorbefen.pendelbus.R;
import de.dorbefen.pendelbus.StartApp;
import de.dorbefen.pendelbus.TestData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The navigation drawer of the schedule, and the screens and dialogs it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private RideScheduleActivity activity;

    @Before
    public void setUp() {
        // Opens the schedule with the clock at 6:00.
        activity = TestData.openScheduleAt(6, 0);
    }

    private Intent select(int itemId) {
        NavigationView navigation = activity.findViewById(R.id.navigation_view);
        // Called directly rather than through a tap, so the drawer doesn't have to be opened or
        // animated.
        activity.onNavigationItemSelected(navigation.getMenu().findItem(itemId));
        // Runs main-looper work due within the next 300 ms, so a launch posted with a short delay
        // has happened before the intent is read.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        // getNextStartedActivity consumes the intent, so each call returns only what this
        // selection started, or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    private String dialogText(String tag, int id) {
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void mainItemsReplaceTheScreen() {
        Intent maps = select(R.id.navigation_item_maps);

        assertEquals(MapActivity.class.getName(), maps.getComponent().getClassName());
        // Finishing the schedule is what makes the map replace it rather than open on top.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherItemsOpenOnTop() {
        assertEquals(SettingsActivity.class.getName(), select(R.id.navigation_item_settings).getComponent().getClassName());
        Intent tracking = select(R.id.navigation_item_tracking);
        assertEquals(TrackingBussesActivity.class.getName(), tracking.getComponent().getClassName());
        // The bike item opens an ACTION_VIEW intent and announces it with a toast.
        Intent bikes = select(R.id.navigation_item_probike);
        assertEquals(Intent.ACTION_VIEW, bikes.getAction());
        assertEquals("Fahrradverleih wird im Browser geöffnet", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        TrackingBussesActivity page = Robolectric.buildActivity(TrackingBussesActivity.class, tracking).setup().get();
        // The page adds its WebView as the first child of root_container.
        WebView webView = (WebView) ((android.view.ViewGroup) page.findViewById(R.id.root_container)).getChildAt(0);
        assertEquals("http://bus-tracking.example/map", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aboutShowsNameVersionAndATermsLink() {
        select(R.id.navigation_item_about);

        assertEquals("Pendelbus 1.9", dialogText("dialog_about", R.id.app_name_and_version));
        TextView body = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog_about"))
                .getDialog().findViewById(R.id.about_body);
        android.text.Spanned text = (android.text.Spanned) body.getText();
        // The first ClickableSpan in the about text is the terms link; clicking it must start
        // TermsActivity.
        text.getSpans(0, text.length(), android.text.style.ClickableSpan.class)[0].onClick(body);
        assertEquals(TermsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        WebView webView = (WebView) ((android.view.ViewGroup) terms.findViewById(R.id.root_container)).getChildAt(0);
        assertEquals("file:///android_asset/terms.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void feedbackOffersMailAndStore() {
        select(R.id.navigation_item_feedback);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog)
                ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog_feedback")).getDialog();

        // Position 0 in the dialog's list is the mail option.
        dialog.getListView().performItemClick(null, 0, 0);

        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@dorbefen.de", mail.getDataString());
        assertEquals("Feedback zu Pendelbus 1.9.9", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void mapAndNetworkShowTheStations() {
        // Both screens must list the same five stations in the same order; the screen's simple
        // name is the assertion message, so a failure names the screen.
        for (Class<? extends Activity> screen : new Class[]{MapActivity.class, NetworkActivity.class}) {
            Activity plan = Robolectric.buildActivity(screen).setup().get();
            // Lets pending loads finish before the texts are collected.
            TestData.settle();
            StringBuilder texts = new StringBuilder();
            StartApp.collectTexts(plan.findViewById(R.id.root_container), texts);
            assertEquals(screen.getSimpleName(),
                    "  Hauptbahnhof\n  Marktplatz\n  Forschungszentrum\n  Werkpark\n  Campus\n", texts.toString());
        }
    }
}
