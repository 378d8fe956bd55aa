/*
 * Shows help pages in a web view, loading the online help when the device reports a connection and
 * the bundled asset page otherwise, or whenever the online page fails to load.
 */
package com.soldelia.ebokus.app;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.soldelia.ebokus.R;
import com.soldelia.ebokus.api.DitoApi;

public class HelpActivity extends AbstractWebActivity {
	private static final String ONLINE_HELP_URL=  "http://www.ebookshop.example/app/reader/help/index.html";
	public static final String ASSETS_HELP_URL = "file:///android_asset/static_html/help.html";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.web_layout);
		
		loadingIndicator = (ProgressBar)findViewById(R.id.web_progressbar);
		mWebView = (WebView)findViewById(R.id.web_view);
		
		setupWebView();
		setExpectJSPageLoadedCallback(false);
		loadUrl();
	}

	@Override
	void loadUrl() {
		// The online address is passed through DitoApi.onServer before use, while the offline
		// asset path is used as it is.
		String url=DitoApi.onServer(ONLINE_HELP_URL);
		if (checkInternetConnection()){
			mWebView.loadUrl(url);
		}else{
			mWebView.loadUrl(ASSETS_HELP_URL);
		}
	}

	private  boolean checkInternetConnection(){
		return app.getPhoneInfo().isConnected();
	}

	@Override
	void errorPageRecieved(WebView view, int errorCode, String description, String failingUrl) {
		// Don't show the online error page when offline.
		mWebView.loadUrl(ASSETS_HELP_URL);
	}
}
