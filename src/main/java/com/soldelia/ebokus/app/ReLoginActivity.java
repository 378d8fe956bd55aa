package com.soldelia.ebokus.app;

import android.content.Intent;

import com.soldelia.ebokus.manager.UserManager;

/**
 * The login screen in its re-login mode: the stored user confirms with the password only. Started
 * for a result it answers LOGIN_SUCCESS like LoginDialog; started from the welcome screen, which
 * closes, a successful re-login goes on to the shelf.
 */
public class ReLoginActivity extends LoginDialog {

    @Override
    public void finish() {
        if (getCallingActivity() == null && UserManager.getInstance().isLoggedIn()) {
            startActivity(new Intent(this, MainActivity.class));
        }
        super.finish();
    }
}
