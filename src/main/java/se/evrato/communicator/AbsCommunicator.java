/*
 * Owns the OkHttpClient, an OkUrlFactory on that client, default subscribe and observe schedulers,
 * and a cookie manager. It wraps request builders and response parsers into HttpCall objects bound
 * to itself. The prepareRequest overloads chain so that any scheduler not given falls back to the
 * instance default, and executeRequest prepares and runs in one step. Construction installs a
 * fresh CookieManager as the JVM-wide default cookie handler.
 */
package se.evrato.communicator;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.net.CookieHandler;
import java.net.CookieManager;

import rx.Observable;
import rx.Scheduler;
import rx.schedulers.Schedulers;

import se.evrato.communicator.parser.ResponseParser;
import se.evrato.communicator.request.Meta;
import se.evrato.communicator.request.Request;

public abstract class AbsCommunicator {
    public interface Factory<T extends AbsCommunicator> {
        T build();
    }

    /**
     * Requests subscribe on the RxJava IO scheduler unless a constructor or prepareRequest call
     * supplies another.
     */
    protected static final Scheduler SUBSCRIBE_ON_SCHEDULER_DEFAULT = Schedulers.io();

    protected final OkHttpClient mClient;
    protected final OkUrlFactory mUrlFactory;

    protected final Scheduler mSubscribeOnScheduler;
    protected final Scheduler mObserveOnScheduler;
    protected CookieManager mCookieManager;

    public AbsCommunicator(final Scheduler observeOnScheduler) {
        this(observeOnScheduler, new OkHttpClient());
    }

    public AbsCommunicator(final Scheduler observeOnScheduler, final OkHttpClient client) {
        this(SUBSCRIBE_ON_SCHEDULER_DEFAULT, observeOnScheduler, client);
    }

    public AbsCommunicator(final Scheduler subscribeOnScheduler, final Scheduler observeOnScheduler, final OkHttpClient client) {
        mSubscribeOnScheduler = subscribeOnScheduler;
        mObserveOnScheduler = observeOnScheduler;

        mClient = client;
        // The URL factory wraps the same client, so the connections it opens use that client's
        // settings.
        mUrlFactory = new OkUrlFactory(client);

        // CookieHandler.setDefault is process-wide, so constructing a communicator replaces the
        // cookie handler installed by any earlier one.
        resetCookies();
    }

    public void resetCookies() {
        // Swapping in an empty manager drops every cookie the previous default handler held.
        mCookieManager = new CookieManager();
        CookieHandler.setDefault(mCookieManager);
    }

    public CookieManager getCookieManager() {
        return mCookieManager;
    }

    public final OkHttpClient getClient() {
        return mClient;
    }

    public final OkUrlFactory getUrlFactory() {
        return mUrlFactory;
    }

    public final Scheduler getSubscribeOnScheduler() {
        return mSubscribeOnScheduler;
    }

    public final Scheduler getObserveOnScheduler() {
        return mObserveOnScheduler;
    }

    public <REQUEST extends Request, RESPONSE> HttpCall<REQUEST, RESPONSE> prepareRequest(Request.IBuilder<REQUEST> builder, ResponseParser<RESPONSE> responseParser) {
        return prepareRequest(builder, responseParser, mSubscribeOnScheduler);
    }

    public <REQUEST extends Request, RESPONSE> HttpCall<REQUEST, RESPONSE> prepareRequest(Request.IBuilder<REQUEST> builder, ResponseParser<RESPONSE> responseParser, Scheduler subscribeOnScheduler) {
        return prepareRequest(builder, responseParser, subscribeOnScheduler, mObserveOnScheduler);
    }

    public <REQUEST extends Request, RESPONSE> HttpCall<REQUEST, RESPONSE> prepareRequest(Request.IBuilder<REQUEST> builder, ResponseParser<RESPONSE> responseParser, Scheduler subscribeOnScheduler, Scheduler observeOnScheduler) {
        return new HttpCall<>(this, builder, responseParser, subscribeOnScheduler, observeOnScheduler);
    }

    public final <REQUEST extends Request, RESPONSE> Observable<HttpResponse<RESPONSE>> executeRequest(Request.IBuilder<REQUEST> builder, ResponseParser<RESPONSE> responseParser) {
        return prepareRequest(builder, responseParser).execute();
    }

    @Deprecated
    public final <T> Observable<HttpResponse<T>> executeRequest(Request request, ResponseParser<T> parser) {
        return new HttpCall<>(this, request, parser, mSubscribeOnScheduler, mObserveOnScheduler).execute();
    }

    public static class CommunicatorException extends Exception {
        private final Meta mMeta;

        public CommunicatorException(final Throwable throwable, final Meta meta) {
            // The message is taken from the cause, so a null cause throws NullPointerException
            // here.
            super(throwable.getMessage(), throwable);
            mMeta = meta;
        }

        public Meta getMeta() {
            return mMeta;
        }
    }
}
