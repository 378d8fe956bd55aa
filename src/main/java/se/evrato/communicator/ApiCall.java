/*
 * Holds a communicator, a request builder and a response parser, and passes them to the
 * communicator's prepareRequest to get an HttpCall to run. Modifier methods return a new ApiCall
 * instead of changing this one. withTag, withTags and withUrl copy the builder first, while the
 * other modifiers pass the same builder object along, so in-place changes to it show in every
 * ApiCall sharing it. The execute overloads prepare and then execute, leaving any unspecified
 * scheduler to the communicator's default.
 */
package se.evrato.communicator;

import java.net.URL;
import java.util.List;

import rx.Observable;
import rx.Scheduler;
import rx.functions.Func1;

import se.evrato.communicator.parser.ResponseParser;
import se.evrato.communicator.request.Request;

public class ApiCall<C extends AbsCommunicator, RESPONSE, PARSER extends ResponseParser<RESPONSE>> {

    private final C mCommunicator;
    private final Request.Builder mRequestBuilder;
    private final PARSER mResponseParser;

    /**
     * Package-private, so only code in this package, such as AbsBaseApi, constructs calls
     * directly.
     */
    ApiCall(final C communicator, final Request.Builder requestBuilder, final PARSER responseParser) {
        mCommunicator = communicator;
        mRequestBuilder = requestBuilder;
        mResponseParser = responseParser;
    }

    public Request.Builder requestBuilder() {
        return mRequestBuilder;
    }

    public PARSER responseParser() {
        return mResponseParser;
    }

    public C communicator() {
        return mCommunicator;
    }

    public ApiCall<C, RESPONSE, PARSER> communicator(final C communicator) {
        return new ApiCall<>(communicator, mRequestBuilder, mResponseParser);
    }

    public ApiCall<C, RESPONSE, PARSER> requestBuilder(final Request.Builder requestBuilder) {
        return new ApiCall<>(mCommunicator, requestBuilder, mResponseParser);
    }

    public <NEW_RESPONSE, NEW_PARSER extends ResponseParser<NEW_RESPONSE>> ApiCall<C, NEW_RESPONSE, NEW_PARSER> responseParser(final NEW_PARSER responseParser) {
        return new ApiCall<>(mCommunicator, mRequestBuilder, responseParser);
    }

    /**
     * The function receives this call's own builder, not a copy, so any change it makes in place
     * also affects this ApiCall.
     */
    public ApiCall<C, RESPONSE, PARSER> requestBuilder(final Func1<Request.Builder, Request.Builder> requestBuilderFunc) {
        return new ApiCall<>(mCommunicator, requestBuilderFunc.call(mRequestBuilder), mResponseParser);
    }

    /**
     * Derives the new parser from the current one; the result's response type follows whatever
     * parser the function returns.
     */
    public <NEW_RESPONSE, NEW_PARSER extends ResponseParser<NEW_RESPONSE>> ApiCall<C, NEW_RESPONSE, NEW_PARSER> responseParser(final Func1<PARSER, NEW_PARSER> responseParserFunc) {
        return new ApiCall<>(mCommunicator, mRequestBuilder, responseParserFunc.call(mResponseParser));
    }

    public ApiCall<C, RESPONSE, PARSER> withTag(final Object tag) {
        // Copying the builder before tagging leaves this call's builder unchanged.
        return new ApiCall<>(mCommunicator, mRequestBuilder.copy().tag(tag), mResponseParser);
    }

    public ApiCall<C, RESPONSE, PARSER> withTags(final List<Object> tags) {
        return new ApiCall<>(mCommunicator, mRequestBuilder.copy().tags(tags), mResponseParser);
    }

    public ApiCall<C, RESPONSE, PARSER> withUrl(final URL url) {
        return new ApiCall<>(mCommunicator, mRequestBuilder.copy().url(url.toString()), mResponseParser);
    }

    public ApiCall<C, RESPONSE, PARSER> withUrl(final String url) {
        return new ApiCall<>(mCommunicator, mRequestBuilder.copy().url(url), mResponseParser);
    }

    public Observable<HttpResponse<RESPONSE>> execute() {
        return prepare().execute();
    }

    public Observable<HttpResponse<RESPONSE>> execute(final Scheduler subscribeOn) {
        return prepare(subscribeOn).execute();
    }

    public Observable<HttpResponse<RESPONSE>> execute(final Scheduler subscribeOn, final Scheduler observeOn) {
        return prepare(subscribeOn, observeOn).execute();
    }

    /**
     * The HttpCall is typed on the base Request because the held builder is a Request.Builder.
     */
    public HttpCall<Request, RESPONSE> prepare() {
        return mCommunicator.prepareRequest(mRequestBuilder, mResponseParser);
    }

    public HttpCall<Request, RESPONSE> prepare(final Scheduler subscribeOn) {
        return mCommunicator.prepareRequest(mRequestBuilder, mResponseParser, subscribeOn);
    }

    public HttpCall<Request, RESPONSE> prepare(final Scheduler subscribeOn, final Scheduler observeOn) {
        return mCommunicator.prepareRequest(mRequestBuilder, mResponseParser, subscribeOn, observeOn);
    }
}
