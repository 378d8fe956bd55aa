/*
 * Reads the whole response body into a string and closes the stream afterwards. When
 * getInputStream throws, as it does for error statuses, the error stream is read instead.
 */
package se.evrato.communicator.parser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.commons.io.IOUtils;

import se.evrato.communicator.request.Request;

public class StringResponseParser implements ResponseParser<String> {
    @Override
    public String parse(Request request, final HttpURLConnection response) throws IOException {
        InputStream in = null;
        try {
            try {
                in = response.getInputStream();
            } catch (IOException e) {
                // On error responses read the error stream instead
                in = response.getErrorStream();
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            return IOUtils.toString(in, "UTF-8");
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }
    
    @Deprecated
    public static final class Factory {
        @Deprecated
        public static StringResponseParser build() {
            return new StringResponseParser();
        }
    }
}
