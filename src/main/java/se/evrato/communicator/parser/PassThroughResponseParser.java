/*
 * Returns the connection unread as the result, so the caller reads the body and must close the
 * connection.
 */
package se.evrato.communicator.parser;

import java.io.IOException;
import java.net.HttpURLConnection;

import se.evrato.communicator.request.Request;

/**
 * Simple pass-through for response. Caller need close connection.
 */
public class PassThroughResponseParser implements ResponseParser<HttpURLConnection> {
    @Override
    public HttpURLConnection parse(Request request, final HttpURLConnection response) throws IOException {
        return response;
    }
}
