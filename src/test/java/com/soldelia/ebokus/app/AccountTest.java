package com.soldelia.ebokus.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.soldelia.ebokus.AppTestRunner;
import com.soldelia.ebokus.R;
import com.soldelia.ebokus.Waits;
import com.soldelia.ebokus.manager.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import stub.server.ShopServer;

@RunWith(AppTestRunner.class)
public class AccountTest {

    private static LoginDialog typeLogin(String user, String password) {
        LoginDialog login = Robolectric.buildActivity(LoginDialog.class).setup().get();
        ((EditText) login.findViewById(R.id.username_edittext)).setText(user);
        ((EditText) login.findViewById(R.id.password_edittext)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    @Test
    public void loginKeepsTheServersSession() throws Exception {
        final LoginDialog login = typeLogin("anna@example.com", "bokhylla");
        Waits.until(login::isFinishing);
        assertEquals(LoginDialog.LOGIN_SUCCESS, Shadows.shadowOf(login).getResultCode());
        DitoApplication app = (DitoApplication) RuntimeEnvironment.getApplication();
        assertTrue(app.getSessionHandler().isLoggedIn());
        assertEquals("anna@example.com",
                ShopServer.ensureStarted().userOf(UserManager.getInstance().getSessionId()));
    }

    @Test
    public void loginAsksForEmptyFieldsAndRefusesAWrongPassword() throws Exception {
        LoginDialog empty = typeLogin("", "");
        assertEquals(empty.getString(R.string.info_username_password_empty),
                ((TextView) empty.findViewById(R.id.text_message)).getText().toString());

        final LoginDialog wrong = typeLogin("anna@example.com", "fel");
        Waits.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(wrong.getString(R.string.error_authorize), ShadowToast.getTextOfLatestToast());
        assertFalse(wrong.isFinishing());
    }
}
