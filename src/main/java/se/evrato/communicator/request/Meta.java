/*
 * Immutable record of a response's status code, message, headers, and request and parse times in
 * nanoseconds. The nested Builder collects the values with chained setters, and build copies them
 * into a new Meta. The headers map is stored as passed, not copied.
 */
package se.evrato.communicator.request;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * A default POJO denoting additional information about a response
 */
public class Meta {
    private final int responseCode;
    private final String responseMessage;
    private final Map<String, List<String>> headers;
    private final long requestTimeNanos;
    private final long parseTimeNanos;

    /**
     * Private, so instances come only from Builder.build.
     */
    private Meta(int responseCode, String responseMessage,
            Map<String, List<String>> headers,
            long requestTimeNanos, long parseTimeNanos) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        this.headers = headers;
        this.requestTimeNanos = requestTimeNanos;
        this.parseTimeNanos = parseTimeNanos;
    }

    public int getResponseCode() {
        return responseCode;
    }
    
    /**
     * @return Returns the responseMessage.
     */
    public String getResponseMessage() {
		return responseMessage;
	}
    
    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public long getRequestTimeNanos() {
        return requestTimeNanos;
    }

    public long getParseTimeNanos() {
        return parseTimeNanos;
    }
    
    /**
     * Lists every field by reflection, headers included.
     */
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    /**
     * A simple builder for {@link Meta} objects.
     */
    public static class Builder {
        private int responseCode;
        private String responseMessage;
        private Map<String, List<String>> headers;
        /**
         * Stays -1 until requestTime is called, so a Meta built without timing reports -1;
         * parseTimeNanos below works the same way.
         */
        private long requestTimeNanos = -1;
        private long parseTimeNanos = -1;

        public Builder responseCode(int responseCode) {
            this.responseCode = responseCode;
            return this;
        }
        
        public Builder headers(Map<String, List<String>> headers) {
            this.headers = headers;
            return this;
        }

        public Builder requestTime(long requestTimeNanos) {
            this.requestTimeNanos = requestTimeNanos;
            return this;
        }
        
        public Builder parseTime(long parseTimeNanos) {
            this.parseTimeNanos = parseTimeNanos;
            return this;
        }

        public Builder responseMessage(String responseMessage) {
        	this.responseMessage = responseMessage;
        	return this;
        }
        
        /**
         * May be called more than once; each call gives a new Meta from the current values, and
         * every Meta built shares the builder's headers map.
         */
        public Meta build() {
            return new Meta(responseCode, responseMessage, headers, requestTimeNanos, parseTimeNanos);
        }
    }
}
