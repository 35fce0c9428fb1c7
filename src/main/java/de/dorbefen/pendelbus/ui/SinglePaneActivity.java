package de.dorbefen.pendelbus.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.dorbefen.pendelbus.R;

/**
 * Base class for activities that show a single fragment. Such activities can provide an explicit
 * layout ID through {@link #getContentLayout()} to use as their content view.
 */
public abstract class SinglePaneActivity extends NavigationActivity {

    private Fragment fragment;

    protected abstract Fragment createFragment();

    /**
     * Subclasses may override this to change the activity container layout, or replace it with
     * their own entirely.
     *
     * @return the layout ID of a baseline activity container layout or a more derivative one
     */
    protected int getContentLayout() {
        return R.layout.activity_singlepane_empty;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title comes from EXTRA_TITLE when given, otherwise the activity's own title.
        setContentView(getContentLayout());
        final String title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
        setTitle(title == null ? getTitle() : title);

        // On first creation the fragment is created and added. After a restore, the fragment
        // manager has already recreated it, so it is only looked up by the "single_pane" tag.
        if (savedInstanceState == null) {
            fragment = createFragment();
            // Intent URI and extras are merged into any arguments the fragment set itself. Intent
            // extras win on equal keys.
            fragment.setArguments(mergeIntentExtras(fragment.getArguments(), getIntent()));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.root_container, fragment, "single_pane")
                    .commit();
        } else {
            fragment = getSupportFragmentManager().findFragmentByTag("single_pane");
        }
    }
}
