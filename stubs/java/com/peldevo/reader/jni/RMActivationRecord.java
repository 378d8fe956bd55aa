/*
 * Stand-in for the DRM engine's record of a device activation (Adobe's activation is a licence
 * server and is not rebuilt). The native stand-in never activates, so it lists no records.
 */
package com.peldevo.reader.jni;

public class RMActivationRecord {

    private final String username;
    private final String authProvider;
    private final boolean hasCredentials;

    public RMActivationRecord(String username, String authProvider, boolean hasCredentials) {
        this.username = username;
        this.authProvider = authProvider;
        this.hasCredentials = hasCredentials;
    }

    public String getUsername() {
        return username;
    }

    public String getAuthProvider() {
        return authProvider;
    }

    public boolean getHasCredentials() {
        return hasCredentials;
    }
}
