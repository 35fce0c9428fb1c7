/*
 * Base activity for screens that share a navigation drawer and toolbar. onCreate sends users who
 * have not accepted the terms to WelcomeActivity and fetches the sync account. setContentView
 * binds the toolbar as the action bar, and onPostCreate wires up the drawer after the subclass has
 * set its layout. A drawer selection switches screens through navigateTo. For the main group, the
 * switch is delayed while the content fades out, and the current activity is finished so that main
 * screens do not pile up. Each onResume triggers the data bootstrap.
 */
package de.dorbefen.pendelbus.ui;

import android.accounts.Account;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import de.dorbefen.pendelbus.R;
import de.dorbefen.pendelbus.util.AboutDialogs;
import de.dorbefen.pendelbus.util.AppPreferences;
import de.dorbefen.pendelbus.util.DataBootstrapService;
import de.dorbefen.pendelbus.util.SyncAccount;
import de.dorbefen.pendelbus.util.TaskDescriptionHelper;

public abstract class NavigationActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Created in onCreate and used only to delay navigation after a drawer selection.
     */
    private Handler handler;

    /**
     * Filled from SyncAccount in onCreate; until then getAccount returns null.
     */
    private Account account;

    private Toolbar toolbar;

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    /**
     * Builds fragment arguments from an intent. A null bundle becomes a new empty one, and a null
     * intent returns the bundle unchanged. The intent's data URI is stored under "_uri", then all
     * intent extras are copied in. For example, arguments {a=1} with data U and extras {b=2}
     * become {a=1, _uri=U, b=2}.
     */
    public static Bundle mergeIntentExtras(Bundle extras, final Intent intent) {
        if (extras == null) {
            extras = new Bundle();
        }
        if (intent == null) {
            return extras;
        }

        final Uri data = intent.getData();
        if (data != null) {
            extras.putParcelable("_uri", data);
        }

        final Bundle intentExtras = intent.getExtras();
        if (intentExtras != null) {
            // putAll runs after the URI is stored, so an intent extra with the key "_uri" or with
            // any key already in the bundle replaces the earlier value.
            extras.putAll(intentExtras);
        }

        return extras;
    }

    /**
     * Main screens (schedule, maps, network) break out of the switch to be started and then finish
     * this activity. Every other item returns early and keeps this activity on the back stack
     * below a started activity or a dialog.
     */
    private void navigateTo(final int navigationItemId) {
        Intent intent;
        switch (navigationItemId) {
            case R.id.navigation_item_schedule:
                intent = new Intent(this, RideScheduleActivity.class);
                break;
            case R.id.navigation_item_maps:
                intent = new Intent(this, MapActivity.class);
                break;
            case R.id.navigation_item_network:
                intent = new Intent(this, NetworkActivity.class);
                break;
            case R.id.navigation_item_probike:
                Toast.makeText(this, R.string.probike_toast, Toast.LENGTH_LONG).show();
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.callabike-interaktiv.de/kundenbuchung/process.php?proc=bikesuche&f=500&stadt_id=90&boundto=filter&boundfilter=firmen590&popup=1"));
                // The link is opened through ACTION_VIEW, so whatever app handles the URI shows it
                // and this screen stays open behind it.
                startActivity(intent);
                return;
            case R.id.navigation_item_settings:
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                return;
            case R.id.navigation_item_about:
                AboutDialogs.showAboutDialog(this);
                return;
            case R.id.navigation_item_feedback:
                AboutDialogs.showFeedbackDialog(this);
                return;
            case R.id.navigation_item_tracking:
                intent = new Intent(this, TrackingBussesActivity.class);
                startActivity(intent);
                return;
            default:
                timber.log.Timber.e("Unsupported navigation item %s.", navigationItemId);
                return;
        }

        // Only the three main screens reach this point; finishing here swaps the screen instead of
        // stacking it.
        startActivity(intent);
        finish();
    }

    protected void hideDebugMenuItem(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.menu_debug);
        if (item != null) {
            item.setVisible(false);
        }
    }

    public Account getAccount() {
        return account;
    }

    /**
     * The toolbar is looked up lazily and installed as the support action bar once. If the layout
     * has no toolbar, null is returned and the lookup is repeated on the next call.
     */
    protected Toolbar getToolbar() {
        if (toolbar == null) {
            toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }

        return toolbar;
    }

    /**
     * The default -1 matches no menu item, so nothing is checked; subclasses return their own
     * drawer item id to mark the current screen.
     */
    protected int getCheckedNavigationItem() {
        return -1;
    }

    protected void setupDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.navigation_view);

        // Layouts without a drawer stop here, which is why isDrawerOpen and closeDrawer check
        // drawerLayout for null.
        if ((drawerLayout == null) || (navigationView == null)) {
            return;
        }

        AboutDialogs.getAppLabel(NavigationActivity.this);
        AboutDialogs.shortenVersion(NavigationActivity.this, 2);
        navigationView.setNavigationItemSelectedListener(this);

        final MenuItem item = navigationView.getMenu().findItem(getCheckedNavigationItem());
        if (item != null) {
            item.setChecked(true);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // open the drawer once so the user learns about it
        if (!AppPreferences.isWelcomeDone(this)) {
            // The flag is stored before the drawer opens, so the drawer opens by itself only on
            // the first run.
            AppPreferences.markWelcomeDone(this);
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    protected boolean isDrawerOpen() {
        return (drawerLayout != null) && drawerLayout.isDrawerOpen(Gravity.START);
    }

    protected void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and only leaves the activity when the drawer is closed.
        if (isDrawerOpen()) {
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TaskDescriptionHelper.applyTaskDescription(this);

        // finish only schedules the close, so the rest of onCreate still runs and the handler and
        // account are set even when the welcome screen is shown.
        if (!AppPreferences.isTosAccepted(this)) {
            Intent welcome = new Intent(this, WelcomeActivity.class);
            startActivity(welcome);
            finish();
        }

        handler = new Handler();

        account = SyncAccount.getAccount(this);
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // Choosing the screen that is already shown only closes the drawer.
        if (menuItem.getItemId() == getCheckedNavigationItem()) {
            closeDrawer();
            return true;
        }

        if (menuItem.isCheckable()) {
            menuItem.setChecked(true);
        }

        // For main items, navigation is posted 250 ms later so the drawer can close, and the 150
        // ms fade-out of the content finishes before the new screen starts and fades in.
        if (menuItem.getGroupId() == R.id.menu_group_mains) {
            final Runnable startActivity = new Runnable() {
                @Override
                public void run() {
                    navigateTo(itemId);
                }
            };

            handler.postDelayed(startActivity, 250);

            // We also fade out the current layout.
            final View contentFrame = findViewById(R.id.main_content);
            if (contentFrame != null) {
                contentFrame.animate().alpha(0f).setDuration(150);
            }
        } else {
            // non main navigation items
            navigateTo(itemId);
        }

        closeDrawer();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button shows the menu icon set in setupDrawer and opens the drawer.
                drawerLayout.openDrawer(Gravity.START);
                return true;
            // The debug item is consumed without any action.
            case R.id.menu_debug:
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Done in onPostCreate so that the subclass's onCreate has already set the layout that
        // holds the drawer and navigation view.
        setupDrawer();

        // fade in this activity's contents
        final View contentFrame = findViewById(R.id.main_content);
        if (contentFrame != null) {
            // Content starts invisible and fades in over 250 ms, matching the fade-out that runs
            // before a main navigation.
            contentFrame.setAlpha(0f);
            contentFrame.animate().alpha(1f).setDuration(250);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including a return from another screen.
        DataBootstrapService.BootstrapTrigger.trigger(this);
    }

    @Override
    public void setContentView(final int layoutResId) {
        super.setContentView(layoutResId);
        // Every layout change rebinds the toolbar, which lets subclasses call getSupportActionBar
        // right after setContentView.
        getToolbar();
    }
}
