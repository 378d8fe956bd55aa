/*
 * Static entry points that authorize or deauthorize a reader account through the shared
 * DRMHandler. They return the handler's last error message, where null means success. A successful
 * authorize saves the authentication for the given username, and a successful deauthorize clears
 * the hidden digital editions directory. DRMHandler must be initialized first, since every call
 * reaches its reader handler.
 */
package com.soldelia.ebokus.drm;

import android.content.Context;

import com.soldelia.ebokus.download.DownloadFolder;
import com.soldelia.ebokus.model.UserCredentials;
import com.soldelia.ebokus.persistence.AdobeDRMFileHandler;
import com.soldelia.ebokus.util.Logg;

public class AuthorizationHandler {
	private static final String LOG_TAG = "AuthorizationHandler.";
	
    /**
     * If saving the authentication fails, the failure is only logged, and the caller still
     * receives null.
     */
    public static String authorize(UserCredentials credentials, final Context c, String ditoUsername) {
        final DRMHandler DRMInstance = DRMHandler.getInstance();
        final String errorMessage = DRMInstance.auth(c, credentials.getUserName(), credentials.getPassword());
        if (errorMessage == null) {
        	try {
				AdobeDRMFileHandler.saveAdobeAuthentication(ditoUsername, c);
				Logg.d(LOG_TAG + "Saved adobe id information");
			} catch (Exception e) {
				Logg.e(LOG_TAG + "Failed to save adobe id information", e);
			}
        } else {
        	Logg.w(LOG_TAG + "authorization failed");        	
        }
        return errorMessage;
    }

    /**
     * Local DRM data is cleared only when the error message is null.
     */
    public static String deauthorize(UserCredentials credentials, final Context c, String ditoUsername) {
        final DRMHandler DRMInstance = DRMHandler.getInstance();
        final String errorMessage = DRMInstance.deauth(c, credentials.getUserName(), credentials.getPassword());
        if (errorMessage == null) {
        	Logg.w(LOG_TAG + "deauthorization success");
        	DownloadFolder.clearHiddenDigitalEditionsDirectory();
        } else {
        	Logg.w(LOG_TAG + "deauthorization failed");
        }
        return errorMessage;
    }

    public static boolean isAuthorized(final Context c) {
        return DRMHandler.getInstance().isAuthorized(c);
    }

    public static String getAuthorizedUsername(final Context c) {
        return DRMHandler.getInstance().getAuthorizedUsername(c);
    }
}
