/*
 * Contract that turns the HttpURLConnection response to a request into a value of T.
 */
package se.evrato.communicator.parser;

import java.io.IOException;
import java.net.HttpURLConnection;

import se.evrato.communicator.request.Request;

public interface ResponseParser<T> {
    T parse(Request request, HttpURLConnection response) throws IOException;
}
