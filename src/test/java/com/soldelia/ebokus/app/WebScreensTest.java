/*
 * Exercises the app's web-backed screens under Robolectric: the welcome screen, the intro, store,
 * help, debug, the login link and the shelf's tab bar. The tests play the page's part by calling,
 * through reflection, the JavaScript object the welcome web view registers as "soldelia". They
 * play the device's part through shadows for connectivity, the main looper, dialogs and started
 * activities. Several tests reach the server named by ebokus.server over HTTP, either to log in
 * and take its session cookie or to check that a linked page answers 200. Each test builds its own
 * activity; shared preferences and the cookie manager carry state between the steps within one
 * test.
 */
package com.soldelia.ebokus.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.support.v4.view.ViewPager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ViewSwitcher;

import com.soldelia.ebokus.AppTestRunner;
import com.soldelia.ebokus.R;
import com.soldelia.ebokus.Waits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(AppTestRunner.class)
public class WebScreensTest {

    /**
     * Read once when the class loads. Every expected URL below is built on it, so the assertions
     * hold only when it matches the base the screens load from.
     */
    private static final String SERVER = System.getProperty("ebokus.server");

    /** The page's part: its script calls the app's JavaScript object. */
    private static void callPage(AbstractWebActivity activity, int webViewId, String method, Object... args) throws Exception {
        // The object registered on this web view under the name "soldelia". If none was added,
        // this is null and the reflective lookup below fails.
        Object soldelia = Shadows.shadowOf((WebView) activity.findViewById(webViewId)).getJavascriptInterface("soldelia");
        // The parameter types are derived from the arguments so that getMethod can find an exact
        // signature.
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            // A Boolean maps to primitive boolean, so openBookshelf(true) looks for a boolean
            // parameter; a String stays String.class. Any other boxed value keeps its wrapper
            // class, and a null argument throws, because getClass is called on it.
            types[i] = args[i] instanceof Boolean ? boolean.class : args[i].getClass();
        }
        // getMethod sees only public methods. An exception thrown inside the called method comes
        // back wrapped in InvocationTargetException.
        soldelia.getClass().getMethod(method, types).invoke(soldelia, args);
    }

    @Test
    public void theWelcomePageFinishingShowsTheIntroOnce() throws Exception {
        DitoActivity welcome = Robolectric.buildActivity(DitoActivity.class).setup().get();
        // The page reports that it has loaded and then that it has finished; the intro is expected
        // to follow the second call.
        callPage(welcome, R.id.dito_web_view, "onload");
        callPage(welcome, R.id.dito_web_view, "onfinished");
        // The intro is shown asynchronously, so the test waits for it to become the latest dialog
        // instead of checking at once.
        Waits.until(() -> ShadowDialog.getLatestDialog() instanceof IntroDialog);
        IntroDialog intro = (IntroDialog) ShadowDialog.getLatestDialog();
        ViewPager pages = intro.findViewById(R.id.view_pager);
        assertEquals(4, pages.getAdapter().getCount());
        // The seen_intro flag is already stored while the intro is still up, before any of its
        // buttons is pressed.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(welcome).getBoolean("seen_intro", false));
        intro.findViewById(R.id.btn_skip).performClick();
        Waits.until(() -> !intro.isShowing());
        ViewSwitcher splash = welcome.findViewById(R.id.splash_view_switch);
        // Child 1 of the splash switcher is the view that follows the splash once the intro is
        // skipped.
        Waits.until(() -> splash.getDisplayedChild() == 1);
    }

    @Test
    public void offlineAndLoggedOutTheWelcomeSaysSo() throws Exception {
        // The device's part: no network.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both network types and the active network are cleared, so no connectivity lookup reports
        // a connection.
        Shadows.shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        Shadows.shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        // The activity is built only after the shadows are set, so the offline state is already in
        // place during setup.
        DitoActivity welcome = Robolectric.buildActivity(DitoActivity.class).setup().get();
        // No login happens in this test, so it covers the offline case while logged out.
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.proceed_to_shop_text_offline).getVisibility());
    }

    @Test
    public void backGoesBackInThePageThenLeaves() throws Exception {
        DitoActivity welcome = Robolectric.buildActivity(DitoActivity.class).setup().get();
        WebView page = welcome.findViewById(R.id.dito_web_view);
        // While the page can go back, the back key goes back in the page: one goBack is recorded
        // and the activity stays open.
        Shadows.shadowOf(page).setCanGoBack(true);
        welcome.onBackPressed();
        assertEquals(1, Shadows.shadowOf(page).getGoBackInvocations());
        assertFalse(welcome.isFinishing());
        // Once the page has no history, the same key finishes the activity.
        Shadows.shadowOf(page).setCanGoBack(false);
        welcome.onBackPressed();
        assertTrue(welcome.isFinishing());
    }

    /** The page logs in with the server; its cookies are the web view's. Returns the session id. */
    private static String logInOnThePage() throws Exception {
        // Logs in directly with the server, as the page's script would, to get a real session.
        HttpURLConnection login = (HttpURLConnection) new URL(SERVER + "/api/root/login").openConnection();
        login.setRequestMethod("POST");
        login.setDoOutput(true);
        // The JSON body is written before getHeaderFields, which sends the request and reads the
        // answer.
        login.getOutputStream().write("{\"username\":\"anna@example.com\",\"password\":\"bokhylla\"}".getBytes("UTF-8"));
        String session = null;
        // Each cookie is copied into the web view's CookieManager under the settings page, so the
        // app and the page share the session. If no Set-cookie header comes back, get returns null
        // and the loop throws.
        for (String cookie : login.getHeaderFields().get("Set-cookie")) {
            CookieManager.getInstance().setCookie(SERVER + "/settings.do", cookie);
            if (cookie.startsWith("JSESSIONID=")) {
                // For example, "JSESSIONID=ABC; Path=/" yields "ABC": the value runs from after
                // the 11-character prefix up to the first ';'. A cookie without a ';' would make
                // indexOf return -1 and substring throw.
                session = cookie.substring("JSESSIONID=".length(), cookie.indexOf(';'));
            }
        }
        // Null when no JSESSIONID cookie came back.
        return session;
    }

    @Test
    public void thePagesLoginReachesTheApp() throws Exception {
        DitoActivity welcome = Robolectric.buildActivity(DitoActivity.class).setup().get();
        // The page passes the app both the user name and the session id it obtained.
        callPage(welcome, R.id.dito_web_view, "setLoginCookie", "anna@example.com", logInOnThePage());
        DitoApplication app = (DitoApplication) RuntimeEnvironment.getApplication();
        // The login takes effect asynchronously, hence the wait before the user name is checked.
        Waits.until(() -> app.getSessionHandler().isLoggedIn());
        assertEquals("anna@example.com", app.getSessionHandler().getAuthenticationPrefs().getUserName());
        callPage(welcome, R.id.dito_web_view, "openBookshelf", true);
        // getNextStartedActivity removes the intent it returns, so each check consumes one started
        // intent until MainActivity is among them.
        Waits.until(() -> {
            android.content.Intent next = Shadows.shadowOf(welcome).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
        });
        callPage(welcome, R.id.dito_web_view, "refreshBookshelf");
        // Idling the main looper runs the posted work, so the service start is recorded before the
        // check.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(BookShelfSyncService.class.getName(),
                Shadows.shadowOf(welcome).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aReturningUsersLoginWorksAfterTheNameIsPrefilled() throws Exception {
        // commit writes synchronously, so both keys are stored before the activity reads them
        // during setup.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("seen_intro", true).putString("last_username", "anna@example.com").commit();
        DitoActivity welcome = Robolectric.buildActivity(DitoActivity.class).setup().get();
        callPage(welcome, R.id.dito_web_view, "onload");
        callPage(welcome, R.id.dito_web_view, "onfinished");
        // Runs what onload and onfinished posted before the login call is made.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        callPage(welcome, R.id.dito_web_view, "setLoginCookie", "anna@example.com", logInOnThePage());
        Waits.until(() -> ((DitoApplication) RuntimeEnvironment.getApplication()).getSessionHandler().isLoggedIn());
        WebView page = welcome.findViewById(R.id.dito_web_view);
        // The name was handed back into the page's script as a quoted string.
        assertTrue(Shadows.shadowOf(page).getLastEvaluatedJavascript().contains("\"anna@example.com\""));
    }

    @Test
    public void aPageOfAnotherSiteCannotLogInOrOpenTheShelf() throws Exception {
        DitoActivity welcome = Robolectric.buildActivity(DitoActivity.class).setup().get();
        ((WebView) welcome.findViewById(R.id.dito_web_view)).loadUrl("http://elsewhere.example/login.html");
        callPage(welcome, R.id.dito_web_view, "setLoginCookie", "anna@example.com", "0123");
        callPage(welcome, R.id.dito_web_view, "openBookshelf", true);
        // Idle first so that any work the two calls posted has run before the test asserts that
        // nothing happened.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(((DitoApplication) RuntimeEnvironment.getApplication()).getSessionHandler().isLoggedIn());
        // Null means no activity was started at all, including the shelf.
        assertNull(Shadows.shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void aWelcomePageThatFailsIsNotLoadedAgainAndAgain() throws Exception {
        DitoActivity welcome = Robolectric.buildActivity(DitoActivity.class).setup().get();
        WebView page = welcome.findViewById(R.id.dito_web_view);
        // about:blank is loaded first so that any reload of the settings page after the error
        // would replace it as the last loaded URL.
        page.loadUrl("about:blank");
        Shadows.shadowOf(page).getWebViewClient().onReceivedError(page, -6, "refused", SERVER + "/settings.do");
        assertEquals("about:blank", Shadows.shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void theIntroAsAScreenShowsItsPagesAndSkips() throws Exception {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        ViewPager pages = intro.findViewById(R.id.view_pager);
        // The intro screen shows the same four pages as the intro dialog.
        assertEquals(4, pages.getAdapter().getCount());
        intro.findViewById(R.id.btn_skip).performClick();
        Waits.until(intro::isFinishing);
    }

    @Test
    public void theStoreShowsTheShopWithTheTabBar() throws Exception {
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        assertEquals(SERVER + "/store.do", Shadows.shadowOf((WebView) store.findViewById(R.id.web_view)).getLastLoadedUrl());
        // The tab for the current screen is disabled; the other tabs start their screen.
        assertFalse(store.findViewById(R.id.tab_shop).isEnabled());
        store.findViewById(R.id.tab_about).performClick();
        assertEquals(HelpActivity.class.getName(), Shadows.shadowOf(store).getNextStartedActivity().getComponent().getClassName());
        // The store finishes after opening help, so tabs switch screens rather than stacking them.
        assertTrue(store.isFinishing());
    }

    /** Whether the server answers the page. */
    private static boolean served(String url) throws Exception {
        // Only a 200 answer counts. HttpURLConnection follows redirects by default, so a redirect
        // to a page that is served also counts.
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode() == 200;
    }

    @Test
    public void helpAndDebugLoadTheirPages() throws Exception {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        WebView helpView = help.findViewById(R.id.web_view);
        assertEquals(SERVER + "/app/reader/help/index.html", Shadows.shadowOf(helpView).getLastLoadedUrl());
        assertTrue(served(Shadows.shadowOf(helpView).getLastLoadedUrl()));
        // The page can't be had: the web view reports the error to its client.
        Shadows.shadowOf(helpView).getWebViewClient().onReceivedError(helpView, -2, "offline", Shadows.shadowOf(helpView).getLastLoadedUrl());
        // After an error for the online help page, the help screen falls back to its bundled
        // assets page.
        assertEquals(HelpActivity.ASSETS_HELP_URL, Shadows.shadowOf(helpView).getLastLoadedUrl());

        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        assertEquals(SERVER + "/api/root/", Shadows.shadowOf((WebView) debug.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void theLoginsCreateAccountLinkOpensTheServersPage() throws Exception {
        LoginDialog login = Robolectric.buildActivity(LoginDialog.class).setup().get();
        android.text.Spanned link = (android.text.Spanned) ((android.widget.TextView) login.findViewById(R.id.text_new_account_link)).getText();
        // The link is the first URLSpan in the text. If the text has no span, the array is empty
        // and this line throws.
        String url = link.getSpans(0, link.length(), android.text.style.URLSpan.class)[0].getURL();
        assertEquals(SERVER + "/createaccount.do", url);
        assertTrue(served(url));
    }

    @Test
    public void theShelfsTabBarOpensTheShop() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On the shelf, the library tab is the disabled one and the shop tab starts StoreActivity.
        assertFalse(main.findViewById(R.id.tab_library).isEnabled());
        main.findViewById(R.id.tab_shop).performClick();
        assertEquals(StoreActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
