/*
 * Turns an HTTP response body into an instance of T by reading it with a Jackson ObjectReader kept
 * in an immutable State. parse checks the status code and reads the input stream, or the error
 * stream when that fails. When empty content is allowed, an empty 2xx body is mapped as "{}". The
 * request's own override decides this if it is set, and the parser's flag decides it otherwise.
 * Configuration methods never change a parser: each copies the State with one value changed and
 * hands it to withNewState, which builds the new parser, so sub-classes must override it.
 */
package se.evrato.communicator.parser;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import rx.functions.Func1;

import se.evrato.communicator.request.Request;

/**
 * Maps JSON responses onto {@code T}.
 * 
 * Sub-classes must override {@link #withNewState(State)}, since methods such as
 * {@link #allowNoContent(boolean)} and {@link #ofType(Class)} return a new parser built by it.
 * 
 * @param <T> The class to map
 */
public class JsonResponseParser<T> implements ResponseParser<T> {
    /**
     * Start of the message Jackson gives when the input is empty; parse matches it to tell an
     * empty body apart from malformed JSON.
     */
    private static final String EXCEPTION_NO_CONTENT = "No content to map due to end-of-input";
    /**
     * Used by the constructors that take no flag, so such a parser rejects empty 2xx bodies unless
     * told otherwise.
     */
    public static final boolean DEFAULT_ALLOW_NO_CONTENT = false;
    
    /**
     * Contains all the mutable properties of the {@link JsonResponseParser} object
     */
    protected static class State implements Cloneable {
        private boolean mAllowNoContent;
        
        private ObjectReader mObjectReader;
        
        private State() {
        }
        
        /**
         * Copies both fields; the ObjectReader reference is shared between the copies, not
         * duplicated.
         */
        protected State(State toClone) {
            mAllowNoContent = toClone.mAllowNoContent;
            mObjectReader = toClone.mObjectReader;
        }
        
        protected State(ObjectReader objectReader, boolean allowNoContent) {
            mAllowNoContent = allowNoContent;
            mObjectReader = objectReader;
        }
        
        protected State copy() {
            return new State(this);
        }
        
        /**
         * Copy-on-write: the returned State differs only in the flag and this one stays unchanged,
         * so parsers holding it are unaffected.
         */
        protected State allowNoContent(boolean allowNoContent) {
            State copy = copy();
            copy.mAllowNoContent = allowNoContent;
            return copy;
        }
        
        protected State setObjectReader(ObjectReader objectReader) {
            State copy = copy();
            copy.mObjectReader = objectReader;
            return copy;
        }
        
        /**
         * Keeps the reader's configuration and swaps only the target type, in a copied State.
         */
        protected State ofType(TypeReference<?> type) {
            return setObjectReader(getObjectReader().withType(type));
        }
        
        protected State ofType(Class<?> type) {
            return setObjectReader(getObjectReader().withType(type));
        }
        
        public boolean isAllowNoContent() {
            return mAllowNoContent;
        }

        public ObjectReader getObjectReader() {
            return mObjectReader;
        }
    }

    /**
     * Builds a mapper that ignores unknown JSON properties, lets null fill primitive fields, and
     * accepts a lone value where an array is expected.
     */
    protected static ObjectMapper createDefaultObjectMapper() {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES , false)
                .configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, false)
                .configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
        
        // With every auto-detection level set to NONE, no field, getter, setter or creator is
        // found by its name alone, so only members marked with Jackson annotations are mapped.
        objectMapper.setVisibilityChecker(objectMapper.getSerializationConfig()
                .getDefaultVisibilityChecker()
                .withFieldVisibility(JsonAutoDetect.Visibility.NONE)
                .withGetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withSetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withCreatorVisibility(JsonAutoDetect.Visibility.NONE)
                .withIsGetterVisibility(JsonAutoDetect.Visibility.NONE));
        return objectMapper;
    }
    
    public JsonResponseParser(Class<T> responseType) {
        this(responseType, DEFAULT_ALLOW_NO_CONTENT);
    }
    
    public JsonResponseParser(TypeReference<T> responseType) {
        this(responseType, DEFAULT_ALLOW_NO_CONTENT);
    }
    
    /**
     * Public constructors with no mapper use the default mapper and also run configureObjectReader
     * on its reader.
     */
    public JsonResponseParser(Class<T> responseType, boolean allowNoContent) {
        this(createDefaultObjectMapper().reader().withType(responseType), allowNoContent, true);
    }
    
    public JsonResponseParser(TypeReference<T> responseType, boolean allowNoContent) {
        this(createDefaultObjectMapper().reader().withType(responseType), allowNoContent, true);
    }
    
    /**
     * With a caller's mapper the reader is used as that mapper configures it;
     * configureObjectReader is skipped.
     */
    protected JsonResponseParser(ObjectMapper objectMapper, Class<T> responseType,
            boolean allowNoContent) {
        this(objectMapper.reader().withType(responseType), allowNoContent, false);
    }
    
    protected JsonResponseParser(ObjectMapper objectMapper, TypeReference<T> responseType,
            boolean allowNoContent) {
        this(objectMapper.reader().withType(responseType), allowNoContent, false);
    }
    
    /**
     * Lets a sub-class choose whether configureObjectReader runs on the reader from its own
     * mapper.
     */
    protected JsonResponseParser(ObjectMapper objectMapper, Class<T> responseType,
            boolean allowNoContent, boolean configureDefaultConfig) {
        this(objectMapper.reader(responseType), allowNoContent, configureDefaultConfig);
    }
    
    protected JsonResponseParser(ObjectMapper objectMapper, TypeReference<T> responseType,
            boolean allowNoContent, boolean configureDefaultConfig) {
        this(objectMapper.reader(responseType), allowNoContent, configureDefaultConfig);
    }
    
    private JsonResponseParser(ObjectReader objectReader, boolean allowNoContent,
            boolean configureDefaultConfig) {
        // configureObjectReader is called from this constructor, before a sub-class's fields are
        // initialised, so an override must not depend on them.
        mState = new State(configureDefaultConfig ? configureObjectReader(objectReader)
                : objectReader,
                allowNoContent);
    }
    
    /**
     * Takes the given state as is; withNewState uses it to build derived parsers.
     */
    public JsonResponseParser(State state) {
        mState = state;
    }
    
    /**
     * Sets on the reader the same three features the default mapper sets, so a reader from any
     * mapper handles unknown properties, nulls for primitives and single values alike.
     */
    protected ObjectReader configureObjectReader(ObjectReader objectReader) {
        return objectReader
                .without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .without(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES)
                .with(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
    }
    
    @Override
    public T parse(Request request, final HttpURLConnection response) throws IOException {
        // Stays null for 204 No Content, so parse then returns null without touching the body.
        T result = null;
        //Return null if response is empty
        if (response.getResponseCode() != HttpURLConnection.HTTP_NO_CONTENT) {
            // Hook for sub-classes; by default every request gets the same reader.
            ObjectReader objectReader = getObjectReaderForRequest(request, response);
            // Get response stream
            InputStream in = null;
            try {
                // HttpURLConnection throws from getInputStream on error statuses, so the error
                // body is read instead and is also mapped onto T.
                try {
                    in = response.getInputStream();
                } catch (IOException e) {
                    // On error responses read the error stream instead
                    in = response.getErrorStream();
                }
                // Read response
                result = objectReader.readValue(in);
            } catch (JsonMappingException ex) {
                // Example: a 200 with an empty body, where the parser was built with
                // allowNoContent() and the request sets no override. The message starts with the
                // prefix, so T is read from "{}" and comes back with no properties set. A 500 with
                // an empty body, or a 200 with malformed JSON, is thrown again.
                int responseCode = response.getResponseCode();
                // The request's own override, when set, wins over the parser's flag.
                if (responseCode >= 200 && responseCode < 300
                        && request.isNoContentAllowed(mState.mAllowNoContent)
                        && ex.getMessage().startsWith(EXCEPTION_NO_CONTENT)) {
                    // Try mapping an empty object
                    result = objectReader.readValue("{}");
                } else {
                    // Re-throw exception as to provide a stacktrace
                    throw new JsonMappingException(ex.getMessage(), ex);
                }
            } catch (Throwable t) {
                // Re-throw exception as to provide a stacktrace
                throw new JsonMappingException(t.getMessage(), t); 
            } finally {
                // Closes whichever stream was opened, also when mapping fails.
                if (in != null) {
                    in.close();
                }
            }
        }
        return result;
    }
    
    /**
     * Final, so the reader always comes from the State.
     */
    public final ObjectReader getObjectReader() {
        return mState.getObjectReader();
    }
    
    /**
     * Receives the request and response so a sub-class can choose a reader for each call.
     */
    protected ObjectReader getObjectReaderForRequest(Request request,
            HttpURLConnection response) {
        return getObjectReader();
    }
    
    public final boolean isAllowNoContent() {
        return mState.isAllowNoContent();
    }
    
    public JsonResponseParser<T> disallowNoContent() {
        return allowNoContent(false);
    }
    
    public JsonResponseParser<T> allowNoContent() {
        return allowNoContent(true);
    }
    
    /**
     * Returns a new parser and leaves this one as it was. Example: p.allowNoContent() leaves p
     * rejecting empty bodies, while the result accepts them.
     */
    public JsonResponseParser<T> allowNoContent(boolean allowNoContent) {
        return withNewState(mState.allowNoContent(allowNoContent));
    }
    
    /**
     * Keeps the reader's features and changes only the target type, giving a parser typed for
     * NEW_T.
     */
    public <NEW_T> JsonResponseParser<NEW_T> ofType(Class<NEW_T> type) {
        return withReader(mState.getObjectReader().forType(type));
    }
    
    public <NEW_T> JsonResponseParser<NEW_T> ofType(TypeReference<NEW_T> type) {
        return withReader(mState.getObjectReader().forType(type));
    }
    
    /**
     * Applies the transform to the current reader and wraps the result in a new parser.
     */
    protected <NEW_T> JsonResponseParser<NEW_T> withTransformedReader(
            Func1<ObjectReader, ObjectReader> readerTransform) {
        return withNewState(mState.setObjectReader(readerTransform.call(getObjectReader())));
    }
    
    protected <NEW_T> JsonResponseParser<NEW_T> withReader(ObjectReader objectReader) {
        return withNewState(mState.setObjectReader(objectReader));
    }
    
    /**
     * Creates a parser holding the given state.
     * 
     * @throws IllegalStateException if a sub-class does not override this method
     */
    protected <NEW_T> JsonResponseParser<NEW_T> withNewState(State newState) {
        // Only the exact base class may rebuild itself here. A sub-class would otherwise get back
        // a plain JsonResponseParser and lose its own behaviour, so it fails instead.
        if (getClass() == JsonResponseParser.class) {
            return new JsonResponseParser<NEW_T>(newState);
        } else {
            throw new IllegalStateException("Sub-class "
                    + getClass().getName()
                    + " must override 'withNewState'");
        }
    }
    
    /**
     * Never replaced; every change produces a new parser with a new State.
     */
    protected final State mState;
    
    /**
     * A factory to build response parsers easily
     */
    @Deprecated
    public static final class Factory {
        /**
         * Same as the Class constructor, so empty content is rejected.
         */
        @Deprecated
        public static <E> JsonResponseParser<E> forClass(Class<E> responseClass) {
            return new JsonResponseParser<E>(responseClass);
        }

        @Deprecated
        public static <E> JsonResponseParser<E> forTypeReference(TypeReference<E> responseType) {
            return new JsonResponseParser<E>(responseType);
        }
    }
}
