/*
 * Debug screen that shows the API root page, with its host passed through DitoApi.onServer, in the
 * shared web layout. Views are bound before setupWebView and loadUrl use them. Offline, nothing
 * loads, and load errors are only logged. Pressing back only steps the web view's history and
 * never closes the activity itself.
 */
package com.soldelia.ebokus.app;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.soldelia.ebokus.R;
import com.soldelia.ebokus.api.DitoApi;
import com.soldelia.ebokus.util.Logg;

public class DebugActivity extends AbstractWebActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.web_layout);

        loadingIndicator = (ProgressBar) findViewById(R.id.web_progressbar);
        mWebView = (WebView) findViewById(R.id.web_view);

        setupWebView();
        setExpectJSPageLoadedCallback(false);
        loadUrl();
    }

    @Override
    public void onBackPressed() {
        mWebView.goBack();
    }

    @Override
    void loadUrl() {
        if (app.getPhoneInfo().isConnected()) {
            mWebView.loadUrl(DitoApi.onServer("http://api-host.example/api/root/"));
        }
    }

    @Override
    void errorPageRecieved(WebView view, int errorcode, String description, String failingUrl) {
        Logg.e("Errorpage received");
    }

}
