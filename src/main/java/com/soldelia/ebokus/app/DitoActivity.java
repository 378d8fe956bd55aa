/*
 * Entry screen that either shows the web login and settings page or forwards the user onward.
 * onCreate binds views, sets up the web view and, when online, loads the page with a device-id
 * cookie; onResume sends logged-in users to MainActivity or ReLoginActivity. Page-load callbacks
 * drive a ViewSwitcher: startedLoading hides the page behind child 0, while finishedLoading
 * reveals child 1 and either shows an intro dialog once until preferences are cleared or prefills
 * the last username once per activity instance.
 */
package com.soldelia.ebokus.app;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.soldelia.ebokus.api.DitoApi;
import com.soldelia.ebokus.R;
import com.soldelia.ebokus.manager.UserManager;
import com.soldelia.ebokus.persistence.AuthenticationSettings;
import com.soldelia.ebokus.util.Logg;

import org.json.JSONObject;

public class DitoActivity extends AbstractWebActivity {

    private TextView offlineMessage;
    private ViewSwitcher viewSwitcher;
    private ProgressBar loading;
    /**
     * Set after the first prefill attempt, even when no username was stored, so later page loads
     * in this instance leave the login field alone.
     */
    private boolean mHasSetUsername;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dito_welcome);
        setupViews();
        setupWebView();
        loadUrl();
    }

    /**
     * The IDs come from the dito_welcome layout, so this has to run after setContentView.
     */
    private void setupViews() {
        mWebView = (WebView) findViewById(R.id.dito_web_view);
        loading = (ProgressBar) findViewById(R.id.dito_progressbar);
        offlineMessage = (TextView) findViewById(R.id.proceed_to_shop_text_offline);
        viewSwitcher = (ViewSwitcher) findViewById(R.id.splash_view_switch);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Logged in with a known login result: route by that result. Logged in but not yet updated:
     * open MainActivity and close. Logged out and offline: show the offline message.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (sessionHandler.isLoggedIn()) {
            if (UserManager.getInstance().hasUpdatedLoginStatus()) {
                onUserManagerLoggedInStatusUpdated(UserManager.getInstance().isLoggedIn());
            } else {
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        } else if (!app.getPhoneInfo().isConnected()) {
            loading.setVisibility(View.INVISIBLE);
            offlineMessage.setVisibility(View.VISIBLE);

        }
    }

    /**
     * A logged-out user goes to ReLoginActivity, otherwise MainActivity opens. Either way this
     * activity closes, so back from there leaves the app.
     */
    private void onUserManagerLoggedInStatusUpdated(boolean loggedIn) {
        if (!loggedIn) {
            startActivity(new Intent(this, ReLoginActivity.class));
            finish();
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Every dialog id yields the intro dialog; finishedLoading only asks for id 0.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        return new IntroDialog(this);
    }

    @Override
    protected void finishedLoading() {
        Logg.d("page has finished");
        // Posted to the UI thread because it changes views and the web view.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DitoActivity.this);
                boolean hasSeenIntro = prefs.getBoolean("seen_intro", false);
                if (!hasSeenIntro) {
                    try {
                        showDialog(0);
                        // The seen flag is written right after the dialog is shown, so the intro
                        // does not return on a later load even if this activity closes.
                        PreferenceManager.getDefaultSharedPreferences(DitoActivity.this).edit()
                                .putBoolean("seen_intro", true).apply();
                        // The page is revealed one second after the dialog appears; if showing the
                        // dialog throws, it is revealed at once so it never stays hidden.
                        mWebView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                switchView();
                            }
                        }, 1000);
                    } catch (Exception e) {
                        switchView();
                    }
                } else {
                    switchView();
                    // On the load that shows the intro no prefill happens; the flag is still
                    // false, so the next finished load does it.
                    if (!mHasSetUsername) {
                        String user = app.getSessionHandler().getLastLoggedInUsername();
                        if (!TextUtils.isEmpty(user)) {
                            // Prefill the login form; the user name is quoted as a JS string literal
                            String prefill = "(function() { var form = document.getElementsByClassName('js-logInForm')[0]; var input = document.getElementsByClassName('js-username')[0]; input.value = " + JSONObject.quote(user) + ";}) ();";
                            // evaluateJavascript leaves the page's URL as it is, so the page stays the app's own
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                mWebView.evaluateJavascript(prefill, null);
                            } else {
                                mWebView.loadUrl("javascript: " + prefill);
                            }
                        }
                        mHasSetUsername = true;
                    }
                }
            }
        });

    }

    /**
     * Child 1 of the switcher shows the page and child 0 the loading view, matching
     * startedLoading.
     */
    private void switchView() {
        mWebView.setVisibility(View.VISIBLE);
        viewSwitcher.setDisplayedChild(1);
        mWebView.requestFocus(View.FOCUS_DOWN);
    }

    @Override
    protected void startedLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.setVisibility(View.INVISIBLE);
                viewSwitcher.setDisplayedChild(0);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Web history is walked first; only with none left does back close the screen.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    /**
     * Unlike the routing in onResume, this opens MainActivity without finishing, so back returns
     * here.
     */
    @Override
    protected void openNightstandView() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
    }

    /**
     * The page URL is built from the host string resource mapped through DitoApi.onServer plus the
     * settings path; the device cookie is set before loading so the first request already carries
     * it.
     */
    @Override
    void loadUrl() {
        if (app.getPhoneInfo().isConnected()) {
            String host = DitoApi.onServer(getString(R.string.dito_web_host));
            String theURL = host + "/settings.do";
            String cookieString = AuthenticationSettings.COOKIE_NAME_UID + "=" + app.getUniqueDeviceIdMD5();
            setCookie(cookieString, theURL);
            mWebView.loadUrl(theURL);
        }
    }

    @Override
    void errorPageRecieved(WebView view, int errorcode, String description, String failingUrl) {
        // A 401 drops stored credentials and reloads, so the page comes again without them. Other
        // errors stay on the error page; loadUrl does nothing offline.
        if (errorcode == 401) {
            app.deleteAuthentication();
            loadUrl();
        }
    }

}
