/*
 * Base for activities that show the app's web pages in a WebView, which the page can call back
 * through a JavaScript object named soldelia. onCreate collects the application, the session
 * handler, the WebView cookie manager and the connectivity service. Subclasses then call
 * setupWebView and supply loadUrl and errorPageRecieved. The page reports when loading starts and
 * ends, and asks for login, logout and bookshelf actions. finishedLoading copies the session and
 * remember-me cookies into the saved authentication and swaps the spinner for the WebView. A
 * 30-second timer started in each onResume forces finishedLoading if no finish report arrives, and
 * onPause cancels it.
 */
package com.soldelia.ebokus.app;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.soldelia.ebokus.R;
import com.soldelia.ebokus.api.DitoApi;
import com.soldelia.ebokus.persistence.AdobeDRMFileHandler;
import com.soldelia.ebokus.persistence.AuthenticationSettings;
import com.soldelia.ebokus.persistence.SessionHandler;
import com.soldelia.ebokus.util.CookieParser;
import com.soldelia.ebokus.util.Logg;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Common functionality shared by the web view activities.
 */
abstract class AbstractWebActivity extends BaseActivity {

    protected SoldeliaApplication app;

    protected WebView mWebView;

    protected Handler mHandler = new Handler();

    protected SessionHandler sessionHandler;

    protected ProgressBar loadingIndicator;

    private ConnectivityManager cm;

    /**
     * Set by finishedLoading and cleared in onResume; the timer task reads it from the Timer's own
     * thread.
     */
    private boolean RecievedFinishFromServer = false;

    // Timer that fires finishedLoading in case no finished message is received from the web layer.
    private FinishedTimerTask finishedTimerTask;
    private Timer finishedTimer;
    /**
     * Static, so it is created once per process and shared by every instance of every subclass.
     */
    private static CookieSyncManager cookieSyncManager;
    CookieManager cookieManager;


    // Whether the web layer is expected to report a finished page load.
    private boolean expectPageFinishedCallback = true;


    /* *********************************************************************
     *
     * PROTECTED ACTIVITY CALLBACKS.
     *
     **********************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the first activity creates it; later instances reuse it.
        if (cookieSyncManager == null) {
            cookieSyncManager = CookieSyncManager.createInstance(this);
        }

        app = (SoldeliaApplication) getApplication();

        sessionHandler = app.getSessionHandler();

        // Android's WebView cookie store, separate from the java.net manager used by
        // HttpCookieManager.
        cookieManager = CookieManager.getInstance();

        cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    }

    /**
     * Sets cookie with the given cookie String to the givien URI.
     *
     * @param cookie The cookie to be added/used.
     * @param uri	 The URL to set the cookie on.
     */
    protected void setCookie(String cookie, String uri) {
        // The parameter order is reversed compared with the WebView call: this method takes the
        // cookie first and the URL second.
        cookieManager.setCookie(uri, cookie);
    }

    /**
     * Common webview setup; the JS layer specific web-code belongs in the individual children.
     */
    protected void setupWebView() {
        WebSettings settings = mWebView.getSettings();

        // The WebView stores no passwords or form data.
        settings.setSavePassword(false);
        settings.setSaveFormData(false);

        settings.setJavaScriptEnabled(true);

        settings.setSupportZoom(false);

        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        settings.setLoadsImagesAutomatically(true);
        settings.setJavaScriptEnabled(true);

        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);

        settings.setSupportMultipleWindows(false);

        // Errors of the page and of its HTTP answer go to the screen's own errorPageRecieved.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                errorPageRecieved(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                // Only main-frame HTTP errors are reported; a failing image or script inside the
                // page does not reach errorPageRecieved.
                if (request.isForMainFrame()) {
                    errorPageRecieved(view, response.getStatusCode(), response.getReasonPhrase(), request.getUrl().toString());
                }
            }
        });

        mWebView.setWebChromeClient(new SoldeliaWebChromeClient());

        // Page scripts reach this object as window.soldelia; on API 17 and later only its
        // JavascriptInterface methods can be called.
        mWebView.addJavascriptInterface(new SoldeliaJavaScriptInterface(), "soldelia");
    }

    /**
     * Pass false for pages that never call onfinished; onProgressChanged then ends loading when
     * progress reaches 100.
     */
    protected void setExpectJSPageLoadedCallback(boolean expect) {
        this.expectPageFinishedCallback = expect;
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        // The flag is reset and a new Timer is built on every resume, because a cancelled Timer
        // cannot schedule again.
        RecievedFinishFromServer = false;
        finishedTimerTask = new FinishedTimerTask();
        finishedTimer = new Timer();
        // 1000 * 30 is 30,000 ms. If no finish report arrives within 30 seconds, the task calls
        // finishedLoading itself.
        finishedTimer.schedule(finishedTimerTask, 1000 * 30);
        super.onResume();

        // The page is loaded here only when logged out. History and all WebView cookies are wiped
        // first, so nothing from an earlier session carries over.
        if (!app.isLoggedIn()) {
            // Paranoid clean
            mWebView.clearHistory();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();

            loadUrl();
        }

    }

    /**
     * Subclasses load their start page here; onResume calls it only when the app is not logged in.
     */
    abstract void loadUrl();

    /**
     * Receives both load errors and main-frame HTTP errors; for an HTTP error, errorCode holds the
     * status code.
     */
    abstract void errorPageRecieved(WebView view, int errorCode, String description, String url);

    @Override
    protected void onPause() {
        // Cancels the fallback timer so that no scheduled run fires after the activity is paused.
        finishedTimer.cancel();
        super.onPause();
    }

    /**
     * Starts the {@link BookShelfSyncService} to synchronize the bookshelf.
     */
    private void syncBookshelf() {
		Intent syncIntent = new Intent(this, BookShelfSyncService.class);
		startService(syncIntent);
    }

    /**
     * Callback called from the JS Layer
     */
    protected void onLoginSuccess(String userName, String sessionId) {
        // Reads the WebView's cookies for the current page and extracts the remember-me value,
        // which is saved with the user name and session id.
        String pageCookies = cookieManager.getCookie(mWebView.getUrl());
        String remembermecookie = CookieParser.getCookieValueFromKey(AuthenticationSettings.SPRING_SECURITY_REMEMBER_ME_COOKIE, pageCookies);
        AuthenticationSettings settings = new AuthenticationSettings(userName, sessionId, remembermecookie);
        app.saveAuthentication(settings);

        // The order is: save the credentials, set the user, clear local data, rebuild the DRM
        // files, then broadcast AUTHENTICATION_CHANGED_ACTION so listeners see the new login.
        app.setCurrentUser(userName);
        app.clearDatabase();

        setupAuthorization(userName);

        sendBroadcast(new Intent(LoginDialog.AUTHENTICATION_CHANGED_ACTION));
    }

    /**
     * Sets up the Adobe DRM authentication files for the user.
     */
    private void setupAuthorization(String username) {

        // Old DRM files are removed first so that only the new user's files remain; on any failure
        // the folder is emptied again.
        try {
            AdobeDRMFileHandler.removeFilesInAdobeDigitalEditionsFolder();
            AdobeDRMFileHandler.setupAdobeDrmAuthenticationFiles(username, app);
        } catch (Exception e) {
            // Clean up whatever was left behind on failure
            AdobeDRMFileHandler.removeFilesInAdobeDigitalEditionsFolder();
        }
    }

    protected void startedLoading() {
        // runOnUiThread runs the work at once when already on the UI thread. The WebView stays
        // invisible until finishedLoading shows it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingIndicator.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Stores the current session cookies if logged in and shows the web view.
     */
    protected void finishedLoading() {

        // Marks the load as finished, so the fallback timer task does nothing when it fires.
        RecievedFinishFromServer = true;

        // Each cookie found replaces the stored value, and a missing cookie leaves the stored
        // value unchanged. The settings are saved in either case.
        if (sessionHandler.isLoggedIn()) {
            String pageCookies = cookieManager.getCookie(mWebView.getUrl());
            String remembermecookie = CookieParser.getCookieValueFromKey(AuthenticationSettings.SPRING_SECURITY_REMEMBER_ME_COOKIE, pageCookies);

            AuthenticationSettings authSettings = sessionHandler.getAuthenticationPrefs();
            if (remembermecookie != null) {
                authSettings.updateRememberMeCookie(remembermecookie);
            }

            String jSessionId = CookieParser.getCookieValueFromKey(AuthenticationSettings.COOKIE_NAME_SESSION, pageCookies);
            if (jSessionId != null) {
                authSettings.updateJsessionCookie(jSessionId);
            }

            app.saveAuthentication(authSettings);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingIndicator.setVisibility(View.INVISIBLE);
                mWebView.setVisibility(View.VISIBLE);
                mWebView.requestFocus(View.FOCUS_DOWN);
            }
        });
    }

    protected void openNightstandView() {
        // The app is marked unsynchronized before MainActivity starts, after a two-second wait;
        // this screen then closes.
        app.setState(SoldeliaApplication.AppState.UNSYNCHRONIZED);
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
        }

        Intent myIntent = new Intent(AbstractWebActivity.this, MainActivity.class);
        startActivity(myIntent);

        AbstractWebActivity.this.finish();
    }

    /**
     * This is fired from the JS layer, we need to clear data and session...
     */
    protected void logout() {
        // Clears history, the saved authentication, all WebView cookies and the local database.
        // finishedLoading then hides the spinner and shows the WebView again.
        mWebView.clearHistory();
        app.deleteAuthentication();
        cookieManager.removeAllCookie();
        cookieManager.removeSessionCookie();
        app.clearDatabase();
        finishedLoading();
    }

    /**
     * Whether the page shown is one of the app's own web host. Only such a page may log in, log
     * out, open the shelf or sync through the JavaScript object.
     */
    private boolean isOwnPage() {
        // Only host names are compared: the configured web host, passed through DitoApi.onServer,
        // against the host of the WebView's current URL. A null URL becomes the text null, which
        // has no host, so the check fails.
        String host = Uri.parse(DitoApi.onServer(getString(R.string.dito_web_host))).getHost();
        return host.equals(Uri.parse(String.valueOf(mWebView.getUrl())).getHost());
    }

    private boolean isOnline() {
        // True only when there is an active network and it reports itself connected.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * this task checks if we have gotten a finished-callback from the browser layer...
     */
    private class FinishedTimerTask extends TimerTask {
        /**
         * Runs on the Timer's thread, so finishedLoading is posted to the UI thread.
         */
        @Override
        public void run() {
            if (!RecievedFinishFromServer) {
                Logg.d("Didn't recieve callback trigging onfinished manually");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishedLoading();
                    }
                });
            }
        }
    }

    /**
     * This class does handles aggregation of JS javascripts calls at a single point,
     * any responsive behavior should be located in a single place.
     */
    final class SoldeliaJavaScriptInterface {

        /**
         * Simply pass the values to the parent activity
         */
        @JavascriptInterface
        public void setLoginCookie(final String userName, final String jSessionId) {
            // Every method posts its work to the UI thread, and the page check runs there against
            // the URL shown at that moment.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isOwnPage()) {
                        AbstractWebActivity.this.onLoginSuccess(userName, jSessionId);
                    }
                }
            });
        }

        @JavascriptInterface
        public void clearLoginCookie() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isOwnPage()) {
                        AbstractWebActivity.this.logout();
                    }
                }
            });
        }

        @JavascriptInterface
        public void onload() {
            // onload and onfinished work from any page; only login, logout and bookshelf requests
            // need isOwnPage.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AbstractWebActivity.this.startedLoading();
                }
            });
        }

        @JavascriptInterface
        public void onfinished() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logg.d("Got the callback, onfinished");
                    AbstractWebActivity.this.finishedLoading();
                }
            });
        }

        @JavascriptInterface
        public void openBookshelf(final boolean isFromBuy) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isOwnPage()) {
                        AbstractWebActivity.this.openNightstandView();
                    }
                }
            });
        }

        @JavascriptInterface
        public void refreshBookshelf() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isOwnPage()) {
                        app.setState(SoldeliaApplication.AppState.UNSYNCHRONIZED);
                        AbstractWebActivity.this.syncBookshelf();
                    }
                }
            });
        }

        @JavascriptInterface
        public String getDitoHeader() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logg.d("Web layer requested Dito Header: '' from app");
                }
            });
            return "";
        }
    }

    /**
     * Checks progress as well as uses the message callback
     */
    final class SoldeliaWebChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // A page alert becomes a long toast instead of a dialog. Confirming the result at once
            // lets the script continue, and returning true stops the WebView's own dialog.
            Toast alert = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
            alert.show();
            result.confirm();

            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            // Reaching 100 ends loading here only when the page is not expected to report
            // finishing or the device is offline. For example, when online and expecting the
            // callback, 100 does nothing, and onfinished or the timer ends loading instead.
            if (!expectPageFinishedCallback || !isOnline()) {
                if (newProgress == 100) {
                    finishedLoading();
                }
            }
            super.onProgressChanged(view, newProgress);
        }
    }
}
