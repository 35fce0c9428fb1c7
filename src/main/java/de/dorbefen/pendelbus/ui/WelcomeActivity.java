/*
 * Gate screen that asks the user to accept the terms of use before the app's drawer screens can be
 * used. The welcome text comes from an HTML string resource. Its "terms" and "contact" parts are
 * made tappable to open the terms dialog and the feedback dialog. Accepting records this and opens
 * the ride schedule. Declining clears acceptance and closes the screen, so NavigationActivity
 * shows this screen again on the next start.
 */
package de.dorbefen.pendelbus.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import de.dorbefen.pendelbus.R;
import de.dorbefen.pendelbus.util.AboutDialogs;
import de.dorbefen.pendelbus.util.AppPreferences;
import de.dorbefen.pendelbus.util.DataBootstrapService;

public class WelcomeActivity extends Activity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);
        TextView mainText = (TextView) findViewById(R.id.welcome_main_text);

        String label = getString(R.string.welcome_main_text);
        // Html.fromHtml turns the resource's markup into styled text before the two tappable spans
        // are added.
        SpannableString spannableString = new SpannableString(Html.fromHtml(label));
        spannableString = AboutDialogs.linkifySpan(spannableString, "terms", new Runnable() {
            @Override
            public void run() {
                TermsActivity.showTermsDialog(WelcomeActivity.this);
            }
        });
        spannableString = AboutDialogs.linkifySpan(spannableString, "contact", new Runnable() {
            @Override
            public void run() {
                AboutDialogs.showFeedbackDialog(WelcomeActivity.this);
            }
        });
        mainText.setText(spannableString);
        // Without LinkMovementMethod the TextView would not pass taps to the clickable spans.
        mainText.setMovementMethod(new LinkMovementMethod());

        findViewById(R.id.button_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Acceptance is stored before the schedule opens, so NavigationActivity's check
                // passes there.
                AppPreferences.acceptTos(WelcomeActivity.this);
                final Intent intent = new Intent(WelcomeActivity.this, RideScheduleActivity.class);
                startActivity(intent);
                // Finishing keeps this screen off the back stack under the schedule.
                finish();
            }
        });

        findViewById(R.id.button_decline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Clearing the flag means any later NavigationActivity start sends the user back
                // here.
                AppPreferences.clearTosAccepted(WelcomeActivity.this);
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The data bootstrap is triggered on every resume, even before the terms are accepted.
        DataBootstrapService.BootstrapTrigger.trigger(this);
    }
}
