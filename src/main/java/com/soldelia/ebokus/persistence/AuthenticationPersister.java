/*
 * Stores a user name, session id and remember-me token as strings in one private SharedPreferences
 * file and answers login questions from them. Every public method opens that file through the
 * given Context and reads or writes it via readAuthenticationSettings or
 * writeAuthenticationSettings. Each one catches any exception, logs it and falls back to false or
 * an empty settings object instead of throwing. Saving writes all three keys together, and
 * deleting clears the whole file.
 */
package com.soldelia.ebokus.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.soldelia.ebokus.util.Logg;

import org.apache.commons.lang3.StringUtils;

/**
 * Persist Authentication settings
 */
class AuthenticationPersister {

    private static final String LOG_TAG = "AuthenticationPersister.";

    private static final String AUTHENTICATION_SETTINGS_FILENAME = "authentication-preferences";

    private static final String AUTHENTICATION_SETTINGS_SESSION_KEY = "session-authentication-settings";

    private static final String AUTHENTICATION_SETTINGS_REMEMBER_ME_KEY = "spring-secuity-remember-me-token";

    private static final String AUTHENTICATION_SETTINGS_USERNAME_KEY = "username-authentication-settings";

    /**
     * @param context
     * @return true, if user is logged in.
     */
    public static boolean isLoggedIn(final Context context) {

        boolean isLoggedIn;

        try {
            // Mode 0 is Context.MODE_PRIVATE, so only this app can read the stored token.
            final SharedPreferences prefs = context.getSharedPreferences(AUTHENTICATION_SETTINGS_FILENAME, 0);
            final AuthenticationSettings settings = readAuthenticationSettings(prefs);
            Logg.d(LOG_TAG + "isLoggedIn(): got settings:" + "userName: " + settings.userName);
            // Being logged in depends only on the remember-me token; the session id and user name
            // are ignored. An empty token, or the literal text null in any letter case, counts as
            // absent.
            isLoggedIn = settings.rememberMeToken != null && !settings.rememberMeToken.equalsIgnoreCase("")
                    && !settings.rememberMeToken.equalsIgnoreCase("null");
        } catch (final Exception e) {
            // Any failure, such as a null context, reports the user as logged out.
            Logg.w(LOG_TAG + "isLoggedIn(): exception:" + e);
            isLoggedIn = false;
        }

        return isLoggedIn;
    }

    /**
     * @param context
     * @return true, if any authentication setting is stored.
     */
    public static boolean isAuthorized(final Context context) {

        boolean isAuthorized;

        try {
            final SharedPreferences prefs = context.getSharedPreferences(AUTHENTICATION_SETTINGS_FILENAME, 0);
            final AuthenticationSettings settings = readAuthenticationSettings(prefs);
            // StringUtils.isEmpty treats null and empty alike. Authorized needs just one non-empty
            // value: a stored user name with no session or token gives true here while isLoggedIn
            // gives false.
            if (StringUtils.isEmpty(settings.getSessionId()) && StringUtils.isEmpty(settings.getRememberMeToken())
                    && StringUtils.isEmpty(settings.getUserName())) {
                isAuthorized = false;
            } else {
                isAuthorized = true;
            }
        } catch (final Exception e) {
            Logg.w(LOG_TAG + "isAuthorized(): exception:" + e);
            isAuthorized = false;
        }

        return isAuthorized;
    }

    /**
     * Logs the stored settings; never reports a timeout.
     * 
     * @param context
     * @return always false.
     */
    public static boolean hasTimedOut(final Context context) {

        boolean hasTimedOut;

        try {
            final SharedPreferences prefs = context.getSharedPreferences(AUTHENTICATION_SETTINGS_FILENAME, 0);
            final AuthenticationSettings settings = readAuthenticationSettings(prefs);
            Logg.d(LOG_TAG + "hasTimedOut(): got settings:" + "userName: " + settings.userName);
            hasTimedOut = false;
        } catch (final Exception e) {
            Logg.w(LOG_TAG + "hasTimedOut(): exception:" + e);
            hasTimedOut = false;
        }

        return hasTimedOut;
    }

    /**
     * Save current authentication settings
     * 
     * @param context
     * @param settings
     */
    public static void saveAuthenticationPrefs(final Context context, final AuthenticationSettings settings) {

        try {
            final SharedPreferences prefs = context.getSharedPreferences(AUTHENTICATION_SETTINGS_FILENAME, 0);
            final SharedPreferences.Editor editor = prefs.edit();
            writeAuthenticationSettings(editor, settings);

            // commit writes synchronously and returns whether it succeeded; a failure is only
            // logged and the caller is not told.
            if (editor.commit()) {
                Logg.d(LOG_TAG + "saveAuthenticationPrefs(): saved settings: " + settings);
            } else {
                Logg.w(LOG_TAG + "saveAuthenticationPrefs(): commit failed");
            }

        } catch (final Exception e) {
            Logg.w(LOG_TAG + "saveAuthenticationPrefs(): exception:" + e);
        }

    }

    /**
     * Delete stored authentication settings
     * 
     * @param context
     */
    public static void deleteAuthenticationPrefs(final Context context) {

        try {
            final SharedPreferences prefs = context.getSharedPreferences(AUTHENTICATION_SETTINGS_FILENAME, 0);
            final SharedPreferences.Editor editor = prefs.edit();
            // clear removes every key in this preferences file, not just the three this class
            // writes.
            editor.clear();

            if (editor.commit()) {
                Logg.d(LOG_TAG + "deleteAuthenticationPrefs(): deleted prefs");
            } else {
                Logg.w(LOG_TAG + "deleteAuthenticationPrefs(): delete failed");
            }

        } catch (final Exception e) {
            Logg.w(LOG_TAG + "deleteAuthenticationPrefs(): exception:" + e);
        }

    }

    /**
     * Get stored authentication settings
     * 
     * @param context
     * @return the stored settings
     */
    public static AuthenticationSettings getAuthenticationPrefs(final Context context) {

        // Created up front so the exception path returns an object with all fields null rather
        // than null itself.
        AuthenticationSettings settings = new AuthenticationSettings();

        try {
            final SharedPreferences prefs = context.getSharedPreferences(AUTHENTICATION_SETTINGS_FILENAME, 0);
            settings = readAuthenticationSettings(prefs);
            Logg.d(LOG_TAG + "getAuthenticationPrefs(): got settings: " + settings);
        } catch (final Exception e) {
            Logg.w(LOG_TAG + "getAuthenticationPrefs(): exception:" + e);
        }

        return settings;
    }

    /**
     * Keys that were never stored read back as null.
     */
    private static AuthenticationSettings readAuthenticationSettings(final SharedPreferences prefs) {

        final AuthenticationSettings settings = new AuthenticationSettings();
        settings.userName = prefs.getString(AUTHENTICATION_SETTINGS_USERNAME_KEY, null);
        settings.sessionId = prefs.getString(AUTHENTICATION_SETTINGS_SESSION_KEY, null);
        settings.rememberMeToken = prefs.getString(AUTHENTICATION_SETTINGS_REMEMBER_ME_KEY, null);
        return settings;
    }

    /**
     * Only stages values on the editor; nothing is persisted until the caller commits it.
     */
    private static void writeAuthenticationSettings(final SharedPreferences.Editor editor,
            final AuthenticationSettings settings) {

        editor.putString(AUTHENTICATION_SETTINGS_USERNAME_KEY, settings.userName);
        editor.putString(AUTHENTICATION_SETTINGS_SESSION_KEY, settings.sessionId);
        editor.putString(AUTHENTICATION_SETTINGS_REMEMBER_ME_KEY, settings.rememberMeToken);
    }

}
