package se.evrato.communicator.request;

import com.squareup.mimecraft.Multipart;
import com.squareup.mimecraft.Part;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * A simple HTTP request, corresponds to {@link HttpURLConnection}
 * <br/>
 * <br/>Request has three supported types of bodies; Part, Entity or HttpBody.
 */
public class Request {
    private final String url;
    private final String requestMethod;
    private final Part part;
    private final HttpEntity httpEntity;
    private final HttpBody httpBody;
    /**
     * Null means no per-request choice; isNoContentAllowed then falls back to the parser's
     * default.
     */
    private final Boolean allowNoContentOverride;

    private final Map<String, String> headers;

    public String getUrl() {
        return url;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
    
    /**
     * An explicit true or false set on the builder wins over defaultValue.
     */
    public boolean isNoContentAllowed(boolean defaultValue) {
    	return allowNoContentOverride != null ? allowNoContentOverride : defaultValue;
    }
    
    public boolean hasBody() {
        return part != null || httpEntity != null || httpBody != null;
    }
    
    /**
     * Only the first non-null body is written, in the order part, entity, body.
     */
    public void writeBody(OutputStream out) throws IOException {
        if (part != null) {
            part.writeBodyTo(out);
        } else if (httpEntity != null) {
            httpEntity.writeTo(out);
        } else if (httpBody != null) {
            httpBody.writeTo(out);
        }
    }
    
    /**
     * Method and headers must be set before getOutputStream, because opening the output stream
     * connects and later property changes are rejected. The output stream is closed even if
     * writing fails; the connection itself is left open.
     */
    public void prepareConnection(HttpURLConnection connection) throws IOException {
        connection.setRequestMethod(getRequestMethod());

        for (Map.Entry<String, String> header : getHeaders().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }

        if (hasBody()) {
            OutputStream out = null;
            try {
                out = new BufferedOutputStream(connection.getOutputStream());
                writeBody(out);
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    public static interface IBuilder<T extends Request> {
        /**
         * Build the request object.
         * 
         * @return
         */
        T build();

        /**
         * Returns set of meta-data.
         * 
         * @return
         */
        Iterable<Object> getTags();
    }

    /**
     * Base implementation of a request builder, holding the request's meta-data tags.
     * 
     * @param <T>
     */
    public static abstract class AbsBuilder<T extends Request> implements IBuilder<T> {
        /**
         * Synchronized so tags can be added from several threads.
         */
        private final Set<Object> mTags = Collections.synchronizedSet(new HashSet<Object>());

        protected AbsBuilder() {
            super();
        }
        
        protected AbsBuilder(AbsBuilder<T> toCopy) {
            mTags.addAll(toCopy.mTags);
        }

        /**
         * Clears the existing set of meta-data and adds 'tag'.
         * 
         * @param tag
         * @return The current builder instance.
         */
        public AbsBuilder<T> tag(Object tag) {
            // Replaces rather than adds: earlier tags are dropped.
            if(!mTags.isEmpty()) {
                mTags.clear();
            }
            return addTag(tag);
        }

        /**
         * Adds a single object of meta-data.
         * 
         * @param tag
         * @return The current builder instance.
         */
        public AbsBuilder<T> addTag(Object tag) {
            mTags.add(tag);
            return this;
        }

        /**
         * Clears the existing set of meta-data and adds 'tags'.
         * 
         * @param tags
         * @return The current builder instance.
         */
        public AbsBuilder<T> tags(Iterable<Object> tags) {
            // A null argument here just clears all tags.
            if(!mTags.isEmpty()) {
                mTags.clear();
            }
            return addTags(tags);
        }

        /**
         * Add a set of meta-data
         * 
         * @param tags
         * @return The current builder instance.
         */
        public AbsBuilder<T> addTags(Iterable<Object> tags) {
            // Null is ignored and leaves the tags unchanged.
            if (tags != null) {
                for (Object tag : tags) {
                    mTags.add(tag);
                }
            }
            return this;
        }

        @Override
        public Iterable<Object> getTags() {
            // A read-only view, not a snapshot: tags added later show through.
            return Collections.unmodifiableSet(mTags);
        }

        /*
         * (non-Javadoc)
         * @see se.evrato.communicator.request.Request.IBuilder#build()
         */
        @Override
        public abstract T build();
    }

    /**
     * The most simple implementation of a request builder. It is intended
     * provide basic common functionality that can be used to extend user's
     * desired request builders.
     */
    public static class Builder extends AbsBuilder<Request> {

        /**
         * Case-insensitive, so "content-type" and "Content-Type" are one key, and the later put
         * replaces the earlier.
         */
        private Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        private String requestMethod = Method.GET.getValue();
        private Part part = null;
        private HttpEntity httpEntity = null;
        private HttpBody httpBody = null;
        private Boolean allowNoContentOverride = null;
        private String url;

        public Builder(String url) {
            this.url = url;
        }

        public Builder(URL url) {
            this.url = url.toString();
        }

        /**
         * Headers and tags get their own collections, but the body objects are shared with the
         * source builder, not copied.
         */
        protected Builder(final Builder toCopy) {
            super(toCopy);
            headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            headers.putAll(toCopy.headers);
            requestMethod = toCopy.requestMethod;
            url = toCopy.url;
            part = toCopy.part;
            httpEntity = toCopy.httpEntity;
            httpBody = toCopy.httpBody;
            allowNoContentOverride = toCopy.allowNoContentOverride;
        }

        /**
         * Returns the headers in C-A-S-E insensitive order
         * 
         * @return The headers as a {@link Map}
         */
        public Map<String, String> headers() {
            return Collections.unmodifiableMap(headers);
        }

        public String requestMethod() {
            return requestMethod;
        }

        public String url() {
            return url;
        }

        public Boolean getAllowNoContentOverride() {
        	return allowNoContentOverride;
        }

        // -- Modification methods --

        /**
         * Sets the URL of the request
         * 
         * @param url
         * @return
         */
        public Builder url(String url) {
            this.url = url;
            return this;
        }

        /**
         * Sets the URL of the request
         * 
         * @param url
         * @return
         */
        public Builder url(URL url) {
            this.url = url.toString();
            return this;
        }

        /**
         * Sets the named header to 'value'. If value is null, then the header is removed.
         * 
         * @param key
         *            - Case insensitive key
         * @param value
         *            - Nullable value
         * @return
         */
        public Builder header(String key, String value) {
            // A null value removes the header instead of storing it.
            if (value != null) {
                // Set header
                headers.put(key, value);
            } else {
                // Remove header
                headers.remove(key);
            }
            return this;
        }

        /**
         * Calls {@link #header(String, String)} for all of the keys and values found in 'headers'
         * 
         * @param entrySet
         *            - A {@link Map} of headers
         * @return
         */
        public Builder headers(Map<String, String> entrySet) {
            // Null values in the map remove those headers, as in header().
            for (Map.Entry<String, String> entries : entrySet.entrySet()) {
                this.header(entries.getKey(), entries.getValue());
            }
            return this;
        }

        /**
         * Removes all the headers
         * 
         * @return
         */
        public Builder clearHeaders() {
            headers.clear();
            return this;
        }

        /**
         * Set the request method
         * 
         * @param method
         *            - Request method to use
         * @return
         */
        public Builder requestMethod(final Method method) {
            return requestMethod(method.getValue());
        }

        /**
         * Set the request method
         * 
         * @param method
         *            - Request method to use
         * @return
         */
        public Builder requestMethod(final String method) {
            requestMethod = method;
            return this;
        }

        /**
         * Convenience method to remove any set request body but will not reset the content type header value
         */
        public void clearBody() {
            part = null;
            httpEntity = null;
            httpBody = null;
        }

        public Builder body(Part body) {
            clearBody();
            part = body;
            return this;
        }

        public Builder body(HttpEntity body) {
            clearBody();
            httpEntity = body;
            return this;
        }

        public Builder body(byte[] body) {
            clearBody();
            // Part headers only fill gaps when the request is built, so a Content-Type set on this
            // builder wins over the part's.
            part = new Part.Builder().body(body).build();
            return this;
        }

        public Builder body(String body) {
            clearBody();
            // The text/plain type lives in the part headers, so contentType() on the builder
            // overrides it.
            part = new Part.Builder().body(body).contentType("text/plain").build();
            return this;
        }

        public Builder body(InputStream body) {
            clearBody();
            part = new Part.Builder().body(body).build();
            return this;
        }

        /**
         * The parts are assembled before clearBody, and any current body is then replaced by the
         * multipart.
         */
        public Builder multipartBody(Multipart.Type type, Part... parts) {
            Multipart.Builder builder = new Multipart.Builder().type(type);

            for (Part part : parts) {
                builder.addPart(part);
            }
            clearBody();
            this.part = builder.build();
            return this;
        }

        public Builder body(File body) {
            clearBody();
            part = new Part.Builder().body(body).build();
            return this;
        }
        
        public Builder body(HttpBody body) {
        	clearBody();
        	this.httpBody = body;
        	return this;
        }

        public Builder contentType(String contentType) {
            headers.put("Content-Type", contentType);
            return this;
        }
        
        public Builder allowNoContent() {
        	return allowNoContent(true);
        }
        
        /**
         * Stores an explicit override; clearAllowNoContent puts back null so the parser default
         * applies again.
         */
        public Builder allowNoContent(boolean noContentAllowed) {
        	this.allowNoContentOverride = noContentAllowed;
        	return this;
        }
        
        public Builder clearAllowNoContent() {
        	this.allowNoContentOverride = null;
        	return this;
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public Builder tag(Object tag) {
            super.tag(tag);
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Builder addTag(Object tag) {
            super.addTag(tag);
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Builder tags(Iterable<Object> tags) {
            super.tags(tags);
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Builder addTags(Iterable<Object> tags) {
            super.addTags(tags);
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Iterable<Object> getTags() {
            return super.getTags();
        }
        
        /*
         * (non-Javadoc)
         * @see se.evrato.communicator.request.Request.IBuilder#build()
         */
        @Override
        public Request build() {
            // The request copies the headers into its own map, so later builder changes do not
            // reach it. Body objects are handed over as they are.
            return new Request(requestMethod, url, headers, part, httpEntity, httpBody, allowNoContentOverride);
        }

        /**
         * Return a deep copy of this builder
         * 
         * @return
         */
        public Builder copy() {
            return new Builder(this);
        }
    }

    /**
     * The value is the exact token passed to setRequestMethod.
     */
    public enum Method {
        GET("GET"),
        HEAD("HEAD"),
        POST("POST"),
        OPTIONS("OPTIONS"),
        PUT("PUT"),
        DELETE("DELETE");

        String value;

        Method(final String method) {
            value = method;
        }

        public String getValue() {
            return value;
        }
    }
    
    /**
     * Header merge rules depend on the body. For a Part, builder headers win and part headers only
     * fill missing keys. For an HttpEntity, its content type and encoding overwrite builder
     * values, and Content-Length is always set from the entity.
     */
    private Request(final String method, final String url,
                    final Map<String, String> headers,
                    final Part part,
                    final HttpEntity entity,
                    final HttpBody httpBody,
                    final Boolean allowNoContentOverride) {
        this.url = url;
        this.requestMethod = method;
        this.part = part;
        this.httpEntity = entity;
        this.httpBody = httpBody;
        this.allowNoContentOverride = allowNoContentOverride;
        
        final Map<String, String> tmpHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        tmpHeaders.putAll(headers);

        if(part != null) {
            for(final Map.Entry<String, String> header : part.getHeaders().entrySet()) {
                // only add headers that already haven't been set in a builder
                if(!tmpHeaders.containsKey(header.getKey())) {
                    tmpHeaders.put(header.getKey(), header.getValue());
                }
            }
        } else if(httpEntity != null) {

            Header contentHeader = httpEntity.getContentType();
            if(contentHeader != null) {
                tmpHeaders.put(contentHeader.getName(), contentHeader.getValue());
            }
            contentHeader = httpEntity.getContentEncoding();
            if(contentHeader != null) {
                tmpHeaders.put(contentHeader.getName(), contentHeader.getValue());
            }

            // be sure to set Content-Length
            tmpHeaders.put("Content-Length", Long.toString(httpEntity.getContentLength()));
        }

        // Read-only, so callers of getHeaders cannot alter a built request.
        this.headers = Collections.unmodifiableMap(tmpHeaders);
    }
}
