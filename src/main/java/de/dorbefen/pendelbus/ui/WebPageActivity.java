/*
 * Subclasses supply only the URL. getUrl is called during onCreate, after the layout is set, so it
 * must not depend on later lifecycle state. The WebView is built in code and added to the layout's
 * root container.
 */
package de.dorbefen.pendelbus.ui;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.dorbefen.pendelbus.R;

/**
 * Shows the page of getUrl() in a WebView below the toolbar, with the navigation drawer.
 */
public abstract class WebPageActivity extends NavigationActivity {

    abstract String getUrl();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_singlepane_empty);
        WebView webView = new WebView(this);
        ((ViewGroup) findViewById(R.id.root_container)).addView(webView);
        webView.loadUrl(getUrl());
    }
}
