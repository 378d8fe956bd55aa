/*
 * Drives the app's account flows against ShopServer: login through LoginDialog, a stored session
 * across a restart, a session ended elsewhere and the re-login after it, the menu's and the web
 * page's logout, account creation, and wrong input. Each test acts through activities built with
 * Robolectric and polls with Waits.until, which also runs the main looper and starts the services
 * the app requested. Results are checked both in the app's singletons and in the server's own
 * record of sessions and requests. Started activities are read in order from the application's
 * queue of started intents, and the helpers here consume that queue.
 */
package com.soldelia.ebokus.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.soldelia.ebokus.AppTestRunner;
import com.soldelia.ebokus.AppTestRunner.NewProcessLifecycle;
import com.soldelia.ebokus.R;
import com.soldelia.ebokus.Waits;
import com.soldelia.ebokus.api.cookie.HttpCookieManager;
import com.soldelia.ebokus.manager.UserManager;
import com.soldelia.ebokus.model.Book;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import stub.server.ShopServer;

@RunWith(AppTestRunner.class)
public class AccountTest {

    /**
     * Builds and resumes a fresh LoginDialog, fills both fields and clicks login, then returns at
     * once. The login is not done yet, so callers, ShelfTest's included, wait on isFinishing.
     */
    static LoginDialog typeLogin(String user, String password) {
        LoginDialog login = Robolectric.buildActivity(LoginDialog.class).setup().get();
        ((EditText) login.findViewById(R.id.username_edittext)).setText(user);
        ((EditText) login.findViewById(R.id.password_edittext)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    @Test
    public void loginKeepsTheServersSession() throws Exception {
        // The server maps session ids to users, so the last check shows the app kept the session
        // id the server issued for this login, not just a local flag.
        final LoginDialog login = typeLogin("anna@example.com", "bokhylla");
        Waits.until(login::isFinishing);
        assertEquals(LoginDialog.LOGIN_SUCCESS, Shadows.shadowOf(login).getResultCode());
        DitoApplication app = (DitoApplication) RuntimeEnvironment.getApplication();
        assertTrue(app.getSessionHandler().isLoggedIn());
        assertEquals("anna@example.com",
                ShopServer.ensureStarted().userOf(UserManager.getInstance().getSessionId()));
    }

    /**
     * Sends a POST with an empty body and the given Cookie header to the base URL held in the
     * ebokus.server property. setDoOutput and closing the output stream send the empty body.
     * getInputStream throws IOException on an error status, so a refused request fails the test.
     */
    private static String post(String path, String cookie) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(System.getProperty("ebokus.server") + path).openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("Cookie", cookie);
        con.setDoOutput(true);
        con.getOutputStream().close();
        return new String(con.getInputStream().readAllBytes(), "UTF-8");
    }

    private static Intent nextStarted() throws Exception {
        // A one-element array carries the intent out of the lambda, which can only capture
        // effectively final locals. Each poll takes the next intent off the queue, so one call
        // consumes one started activity. If none comes within 20 s, Waits.until throws
        // AssertionError.
        final Intent[] next = new Intent[1];
        Waits.until(() -> (next[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    private static String nextStartedClass() throws Exception {
        return nextStarted().getComponent().getClassName();
    }

    @Test
    public void aStoredSessionSurvivesARestartAndTheStartGoesToTheShelf() throws Exception {
        // restartApp clears UserManager's fields and runs onCreate again, so the login status and
        // session id can only come back from what the login stored. The session id must equal the
        // one from before the restart.
        Waits.until(typeLogin("anna@example.com", "bokhylla")::isFinishing);
        String session = UserManager.getInstance().getSessionId();

        DitoApplication app = NewProcessLifecycle.restartApp();
        Waits.until(() -> UserManager.getInstance().hasUpdatedLoginStatus());
        assertTrue(UserManager.getInstance().isLoggedIn());
        assertEquals(session, UserManager.getInstance().getSessionId());

        // With a stored login the start screen opens MainActivity and finishes itself, so nothing
        // of it stays under the shelf.
        DitoActivity welcome = Robolectric.buildActivity(DitoActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), nextStartedClass());
        // Back from the shelf leaves the app.
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void anEndedSessionAsksForThePasswordAndTheReLoginKeepsTheShelf() throws Exception {
        Waits.until(typeLogin("anna@example.com", "bokhylla")::isFinishing);
        DitoApplication app = (DitoApplication) RuntimeEnvironment.getApplication();
        // A finished, downloaded book is saved locally before the session ends. The last assertion
        // checks that the re-login flow kept it in the database.
        Book kept = new Book();
        kept.setBookId("4711");
        kept.setTitle("Kvar i hyllan");
        kept.setUserId("anna@example.com");
        kept.setContentType(Book.ContentType.EBOOK);
        kept.setState(Book.State.FINISH);
        kept.setStatus(Book.Status.OK);
        kept.setFileType(Book.FileType.EPUB);
        app.getDatabaseManager().persist(kept);
        // Another device logs the session out.
        post("/api/root/logout", "JSESSIONID=" + UserManager.getInstance().getSessionId()
                + "; SPRING_SECURITY_REMEMBER_ME_COOKIE=" + UserManager.getInstance().getRememberMeCookie());

        // The logout above ends the session on the server only. The app finds out after the
        // restart, when the start screen sends the user to ReLoginActivity.
        NewProcessLifecycle.restartApp();
        Waits.until(() -> UserManager.getInstance().hasUpdatedLoginStatus());
        Robolectric.buildActivity(DitoActivity.class).setup();
        Intent relogin = nextStarted();
        assertEquals(ReLoginActivity.class.getName(), relogin.getComponent().getClassName());

        // The activity is built from the very intent the start screen sent, so it gets the extras
        // it was started with. The user name field is hidden; only the password is asked for.
        ReLoginActivity confirm = Robolectric.buildActivity(ReLoginActivity.class, relogin).setup().get();
        assertEquals(View.GONE, confirm.findViewById(R.id.username_edittext).getVisibility());
        // Meanwhile the shelf's fetch gets a 401, which deletes the stored credentials.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Order matters here. The shelf's fetch deletes the stored credentials first, and only
        // then is the password entered, so the re-login must store the login anew.
        Waits.until(() -> !app.getSessionHandler().isLoggedIn());
        ((EditText) confirm.findViewById(R.id.password_edittext)).setText("bokhylla");
        confirm.findViewById(R.id.login_button).performClick();
        Waits.until(confirm::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStartedClass());
        assertEquals("anna@example.com", ShopServer.ensureStarted().userOf(UserManager.getInstance().getSessionId()));
        assertEquals("Kvar i hyllan", app.getDatabaseManager().get("4711").getTitle());
    }

    @Test
    public void theMenusLogoutIsLocalAndWipesTheSession() throws Exception {
        Waits.until(typeLogin("anna@example.com", "bokhylla")::isFinishing);
        String session = UserManager.getInstance().getSessionId();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Shadows.shadowOf(main).clickMenuItem(R.id.action_account);
        // The account menu item opens an AlertDialog whose positive button logs out, after which
        // the shelf finishes.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until(main::isFinishing);

        DitoApplication app = (DitoApplication) RuntimeEnvironment.getApplication();
        assertFalse(app.getSessionHandler().isLoggedIn());
        assertFalse(UserManager.getInstance().isLoggedIn());
        assertTrue(HttpCookieManager.getInstance().getCookieValueFromKey("JSESSIONID") == null);
        // MainActivity starts may still be queued from earlier, so they are skipped. The first
        // other activity started must be the start screen.
        assertEquals(DitoActivity.class.getName(), nextStartedClassAfter(MainActivity.class));
        // Local only: the server still knows the session.
        assertEquals("anna@example.com", ShopServer.ensureStarted().userOf(session));
    }

    /**
     * Takes started activities off the queue until one is not of the skipped class. Each
     * nextStartedClass waits up to 20 s, so a queue holding only skipped starts ends in
     * AssertionError.
     */
    private static String nextStartedClassAfter(Class<?> skipped) throws Exception {
        String next = nextStartedClass();
        while (next.equals(skipped.getName())) {
            next = nextStartedClass();
        }
        return next;
    }

    @Test
    public void theWebPagesLogoutAlsoEndsTheServersSession() throws Exception {
        Waits.until(typeLogin("anna@example.com", "bokhylla")::isFinishing);
        String session = UserManager.getInstance().getSessionId();
        DitoActivity welcome = Robolectric.buildActivity(DitoActivity.class).setup().get();
        // The web view's JavaScript interface registered under the name soldelia is called by
        // reflection, by method name, as the page's script would call it.
        Object soldelia = Shadows.shadowOf((WebView) welcome.findViewById(R.id.dito_web_view)).getJavascriptInterface("soldelia");
        soldelia.getClass().getMethod("clearLoginCookie").invoke(soldelia);

        // The web logout reaches the server, which then knows no user for the old session; only
        // after that is the app's own session checked.
        Waits.until(() -> ShopServer.ensureStarted().userOf(session) == null);
        DitoApplication app = (DitoApplication) RuntimeEnvironment.getApplication();
        assertFalse(app.getSessionHandler().isLoggedIn());
    }

    @Test
    public void createAccountMakesALoggedInUser() throws Exception {
        // Stays null until the subscription gets a result, so the wait ends on either true or
        // false, and the assertion then requires true.
        final Boolean[] created = new Boolean[1];
        UserManager.getInstance().createAccount("cilla@example.com", "nytt", "cilla@example.com", "SE", false, null, null)
                .subscribe(result -> created[0] = result);
        Waits.until(() -> created[0] != null);
        assertTrue(created[0]);
        assertTrue(ShopServer.ensureStarted().hasUser("cilla@example.com"));
        assertTrue(UserManager.getInstance().isLoggedIn());
    }

    @Test
    public void theShelfPingsTheStatus() throws Exception {
        // No login is needed here. ShopServer records each request as method and path, and the
        // wait looks for the shelf's status ping among them.
        Robolectric.buildActivity(MainActivity.class).setup();
        Waits.until(() -> ShopServer.ensureStarted().requests().contains("GET /statusping.do"));
    }

    @Test
    public void loginAsksForEmptyFieldsAndRefusesAWrongPassword() throws Exception {
        // With empty fields the message is set at once on click, so no wait is needed. A wrong
        // password is answered with a toast, and the dialog stays open.
        LoginDialog empty = typeLogin("", "");
        assertEquals(empty.getString(R.string.info_username_password_empty),
                ((TextView) empty.findViewById(R.id.text_message)).getText().toString());

        final LoginDialog wrong = typeLogin("anna@example.com", "fel");
        Waits.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(wrong.getString(R.string.error_authorize), ShadowToast.getTextOfLatestToast());
        assertFalse(wrong.isFinishing());
    }
}
