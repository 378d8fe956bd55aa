/*
 * Holds the login state for one Context and funnels all authentication preference access through
 * synchronized methods. The state is seeded from AuthenticationPersister at construction. Saving
 * authentication settings marks the session logged in and remembers the user name in the default
 * preferences. Deleting them logs out and broadcasts AUTHENTICATION_CHANGED_ACTION.
 */
package com.soldelia.ebokus.persistence;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.soldelia.ebokus.app.LoginDialog;

public class SessionHandler {

	private Context context;

    /**
     * Cached in memory; later changes made through AuthenticationPersister directly are not seen
     * here.
     */
    private boolean loggedIn = false;

    public SessionHandler(Context context) {
		this.context = context;
        this.loggedIn = AuthenticationPersister.isLoggedIn(context);
	}

    /**
     * Returns null until a dirty AuthenticationSettings has been saved; deleteAuthenticationPrefs
     * does not clear it.
     */
    public synchronized String getLastLoggedInUsername(){
        return PreferenceManager.getDefaultSharedPreferences(context).getString("last_username", null);
    }
    
    public synchronized AuthenticationSettings getAuthenticationPrefs() {
        return AuthenticationPersister.getAuthenticationPrefs(context);
    }

    public synchronized void deleteAuthenticationPrefs() {
        AuthenticationPersister.deleteAuthenticationPrefs(context);
        loggedIn = false;
        // Receivers registered for this action learn that the user was logged out.
        Intent intent =  new Intent(LoginDialog.AUTHENTICATION_CHANGED_ACTION);
        context.sendBroadcast(intent);
    }
    
    public synchronized void saveAuthenticationSettings(AuthenticationSettings authenticationSettings) {
        // Clean settings are neither written nor used to update last_username, but the session is
        // still marked logged in below.
        if(authenticationSettings.isDirty()) {
            AuthenticationPersister.saveAuthenticationPrefs(context, authenticationSettings);
            authenticationSettings.setClean();
            PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("last_username", authenticationSettings.getUserName())
            .apply();
        } 
        loggedIn = true;
    }

    public synchronized boolean isLoggedIn() {
        return loggedIn;
    }

}
