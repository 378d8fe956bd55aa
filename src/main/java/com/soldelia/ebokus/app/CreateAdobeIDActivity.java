/*
 * Shows an external account-creation web page in the shared web layout, on top of
 * AbstractWebActivity's web view handling. onCreate binds the progress bar and web view before
 * setupWebView and loadUrl use them. Offline, nothing is loaded, and load errors are only logged.
 */
package com.soldelia.ebokus.app;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.soldelia.ebokus.R;
import com.soldelia.ebokus.util.Logg;

public class CreateAdobeIDActivity extends AbstractWebActivity {

    private static final String AdobeIDAccountCreationUrl = "http://accounts.adobe.com/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.web_layout);

        loadingIndicator = (ProgressBar) findViewById(R.id.web_progressbar);
        mWebView = (WebView) findViewById(R.id.web_view);

        setupWebView();
        setExpectJSPageLoadedCallback(false);
        loadUrl();
    }

    @Override
    void loadUrl() {
        if (app.getPhoneInfo().isConnected()) {
            mWebView.loadUrl(AdobeIDAccountCreationUrl);
        }
    }

    @Override
    void errorPageRecieved(WebView view, int errorcode, String description, String failingUrl) {
        Logg.e("Errorpage received");
    }

    @Override
    public void onBackPressed() {
        // Back never steps through web history here; it closes the screen with result code 1 for
        // the caller.
        setResult(1);
        finish();
    }
}
