/*
 * Base class for API clients that turn a URL, an optional form body and a response parser into an
 * ApiCall and run it as an Observable of HttpResponse. Instance methods take their communicator
 * from getCommunicator, which builds it once from the factory and shares it with every later call.
 * They take their parsers from the injected JSON and string parsers. Deprecated static overloads
 * instead take a communicator argument and get their parsers from static factories. Overloads that
 * accept a body send POST and the rest send GET, while unwrap reduces each response to its body.
 */
package se.evrato.communicator;

import com.fasterxml.jackson.core.type.TypeReference;
import com.squareup.mimecraft.FormEncoding;

import rx.Observable;
import rx.functions.Func1;

import se.evrato.communicator.parser.JsonResponseParser;
import se.evrato.communicator.parser.ResponseParser;
import se.evrato.communicator.parser.StringResponseParser;
import se.evrato.communicator.request.Request;

public abstract class AbsBaseApi<C extends AbsCommunicator, P extends JsonResponseParser> {
    private final ResponseParser<String> mStringResponseParser;

    private final P mJsonResponseParser;
    private final AbsCommunicator.Factory<C> mCommunicatorFactory;
    /**
     * Built lazily on the first getCommunicator call and reused afterwards; it is read and written
     * only while holding mCommunicatorLock.
     */
    private C mCommunicator;
    private final Object mCommunicatorLock = new Object();

    public AbsBaseApi(final AbsCommunicator.Factory<C> communicatorFactory, final P jsonResponseParser, final ResponseParser<String> stringResponseParser) {
        mCommunicatorFactory = communicatorFactory;
        mJsonResponseParser = jsonResponseParser;
        mStringResponseParser = stringResponseParser;
    }

    public AbsBaseApi(final AbsCommunicator.Factory<C> communicatorFactory, final P jsonResponseParser) {
        // Falls back to a fresh StringResponseParser for plain-text responses.
        this(communicatorFactory, jsonResponseParser, new StringResponseParser());
    }

    public ResponseParser<String> getStringResponseParser() {
        return mStringResponseParser;
    }

    public P getJsonResponseParser() {
        return mJsonResponseParser;
    }

    /**
     * Builds and executes at once; use getCall instead to adjust tags, URL or schedulers on the
     * ApiCall before running it.
     */
    protected <T> Observable<HttpResponse<T>> get(ResponseParser<T> responseParser, String url) {
        return getCall(responseParser, url).execute();
    }

    protected <T> Observable<HttpResponse<T>> post(ResponseParser<T> responseParser, String url, FormEncoding body) {
        return postCall(responseParser, url, body).execute();
    }

    @Deprecated
    protected static <C extends AbsCommunicator, T> Observable<HttpResponse<T>> get(C communicator, ResponseParser<T> responseParser, String url) {
        return getCall(communicator, responseParser, url).execute();
    }

    @Deprecated
    protected static <C extends AbsCommunicator, T> Observable<HttpResponse<T>> post(C communicator, ResponseParser<T> responseParser, String url, FormEncoding body) {
        return postCall(communicator, responseParser, url, body).execute();
    }

    protected <T> Observable<HttpResponse<T>> getJson(String url, Class<T> clazz) {
        return getJsonCall(url, clazz).execute();
    }

    /**
     * Despite the get prefix, passing a body makes this a POST, because the body overload of
     * getJsonCall goes through postCall.
     */
    protected <T> Observable<HttpResponse<T>> getJson(String url, Class<T> clazz, FormEncoding body) {
        return getJsonCall(url, clazz, body).execute();
    }

    @Deprecated
    protected static <T> Observable<HttpResponse<T>> getJson(AbsCommunicator communicator, String url, Class<T> clazz) {
        return getJsonCall(communicator, url, clazz).execute();
    }

    @Deprecated
    protected static <T> Observable<HttpResponse<T>> getJson(AbsCommunicator communicator, String url, Class<T> clazz, FormEncoding body) {
        return getJsonCall(communicator, url, clazz, body).execute();
    }

    /**
     * The TypeReference overloads carry full generic types, such as a list of some model class,
     * which a Class object cannot express.
     */
    protected <T> Observable<HttpResponse<T>> getJson(String url, TypeReference<T> typeRef) {
        return getJsonCall(url, typeRef).execute();
    }

    protected <T> Observable<HttpResponse<T>> getJson(String url, TypeReference<T> typeRef, FormEncoding body) {
        return getJsonCall(url, typeRef, body).execute();
    }

    @Deprecated
    protected static <C extends AbsCommunicator, T> Observable<HttpResponse<T>> getJson(C communicator, String url, TypeReference<T> typeRef) {
        return getJsonCall(communicator, url, typeRef).execute();
    }

    @Deprecated
    protected static <C extends AbsCommunicator, T> Observable<HttpResponse<T>> getJson(C communicator, String url, TypeReference<T> typeRef, FormEncoding body) {
        return getJsonCall(communicator, url, typeRef, body).execute();
    }

    protected Observable<HttpResponse<String>> getString(String url) {
        return getStringCall(url).execute();
    }

    /**
     * Sent as POST with the form body, like the JSON overloads that take a body.
     */
    protected Observable<HttpResponse<String>> getString(String url, FormEncoding body) {
        return getStringCall(url, body).execute();
    }

    @Deprecated
    protected static <C extends AbsCommunicator> Observable<HttpResponse<String>> getString(C communicator, String url) {
        return getStringCall(communicator, url).execute();
    }

    @Deprecated
    protected static <C extends AbsCommunicator> Observable<HttpResponse<String>> getString(C communicator, String url, FormEncoding body) {
        return getStringCall(communicator, url, body).execute();
    }

    protected <T, PARSER extends ResponseParser<T>> ApiCall<C, T, PARSER> getCall(PARSER responseParser, String url) {
        return newApiCall(new Request.Builder(url).requestMethod(Request.Method.GET), responseParser);
    }

    protected <T, PARSER extends ResponseParser<T>> ApiCall<C, T, PARSER> postCall(PARSER responseParser, String url, FormEncoding body) {
        return newApiCall(new Request.Builder(url).requestMethod(Request.Method.POST).body(body), responseParser);
    }

    /**
     * The communicator is fetched here, so creating any call, even one never executed, builds the
     * communicator on first use.
     */
    protected <T, PARSER extends ResponseParser<T>> ApiCall<C, T, PARSER> newApiCall(Request.Builder requestBuilder, PARSER responseParser) {
        return newApiCall(getCommunicator(), requestBuilder, responseParser);
    }

    private static <C extends AbsCommunicator, T, PARSER extends ResponseParser<T>> ApiCall<C, T, PARSER> newApiCall(C communicator, Request.Builder requestBuilder, PARSER responseParser) {
        return new ApiCall<C, T, PARSER>(communicator, requestBuilder, responseParser);
    }

    @Deprecated
    private static <C extends AbsCommunicator, T, PARSER extends ResponseParser<T>> ApiCall<C, T, PARSER> getCall(C communicator, PARSER responseParser, String url) {
        return newApiCall(communicator, new Request.Builder(url).requestMethod(Request.Method.GET), responseParser);
    }

    @Deprecated
    private static <C extends AbsCommunicator, T, PARSER extends ResponseParser<T>> ApiCall<C, T, PARSER> postCall(C communicator, PARSER responseParser, String url, FormEncoding body) {
        return newApiCall(communicator, new Request.Builder(url).requestMethod(Request.Method.POST).body(body), responseParser);
    }

    /**
     * Asks the injected JSON parser's ofType for a parser bound to the requested class.
     */
    protected <T, PARSER extends JsonResponseParser<T>> ApiCall<C, T, PARSER> getJsonCall(String url, Class<T> clazz) {
        return getCall(getJsonResponseParser().ofType(clazz), url);
    }

    protected <T, PARSER extends JsonResponseParser<T>> ApiCall<C, T, PARSER> getJsonCall(String url, Class<T> clazz, FormEncoding body) {
        return postCall(getJsonResponseParser().ofType(clazz), url, body);
    }

    @Deprecated
    protected static <T> ApiCall<AbsCommunicator, T, JsonResponseParser<T>> getJsonCall(AbsCommunicator communicator, String url, Class<T> clazz) {
        return getCall(communicator, JsonResponseParser.Factory.forClass(clazz), url);
    }

    @Deprecated
    protected static <T> ApiCall<AbsCommunicator, T, JsonResponseParser<T>> getJsonCall(AbsCommunicator communicator, String url, Class<T> clazz, FormEncoding body) {
        return postCall(communicator, JsonResponseParser.Factory.forClass(clazz), url, body);
    }

    protected <T, PARSER extends JsonResponseParser<T>> ApiCall<C, T, PARSER> getJsonCall(String url, TypeReference<T> typeRef) {
        return getCall(getJsonResponseParser().ofType(typeRef), url);
    }

    protected <T, PARSER extends JsonResponseParser<T>> ApiCall<C, T, PARSER> getJsonCall(String url, TypeReference<T> typeRef, FormEncoding body) {
        return postCall(getJsonResponseParser().ofType(typeRef), url, body);
    }

    @Deprecated
    protected static <T> ApiCall<AbsCommunicator, T, JsonResponseParser<T>> getJsonCall(AbsCommunicator communicator, String url, TypeReference<T> typeRef) {
        return getCall(communicator, JsonResponseParser.Factory.forTypeReference(typeRef), url);
    }

    @Deprecated
    protected static <T> ApiCall<AbsCommunicator, T, JsonResponseParser<T>> getJsonCall(AbsCommunicator communicator, String url, TypeReference<T> typeRef, FormEncoding body) {
        return postCall(communicator, JsonResponseParser.Factory.forTypeReference(typeRef), url, body);
    }

    protected ApiCall<C, String, ResponseParser<String>> getStringCall(String url) {
        return getCall(getStringResponseParser(), url);
    }

    protected ApiCall<C, String, ResponseParser<String>> getStringCall(String url, FormEncoding body) {
        return postCall(getStringResponseParser(), url, body);
    }

    @Deprecated
    protected static ApiCall<AbsCommunicator, String, ? extends ResponseParser<String>> getStringCall(AbsCommunicator communicator, String url) {
        return getCall(communicator, StringResponseParser.Factory.build(), url);
    }

    @Deprecated
    protected static ApiCall<AbsCommunicator, String, ? extends ResponseParser<String>> getStringCall(AbsCommunicator communicator, String url, FormEncoding body) {
        return postCall(communicator, StringResponseParser.Factory.build(), url, body);
    }

    /**
     * Synchronizing on the lock means concurrent first callers get one communicator, and the
     * factory runs once per instance as long as build returns non-null. A null result leaves the
     * field empty, so the next call builds again.
     */
    protected C getCommunicator() {
        synchronized (mCommunicatorLock) {
            if (mCommunicator == null) {
                mCommunicator = mCommunicatorFactory.build();
            }

            return mCommunicator;
        }
    }

    /**
     * Transformer that maps each HttpResponse to its body, dropping everything else the response
     * carries.
     */
    protected static class Unwrap<T> implements Observable.Transformer<HttpResponse<T>, T> {
        /**
         * A single shared instance serves every T; it holds no state, so after erasure it works
         * for any type.
         */
        static Unwrap<Object> INSTANCE = new Unwrap<>();

        /**
         * Unchecked cast from the Object-typed instance to the caller's type parameter; it works
         * because the transformer only calls getBody.
         */
        public static final <T> Unwrap<T> getInstance() {
            return (Unwrap<T>) INSTANCE;
        }

        @Override
        public Observable<T> call(Observable<HttpResponse<T>> tObservable) {
            return tObservable.map(new Func1<HttpResponse<T>, T>() {
                @Override
                public T call(HttpResponse<T> tHttpResponse) {
                    return tHttpResponse.getBody();
                }
            });
        }
    }

    /**
     * Composes with the shared Unwrap, so an Observable of HttpResponse of some model type yields
     * an Observable of that model type, with one item per response.
     */
    protected static <T> Observable<T> unwrap(final Observable<? extends HttpResponse<T>> request) {
        return request.compose(Unwrap.<T>getInstance());
    }
}
