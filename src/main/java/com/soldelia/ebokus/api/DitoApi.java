/*
 * Wraps a REST server's bookshelf, login and account endpoints as RxJava Observables on top of the
 * communicator's BaseApi, with one shared instance returned by getInstance. Endpoint URLs are
 * built once, when the class loads, from HOST, which onServer may redirect. Set-value calls,
 * createAccount and logout map the raw string response to a Boolean through
 * operationCompletedResponse, login and isAuthenticated check the status code themselves, and
 * getBooks parses JSON into BooksResponse and passes it through HandleErrors. Session cookies live
 * in the CookieManager that initCookieStore installs on both the HTTP client and the JVM default
 * handler.
 */
package com.soldelia.ebokus.api;

import com.soldelia.ebokus.api.cookie.HttpCookieManager;
import com.soldelia.ebokus.api.model.CustomerBook;
import com.soldelia.ebokus.api.model.LightAccountRequestDTO;
import com.soldelia.ebokus.api.model.LoginDTO;
import com.soldelia.ebokus.api.response.BooksResponse;
import com.soldelia.ebokus.api.response.base.BaseResponse;
import com.soldelia.ebokus.app.DitoApplication;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Collection;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.ReplaySubject;

import se.evrato.communicator.BaseApi;
import se.evrato.communicator.Communicator;
import se.evrato.communicator.HttpResponse;
import se.evrato.communicator.parser.JsonResponseParser;
import se.evrato.communicator.request.Request;

public class DitoApi extends BaseApi {
    /**
     * Evaluated once at class load, so the ebokus.server property must already be set by then to
     * take effect.
     */
    public static final String HOST = onServer("https://ebooks.example/");
    /**
     * Although not final, the endpoint constants below copy its value during class initialisation,
     * so reassigning it later does not change them.
     */
    public static String BASE_URL = HOST + "api/root/";
    /**
     * Created before mOm in textual order; the constructor does not touch mOm, so this order is
     * harmless.
     */
    private static DitoApi mApi = new DitoApi();
    private static ObjectMapper mOm = new ObjectMapper();
    private static final String DITO_FETCH_BOOKS_URL = BASE_URL + "bookshelf/fetch";
    private static final String DITO_AUTH_URL = BASE_URL + "login";
    private static final String DITO_LOGOUT_URL = BASE_URL + "logout";
    private static final String DITO_CREATE_ACCOUNT_URL = BASE_URL + "createaccount";
    private static final String DITO_IS_AUTHENTICATED_URL = BASE_URL + "isauthenticated";
    /**
     * The %s is filled with the customer book id by String.format in setReadProgress.
     */
    private static final String DITO_SET_READ_PROGRESS = BASE_URL + "bookshelf/%s/setreadingprogress";
    private static final String DITO_SET_VISIBILITY = BASE_URL + "bookshelf/%s/setstatus";
    private Collection<String> cookies;

    public static DitoApi getInstance() {
        return mApi;
    }

    public DitoApi() {
        super();
    }

    /**
     * The setting "ebokus.server" (a Java system property such as http://127.0.0.1:8080) points
     * every host the app names at that server; unset, the named hosts stay.
     */
    public static String onServer(String url) {
        String server = System.getProperty("ebokus.server");
        return server == null || server.isEmpty() ? url : url.replaceFirst("^[a-zA-Z]+://[^/]+", server);
    }

    public void initCookieStore(CookieStore store) {
        // ACCEPT_ALL keeps cookies from any host, not just the API host.
        CookieManager ditoCookies = new CookieManager(store, CookiePolicy.ACCEPT_ALL);

        // Installing the same manager on the client and as the JVM-wide default means both request
        // paths read and write one store.
        this.getCommunicator().getClient().setCookieHandler(ditoCookies);
        CookieHandler.setDefault(ditoCookies);
    }

    public void setCookie(String name, String value) {
        // The cookie is tied to the BASE_URL URI, so it is sent only with requests that the store
        // matches to that URI.
        HttpCookieManager.getInstance().setCookie(URI.create(BASE_URL), name, value);
    }

    public String getCookieValue(String name) {
        // Looks the cookie up by name alone, without a URI.
        return HttpCookieManager.getInstance().getCookieValueFromKey(name);
    }

    // region set values
    public Observable<Boolean> setVisibilityStatus(CustomerBook customerBook) {
        // Delegates with the book's id and its current status, so the status must already be set
        // on the object.
        return setVisibilityStatus(customerBook.getCustomerBookId(), customerBook.getBookStatus());
    }
    public Observable<Boolean> setVisibilityStatus(String customerBookId, String visibility) {
        String url = String.format(DITO_SET_VISIBILITY, customerBookId);

        // Emits true only when the server answers 200 with the exact success text; any other code
        // or body gives false rather than an error.
        return getCommunicator()
                .executeRequest(getBuilderForUrl(url)
                        .body(String.format("{\"status\":\"%s\"}", visibility))
                        .requestMethod(Request.Method.POST), mApi.<String>getStringResponseParser())
                .map(operationCompletedResponse());
    }

    public Observable<Boolean> setReadProgress(CustomerBook customerBook, double progress) {
        return setReadProgress(customerBook.getCustomerBookId(), progress);
    }
    public Observable<Boolean> setReadProgress(String customerBookId, double progress) {
        String url = String.format(DITO_SET_READ_PROGRESS, customerBookId);

        return getCommunicator()
                .executeRequest(getBuilderForUrl(url)
                        .body(String.valueOf(progress))
                        .requestMethod(Request.Method.POST), mApi.<String>getStringResponseParser())
                .map(operationCompletedResponse());
    }
    // endregion set values

    // region get values
    public Observable<BooksResponse> getBooks() {
        // Unlike the set-value calls, failures here reach subscribers as onError through
        // HandleErrors instead of as a false value.
        return this.executeWrapApiException(getBuilderForUrl(DITO_FETCH_BOOKS_URL)
                .requestMethod(Request.Method.GET), BooksResponse.class);
    }

    // reads provided json string in background thread, returns the parsed object in the main thread
    public Observable<BooksResponse> getBooks(final String json) {
        // A ReplaySubject caches the result, so a subscriber that arrives after parsing has
        // finished still receives the value and completion.
        final ReplaySubject<BooksResponse> done = ReplaySubject.create();

        // This inner Observable is subscribed right away below, so parsing starts when getBooks is
        // called, not when the returned Observable is subscribed.
        Observable.create(new Observable.OnSubscribe<BooksResponse>() {
            @Override
            public void call(final Subscriber<? super BooksResponse> subscriber) {
                final Scheduler.Worker worker = Schedulers.newThread().createWorker();
                worker.schedule(new Action0() {
                    @Override
                    public void call() {
                        BooksResponse response = null;
                        try {
                            response = mOm.readValue(json, BooksResponse.class);
                        } catch (IOException e) {
                            // On a parse failure the stack trace is printed and null is still
                            // emitted as the value, followed by completion, so no onError is sent.
                            e.printStackTrace();
                        }
                        subscriber.onNext(response);
                        subscriber.onCompleted();
                        // Parsing is done, so the worker's thread is let go.
                        worker.unsubscribe();
                    }
                });
            }
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BooksResponse>() {
                    @Override
                    public void onCompleted() {
                        done.onCompleted();
                    }

                    @Override
                    public void onError(Throwable e) {
                        done.onError(e);
                    }

                    @Override
                    public void onNext(BooksResponse booksResponse) {
                        done.onNext(booksResponse);
                    }
                });

        // Hands the cached result back on the Android main thread.
        return done.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
    // endregion

    // region auth
    public Observable<Boolean> createAccount(LightAccountRequestDTO user) {
        String body = "";
        try {
            // If serialisation fails the request goes out with an empty body.
            body = mOm.writeValueAsString(user);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        return getCommunicator()
                .executeRequest(new Request.Builder(DITO_CREATE_ACCOUNT_URL)
                        .body(body)
                        .contentType("application/json")
                        .requestMethod(Request.Method.POST), mApi.<String>getStringResponseParser())
                .map(operationCompletedResponse());
    }

    public Observable<String> login(LoginDTO user) {
        // Cookies are cleared before the login request, so the new session's cookies are not mixed
        // with those of an earlier one.
        getCommunicator().resetCookies();
        String body = "";
        try {
            body = mOm.writeValueAsString(user);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        return getCommunicator()
                .executeRequest(new Request.Builder(DITO_AUTH_URL)
                        .body(body)
                        .contentType("application/json")
                        .requestMethod(Request.Method.POST), mApi.<String>getStringResponseParser())
                .flatMap(new Func1<HttpResponse<String>, Observable<String>>() {
                    @Override
                    public Observable<String> call(final HttpResponse<String> httpResp) {
                        return Observable.create(new Observable.OnSubscribe<String>() {
                            @Override
                            public void call(Subscriber<? super String> subscriber) {
                                // Any 2xx code, not only 200, counts as success; the raw response
                                // body string is emitted as the result.
                                if (httpResp.getMeta().getResponseCode() >= 200 && httpResp.getMeta().getResponseCode() < 300) {
                                    subscriber.onNext(httpResp.getBody());
                                    subscriber.onCompleted();
                                } else {
                                    subscriber.onError(new Exception("Server responded with HTTP code " + httpResp.getMeta().getResponseCode()));
                                }
                            }
                        });
                    }
                });
    }

    public Observable<Boolean> isAuthenticated() {
        return getCommunicator()
                .executeRequest(new Request.Builder(DITO_IS_AUTHENTICATED_URL)
                        .requestMethod(Request.Method.GET), mApi.<String>getStringResponseParser())
                .map(new Func1<HttpResponse<String>, Boolean>() {
                    @Override
                    public Boolean call(HttpResponse<String> stringHttpResponse) {
                        String body = stringHttpResponse.getBody();
                        String successfullyBody = "true";
                        boolean responseCodeOK = stringHttpResponse.getMeta().getResponseCode() == 200;
                        // Requires both a 200 code and a body of exactly true; for example a 204,
                        // or a 200 with the body false, gives false.
                        return successfullyBody.equals(body) && responseCodeOK;
                    }
                });
    }

    public Observable<Boolean> logout() {
        return getCommunicator()
                .executeRequest(new Request.Builder(DITO_LOGOUT_URL)
                        .requestMethod(Request.Method.POST), mApi.<String>getStringResponseParser())
                .map(operationCompletedResponse());
    }
    // endregion auth

    // region utils
    Func1<HttpResponse<String>, Boolean> operationCompletedResponse() {
        // Shared by the set-value, createAccount and logout calls to turn a string response into a
        // success flag.
        return new Func1<HttpResponse<String>, Boolean>() {
            @Override
            public Boolean call(HttpResponse<String> stringHttpResponse) {
                String body = stringHttpResponse.getBody();
                // The expected body includes the double quote characters, since the server returns
                // a JSON string literal, so the unquoted text alone would not match.
                String successfullyBody = "\"Operation completed successfully\"";
                boolean responseCodeOK = stringHttpResponse.getMeta().getResponseCode() == 200;
                return successfullyBody.equals(body) && responseCodeOK;
            }
        };
    }

    static Request.Builder getBuilderForUrl(String url) {
        Request.Builder requestBuilder = new Request.Builder(url);
        requestBuilder.contentType("application/json");
        return requestBuilder;
    }

    static Request.Builder getBuilderForUrl(String url, Object object) {
        Request.Builder requestBuilder = getBuilderForUrl(url);
        // Serialises the object through getRequestBody, so a failed serialisation leaves an empty
        // body rather than throwing.
        requestBuilder.body(getRequestBody(object));

        return requestBuilder;
    }

    static String getRequestBody(Object object) {
        String body = "";
        try {
            body = mOm.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        return body;
    }

    private <T> JsonResponseParser<T> getResponseParser(Class<T> cls) {
        // Uses the shared instance's JSON parser, narrowed to the given response class.
        return mApi.getJsonResponseParser().ofType(cls);
    }

    private <T extends BaseResponse> Observable<T> executeWrapApiException(Request.Builder request, Class<T> cls) {
        return getCommunicator()
                .executeRequest(request, getResponseParser(cls))
                .compose(HandleErrors.<T>getInstance());
    }

    protected static class HandleErrors<T extends BaseResponse> implements Observable.Transformer<HttpResponse<T>, T> {
        /**
         * The transformer holds no state, so a single instance serves every T through the
         * unchecked cast in getInstance.
         */
        static HandleErrors<? extends BaseResponse> INSTANCE = new HandleErrors<>();

        @SuppressWarnings("unchecked")
        public static final <T extends BaseResponse> HandleErrors<T> getInstance() {
            return (HandleErrors<T>) INSTANCE;
        }

        @Override
        public Observable<T> call(Observable<HttpResponse<T>> observable) {
            return observable.flatMap(new Func1<HttpResponse<T>, Observable<T>>() {
                @Override
                public Observable<T> call(final HttpResponse<T> httpResp) {
                    return Observable.create(new Observable.OnSubscribe<T>() {
                        @Override
                        public void call(Subscriber<? super T> subscriber) {
                            int responseCode = httpResp.getMeta().getResponseCode();

                            // A 401 is checked first, ahead of the body checks; the error is
                            // emitted before the application's deleteAuthentication is called.
                            if (responseCode == 401) {
                                subscriber.onError(new Exception("Unauthorized"));
                                DitoApplication.getInstance().deleteAuthentication();
                            }
                            else if (httpResp.getBody() == null && responseCode != 204) {
                                subscriber.onError(new Exception("Response has no body"));
                            }
                            else if (responseCode >= 200 && responseCode < 300) {
                                if (httpResp.getBody() != null) {
                                    try {
                                        // The try block covers the downstream onNext, so an
                                        // exception thrown by a subscriber while handling the body
                                        // turns into an onError that wraps it.
                                        subscriber.onNext(httpResp.getBody());
                                        subscriber.onCompleted();
                                    } catch (Exception e) {
                                        subscriber.onError(new Exception("Failed to validate response body", e));
                                    }
                                } else {
                                    // Reached only for a 204 with a null body, so subscribers must
                                    // accept a null value.
                                    subscriber.onNext(httpResp.getBody());
                                    subscriber.onCompleted();
                                }
                            } else {
                                // Covers every other code outside 200 to 299, such as 500 or 302,
                                // when a body is present.
                                subscriber.onError(new Exception("Server responded with HTTP code " + httpResp.getMeta().getResponseCode()));
                            }
                        }
                    });
                }
            });
        }
    }
    // endregion utils
}
