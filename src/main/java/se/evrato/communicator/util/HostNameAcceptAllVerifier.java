/*
 * Host name check that hands every call to the verifier HttpsURLConnection held as its default
 * when this class was first loaded.
 */
package se.evrato.communicator.util;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class HostNameAcceptAllVerifier implements HostnameVerifier {
    /**
     * Captured once at class initialisation, so a later change of the connection default does not
     * affect this verifier.
     */
    private static final HostnameVerifier DEFAULT_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public boolean verify(String s, SSLSession sslSession) {
        return DEFAULT_VERIFIER.verify(s, sslSession);
    }
}
