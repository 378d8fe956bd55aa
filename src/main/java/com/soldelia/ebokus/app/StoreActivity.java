/*
 * Shows the shop's store page in a WebView, with the tab bar on top. onCreate sets the layout and
 * assigns the web view and progress bar kept by AbstractWebActivity, which loadUrl then uses. It
 * wires the tab bar's login/logout button to the session. onResume makes the button match the
 * session again each time the screen returns.
 */
package com.soldelia.ebokus.app;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.soldelia.ebokus.api.DitoApi;
import com.soldelia.ebokus.R;
import com.soldelia.ebokus.util.Logg;
import com.soldelia.ebokus.view.DitoTabBar;

/**
 * The shop's web pages on dito_web_host, with the tab bar.
 */
public class StoreActivity extends AbstractWebActivity {
    private static final String STORE_URL = "/store.do";

    private DitoTabBar mTabBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.store);

        loadingIndicator = (ProgressBar) findViewById(R.id.web_progressbar);
        mWebView = (WebView) findViewById(R.id.web_view);

        mTabBar = (DitoTabBar) findViewById(R.id.tab_container);
        mTabBar.setHostActivity(this);
        mTabBar.setOnLoginLogoutClickListener(new DitoTabBar.OnLoginLogoutClickListener() {
            @Override
            public void onLoginLogoutClick() {
                // Logged in: logs out and updates the tab at once. Logged out: opens the login
                // dialog, and onResume refreshes the tab afterwards.
                if (sessionHandler.isLoggedIn()) {
                    logout();
                    mTabBar.setLoggedIn(false);
                } else {
                    LoginDialog.show(StoreActivity.this);
                }
            }
        });

        setupWebView();
        setExpectJSPageLoadedCallback(false);
        loadUrl();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The session may have changed while this screen was away, for example through the login
        // dialog.
        mTabBar.setLoggedIn(sessionHandler.isLoggedIn());
    }

    @Override
    void loadUrl() {
        // Without a connection nothing is loaded, and the web view keeps what it showed before.
        if (app.getPhoneInfo().isConnected()) {
            // The page's address is whatever DitoApi.onServer gives for the dito_web_host string,
            // followed by "/store.do".
            mWebView.loadUrl(DitoApi.onServer(getString(R.string.dito_web_host)) + STORE_URL);
        }
    }

    @Override
    void errorPageRecieved(WebView view, int errorCode, String description, String failingUrl) {
        // Failures are only logged; no error page is shown here.
        Logg.e("Store page failed: " + errorCode + " " + description);
    }
}
