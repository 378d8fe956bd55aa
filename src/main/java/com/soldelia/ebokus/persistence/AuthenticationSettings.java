/*
 * Holds the login credentials (session id, remember-me token, user name) along with a dirty flag
 * that records whether they changed since the last setClean(). Both update methods and the
 * three-argument constructor set the flag only when they actually store something. isDirty() and
 * setClean() are package-private, so only classes in this package can read or reset the flag.
 */
package com.soldelia.ebokus.persistence;

import android.text.TextUtils;

import com.soldelia.ebokus.util.Logg;

public class AuthenticationSettings {

    public static final String COOKIE_NAME_SESSION = "JSESSIONID";
    public static final String COOKIE_NAME_BUILD = "SOLDELIA_BUILD_VERSION";
    public static final String COOKIE_NAME_UID = "SOLDELIA_UID_COOKIE";
    public static final String SPRING_SECURITY_REMEMBER_ME_COOKIE = "SPRING_SECURITY_REMEMBER_ME_COOKIE";


    String sessionId;

    String rememberMeToken;

    String userName;

    private boolean dirty = false;

    public AuthenticationSettings() {

    }

    /**
     * Stores nothing unless sessionId is non-empty and is not the text "null" in any case. For
     * example, ("u", "NULL", "t") leaves all fields null and the object clean.
     */
    public AuthenticationSettings(String userName, String sessionId, String rememberMeCookie) {
        if (!TextUtils.isEmpty(sessionId) && !sessionId.equalsIgnoreCase("null")) {
            this.rememberMeToken = rememberMeCookie;
            this.userName = userName;
            this.sessionId = sessionId;
            dirty = true;
        }

    }

    public String getSessionId() {
        return sessionId;
    }

    public String getRememberMeToken() {
        return rememberMeToken;
    }

    public String getUserName() {
        return userName;
    }

    public void updateJsessionCookie(String jsession) {
        // Ignores null, empty or unchanged values, so a repeated cookie does not mark the settings
        // dirty.
        if (!TextUtils.isEmpty(jsession) && !jsession.equals(sessionId)) {
            Logg.d("AuthSettings, Jsession was updated");
            this.sessionId = jsession;
            dirty = true;
        }
    }

    public void updateRememberMeCookie(String remeberMe){

        // Same rule as the session update: only a non-empty token that differs from the stored one
        // replaces it and sets dirty.
        if (!TextUtils.isEmpty(remeberMe) && !remeberMe.equals(rememberMeToken)) {
            Logg.d("AuthSettings, RememberMe was updated");
            this.rememberMeToken = remeberMe;
            dirty = true;
        }
    }

    boolean isDirty() {
        return dirty;
    }

    void setClean() {
        dirty = false;
    }
}
