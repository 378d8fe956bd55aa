/*
 * Wraps one request and one parser in a lazily started RxJava Observable that opens a URL
 * connection, lets the request prepare it, records status, message and headers, parses the body
 * and emits one HttpResponse with timing Meta. Each subscription creates an HttpTransfer, kept in
 * the call's weak set, which holds the connection and worker thread so cancelling can disconnect
 * and interrupt it. Calls built from a builder are also registered under its tags in a static weak
 * map, so their transfers can be listed or cancelled by tag. A transfer ends either completed or
 * canceled, and every error reaches subscribers wrapped in CommunicatorException with the meta
 * gathered so far.
 */
package se.evrato.communicator;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import rx.Observable;
import rx.Scheduler;
import rx.functions.Action0;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import se.evrato.communicator.parser.ResponseParser;
import se.evrato.communicator.request.Meta;
import se.evrato.communicator.request.Request;

@SuppressWarnings({"unused", "WeakerAccess"})
public final class HttpCall<REQ extends Request, RET> {

    // Source of mUrlFactory, which SetupFunction uses to open each connection.
    private AbsCommunicator mCommunicator;

    private final REQ mRequest;
    private final ResponseParser<RET> mResponseParser;
    private final Scheduler mSubscribeOnScheduler;
    private final Scheduler mObserveOnScheduler;

    // Holds transfers weakly, so a transfer that nothing else references can drop out; WeakHashMap
    // is not thread-safe, so each access locks this set.
    private final Set<HttpTransfer> mTransfers = Collections.newSetFromMap(new WeakHashMap<HttpTransfer, Boolean>());

    private final static boolean DEFAULT_CANCEL_INTERRUPT = true;

    // Maps tag to calls, with both tags and calls held weakly; all reads and writes lock CALL_MAP.
    private final static Map<Object, Set<HttpCall<? extends Request, ?>>> CALL_MAP = new WeakHashMap<>();

    private HttpCall(AbsCommunicator communicator, REQ request, ResponseParser<RET> responseParser, Scheduler subscribeOnScheduler, Scheduler observeOnScheduler, Iterable<Object> tags) {
        mCommunicator = communicator;
        mRequest = request;
        mResponseParser = responseParser;
        mSubscribeOnScheduler = subscribeOnScheduler;
        mObserveOnScheduler = observeOnScheduler;

        // A null tag list skips registration; one call may sit under several tags, and a repeated
        // tag adds it only once because the value is a set.
        if (tags != null) synchronized (CALL_MAP) {
            for(Object tag : tags) {
                Set<HttpCall<? extends Request, ?>> set = CALL_MAP.get(tag);
                if (set == null) {
                    set = Collections.newSetFromMap(new WeakHashMap<HttpCall<? extends Request, ?>, Boolean>());
                    CALL_MAP.put(tag, set);
                }
                set.add(this);

            }
        }
    }

    HttpCall(AbsCommunicator communicator, Request.IBuilder<REQ> requestBuilder, ResponseParser<RET> responseParser, Scheduler subscribeOnScheduler, Scheduler observeOnScheduler) {
        // The request is built before the builder's tags are read, and those tags register this
        // call.
        this(communicator, requestBuilder.build(), responseParser, subscribeOnScheduler, observeOnScheduler, requestBuilder.getTags());
    }

    HttpCall(AbsCommunicator communicator, REQ request, ResponseParser<RET> responseParser, Scheduler subscribeOnScheduler, Scheduler observeOnScheduler) {
        // An empty tag list means this call can never be found through getCalls or cancelled by
        // tag.
        this(communicator, request, responseParser, subscribeOnScheduler, observeOnScheduler, Collections.emptyList());
    }

    @SuppressWarnings("unused")
    public REQ getRequest() {
        return mRequest;
    }

    @SuppressWarnings("unused")
    public Collection<HttpTransfer> getTransfers() {
        synchronized (mTransfers) {
            // Copies under the lock so callers iterate a stable snapshot without holding the lock.
            return Collections.unmodifiableCollection(new ArrayList<>(mTransfers));
        }
    }

    @SuppressWarnings("unused")
    public void cancelTransfers() {
        cancelTransfers(DEFAULT_CANCEL_INTERRUPT);
    }

    // Transfers that are already completed or canceled ignore the request, because their cancel
    // returns false.
    public void cancelTransfers(boolean allowInterrupt) {
        synchronized (mTransfers) {
            for(HttpTransfer transfer : mTransfers) {
                transfer.cancel(allowInterrupt);
            }
        }
    }

    public Observable<HttpResponse<RET>> execute() {
        // defer runs InitFunction again on each subscribe, so subscribing twice starts two
        // transfers; nothing happens before subscription.
        return Observable.defer(new InitFunction());
    }

    @SuppressWarnings("WeakerAccess")
    static public Collection<HttpCall<? extends Request, ?>> getCalls(Object tag) {
        // An unknown tag gives an empty collection; the copy lets callers iterate without the
        // CALL_MAP lock.
        Set<HttpCall<? extends Request, ?>> calls = new HashSet<>();
        synchronized (CALL_MAP) {
            Set<HttpCall<? extends Request, ?>> set = CALL_MAP.get(tag);
            if (set != null) calls.addAll(set);
        }
        return Collections.unmodifiableCollection(calls);
    }

    @SuppressWarnings("unused")
    static public Collection<HttpTransfer> getTransfers(Object tag) {
        List<HttpTransfer> transfers = new ArrayList<>();
        // Works on the getCalls copy, so the CALL_MAP lock is never held while each call's
        // transfer lock is taken.
        for(HttpCall<? extends Request, ?> call : getCalls(tag)) {
            synchronized (call.mTransfers) {
                transfers.addAll(call.mTransfers);
            }
        }
        return Collections.unmodifiableCollection(transfers);
    }

    @SuppressWarnings("unused")
    static public void cancel(Object tag) {
        cancel(tag, DEFAULT_CANCEL_INTERRUPT);
    }

    static public void cancel(Object tag, boolean allowInterrupt) {
        for (HttpCall<? extends Request, ?> call : getCalls(tag)) {
            call.cancelTransfers(allowInterrupt);
        }
    }

    // State of one execution: the live connection and worker thread, plus two flags of which at
    // most one is ever set.
    public final static class HttpTransfer {

        private final Object mStateLock = new Object();
        private final AtomicBoolean mCompleted = new AtomicBoolean(false);
        private final AtomicBoolean mCanceled = new AtomicBoolean(false);

        private final AtomicReference<Thread> mThread = new AtomicReference<>();
        private final AtomicReference<HttpURLConnection> mConnection = new AtomicReference<>();

        @SuppressWarnings("unused")
        public boolean cancel() {
            return cancel(DEFAULT_CANCEL_INTERRUPT);
        }

        @SuppressWarnings("SimplifiableIfStatement")
        public boolean cancel(boolean allowInterrupt) {
            boolean cancelled;
            // The check and the set run under the same lock as setCompleted, so whichever runs
            // first wins; if setCompleted ran first, this returns false and neither disconnects
            // nor interrupts.
            synchronized (mStateLock) {
                if (mCompleted.get() || mCanceled.get()) return false;
                mCanceled.set(true);

                // Disconnecting can unblock I/O waiting on this connection; any exception is
                // ignored so the transfer still counts as canceled.
                HttpURLConnection connection = mConnection.get();
                if (connection != null) {
                    try { connection.disconnect(); } catch (Exception ex) { /* ignore */ }
                }

                if (allowInterrupt) {
                    // The thread is present only while TransferFunction is running, so an idle
                    // transfer is never interrupted.
                    Thread thread = mThread.get();
                    if (thread != null) {
                        try { thread.interrupt(); } catch (Exception ex) { /* ignore */ }
                    }
                }

                cancelled = true;
            }

            return cancelled;
        }

        @SuppressWarnings("unused")
        public boolean isCanceled() {
            return mCanceled.get();
        }

        @SuppressWarnings("unused")
        public boolean isCompleted() {
            return mCompleted.get();
        }

        /**
         * Returns true only if this call sets the completed flag; after a cancel, or on a second
         * call, it returns false.
         */
        private boolean setCompleted() {
            boolean completed;
            synchronized (mStateLock) {
                if (mCanceled.get() || mCompleted.get()) {
                    completed = false;
                } else {
                    mCompleted.set(true);
                    completed = true;
                }
            }
            return completed;
        }

    }

    private class InitFunction implements Func0<Observable<HttpResponse<RET>>> {

        /**
         * Set at each subscription and read by TransferFunction to compute requestTime.
         */
        private final AtomicReference<Long> mRequestStart = new AtomicReference<>();
        /**
         * One instance per execute() call, so all subscriptions to the same Observable share this
         * builder, and the error handler builds meta from whatever has been recorded so far.
         */
        private final Meta.Builder mMetaBuilder = new Meta.Builder();

        @Override
        public Observable<HttpResponse<RET>> call() {
            final HttpTransfer transfer = new HttpTransfer();
            // Taken before the connection opens, so requestTime includes opening, preparing and
            // waiting for the status line.
            mRequestStart.set(System.nanoTime());

            // Registered before the pipeline starts, so cancelTransfers and the tag lookups can
            // reach the transfer as soon as it exists.
            synchronized (mTransfers) {
                mTransfers.add(transfer);
            }

            // Order matters: setup and transfer produce the response, the completion gate then
            // decides between emitting and cancelling, unsubscribe cancels, errors are wrapped
            // last, and delivery happens on the observe scheduler.
            return Observable.just(mRequest.getUrl())
                    .subscribeOn(mSubscribeOnScheduler)
                    .flatMap(new SetupFunction(transfer, mMetaBuilder, mRequestStart))
                    .subscribeOn(mSubscribeOnScheduler)
                    .flatMap(new Func1<HttpResponse<RET>, Observable<HttpResponse<RET>>>() {
                        @Override
                        public Observable<HttpResponse<RET>> call(HttpResponse<RET> response) {
                            // If a cancel wins the race after parsing, the parsed response is
                            // dropped and a CancellationException is emitted instead.
                            return transfer.setCompleted() ? Observable.just(response) : Observable.<HttpResponse<RET>>error(new CancellationException());
                        }
                    })
                    .doOnUnsubscribe(new Action0() {
                        @Override
                        public void call() {
                            // After a normal completion this does nothing, because cancel returns
                            // false once the transfer is completed.
                            transfer.cancel(true);
                        }
                    })
                    .onErrorResumeNext(new Func1<Throwable, Observable<? extends HttpResponse<RET>>>() {
                        @Override
                        public Observable<? extends HttpResponse<RET>> call(Throwable throwable) {
                            // Every failure, cancellations included, is wrapped with meta built at
                            // this moment, e.g. carrying the response code if the headers had
                            // already been read.
                            return Observable.error(new AbsCommunicator.CommunicatorException(throwable, mMetaBuilder.build()));
                        }
                    })
                    .observeOn(mObserveOnScheduler);
        }

    }

    private class SetupFunction implements Func1<String, Observable<HttpResponse<RET>>> {

        private final HttpTransfer mTransfer;
        private final Meta.Builder mMetaBuilder;
        private final AtomicReference<Long> mRequestStart;

        public SetupFunction(HttpTransfer transfer, Meta.Builder metaBuilder, AtomicReference<Long> requestStart) {
            mTransfer = transfer;
            mMetaBuilder = metaBuilder;
            mRequestStart = requestStart;
        }

        @Override
        public Observable<HttpResponse<RET>> call(String url) {
            Observable<HttpResponse<RET>> observable;

            // Checks before opening anything, so a transfer cancelled early never creates a
            // connection.
            if (mTransfer.isCanceled()) {
                observable = Observable.error(new CancellationException());
            } else {
                try {
                    // Storing the connection before TransferFunction runs lets cancel disconnect
                    // it during the gap; a malformed URL or a failure to open becomes an error
                    // Observable rather than a throw.
                    mTransfer.mConnection.set(mCommunicator.mUrlFactory.open(new URL(url)));
                    observable = Observable.just(mTransfer.mConnection.get())
                            .subscribeOn(mSubscribeOnScheduler)
                            .flatMap(new TransferFunction(mTransfer, mMetaBuilder, mRequestStart));
                } catch (Throwable throwable) {
                    observable = Observable.error(throwable);
                }
            }

            return observable;
        }

    }

    private class TransferFunction implements Func1<HttpURLConnection, Observable<HttpResponse<RET>>> {

        private final HttpTransfer mTransfer;
        private final Meta.Builder mMetaBuilder;
        private final AtomicReference<Long> mRequestStart;

        public TransferFunction(HttpTransfer transfer, Meta.Builder metaBuilder, AtomicReference<Long> requestStart) {
            mTransfer = transfer;
            mMetaBuilder = metaBuilder;
            mRequestStart = requestStart;
        }

        @Override
        public Observable<HttpResponse<RET>> call(HttpURLConnection connection) {
            try {
                // The thread is recorded before the cancel check: a cancel that comes earlier is
                // caught on the next line, and one that comes later can interrupt this thread.
                mTransfer.mThread.set(Thread.currentThread());

                if (mTransfer.isCanceled()) return Observable.error(new CancellationException());

                // The request applies its own settings first, because getResponseCode performs the
                // exchange and the connection can no longer be configured after that.
                mRequest.prepareConnection(connection);

                mMetaBuilder.responseCode(connection.getResponseCode());
                mMetaBuilder.responseMessage(connection.getResponseMessage());
                mMetaBuilder.headers(connection.getHeaderFields());
                // Measured in nanoseconds from the subscription start to reading the headers;
                // parsing time is measured separately below.
                mMetaBuilder.requestTime(System.nanoTime() - mRequestStart.get());

                long parseStart = System.nanoTime();
                RET body = mResponseParser.parse(mRequest, connection);
                mMetaBuilder.parseTime(System.nanoTime() - parseStart);

                HttpResponse<RET> response = new HttpResponse<>(body, mMetaBuilder.build());
                return Observable.just(response).subscribeOn(Schedulers.io());

            } catch (Throwable throwable) {
                // A failure after cancellation, such as an IOException caused by disconnect, is
                // reported as a CancellationException that keeps the original message.
                return mTransfer.isCanceled()
                        ? Observable.<HttpResponse<RET>>error(new CancellationException(throwable.getMessage()))
                        : Observable.<HttpResponse<RET>>error(throwable);

            } finally {
                // The references are cleared before disconnecting, so a later cancel neither
                // disconnects again nor interrupts a thread that has moved on; the disconnect runs
                // on success, failure and the early cancel return alike.
                mTransfer.mConnection.set(null);
                mTransfer.mThread.set(null);
                connection.disconnect();
            }

        }

    }

}
