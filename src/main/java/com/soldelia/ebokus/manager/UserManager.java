/*
 * Tracks whether the customer is logged in with the backend through the single enum instance, and
 * delegates account, book, progress and cookie work to DitoApi. Results from account creation,
 * login, logout and authentication checks all pass through the setLoggedIn overloads. Those
 * overloads update mIsLoggedIn, clear the stored username on logout and push events to the two
 * subjects created by init. init must run before any method that touches mPrefs or the subjects,
 * since both stay null until then. Fetched book lists are kept in mCustomerBooks, and the cookie
 * accessors read and write DitoApi's cookie store under the constant names.
 */
package com.soldelia.ebokus.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.soldelia.ebokus.api.DitoApi;
import com.soldelia.ebokus.api.model.CustomerBook;
import com.soldelia.ebokus.api.model.LightAccountRequestDTO;
import com.soldelia.ebokus.api.model.LoginDTO;
import com.soldelia.ebokus.api.response.BooksResponse;

import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

public enum UserManager {

    INSTANCE;

    /**
     * Preference key under which setUsername stores the username; logging out writes null to it.
     */
    private static final String PREF_NATIONAL_IDENTITY = "PREF_NATIONAL_IDENTITY";

    /** Cookie names needed for API accesses. */
    public static final String COOKIE_NAME_SESSION = "JSESSIONID";
    public static final String COOKIE_NAME_UID = "SOLDELIA_UID_COOKIE";
    public static final String COOKIE_NAME_BUILD = "SOLDELIA_BUILD_VERSION";
    public static final String SPRING_SECURITY_REMEMBER_ME_COOKIE = "SPRING_SECURITY_REMEMBER_ME_COOKIE";

    /**
     * Set by every status update and cleared only by clearHasUpdatedLoginStatus.
     */
    private boolean mHasLoginStatus;
    private boolean mIsLoggedIn;
    /**
     * Armed by init(ctx, true) and cleared by the first setLoggedIn(boolean) call that follows it.
     */
    private boolean mIgnoreFirstLoggedInUpdated;
    /**
     * Emits only when mIsLoggedIn actually changes and triggerUpdate allows it.
     */
    private PublishSubject<Boolean> mLoggedInUpdatedSubject;
    /**
     * Emits once per arming of mIgnoreFirstLoggedInUpdated, carrying the first status received
     * after it.
     */
    private PublishSubject<Boolean> mLoggedInStatusUpdatedSubject;
    private List<CustomerBook> mCustomerBooks;
    private SharedPreferences mPrefs;

    /**
     * Each call replaces both subjects, so subscribers obtained from earlier calls stop receiving
     * updates. With checkLoggedIn it also re-arms the first-status special case in
     * setLoggedIn(boolean), for the answer of the session check.
     */
    public void init(Context ctx, boolean checkLoggedIn) {
        mLoggedInUpdatedSubject = PublishSubject.create();
        mLoggedInStatusUpdatedSubject = PublishSubject.create();
        mIgnoreFirstLoggedInUpdated = checkLoggedIn;
        // Must be assigned before any setLoggedIn call, because logging out reaches
        // setUsername(null), which dereferences mPrefs.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        if (checkLoggedIn) {
            // TODO: only fake login with a Shared Preference stored value that is compared with current date
            DitoApi.getInstance().isAuthenticated().subscribe(new Observer<Boolean>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    // On error no status is recorded and the first-status flag stays armed. The
                    // next setLoggedIn(boolean) call, for example from refreshLoggedIn or login,
                    // then goes to the status subject instead.
                    e.printStackTrace();
                }

                @Override
                public void onNext(Boolean aBoolean) {
                    setLoggedIn(aBoolean);
                }
            });
        }
    }

    public static UserManager getInstance() {
        return INSTANCE;
    }

    /**
     * The username is stored before the status, so subscribers notified of a login can already
     * read it through getUsername.
     */
    private void setLoggedIn(String username, boolean loggedIn) {
        setUsername(username);
        setLoggedIn(loggedIn);
    }

    /**
     * Worked case: after init(ctx, true) the check answers true. The status subject emits true and
     * the flag clears. setLoggedIn(true, false) then sets mIsLoggedIn without emitting on
     * mLoggedInUpdatedSubject. A later logout emits false there normally.
     */
    private void setLoggedIn(boolean loggedIn) {
        // There's a special case if we already are logged in from another app and we just want to know if that's case
        // therefore we first need to know the real status of login with the backend before triggering any updates
        // to clients.
        boolean triggerUpdate = !mIgnoreFirstLoggedInUpdated;
        if (mIgnoreFirstLoggedInUpdated) {
            mLoggedInStatusUpdatedSubject.onNext(loggedIn);
            mIgnoreFirstLoggedInUpdated = false;
        }

        setLoggedIn(loggedIn, triggerUpdate);
    }

    /**
     * Repeating the current value only marks mHasLoginStatus. For example, with mIsLoggedIn false,
     * setLoggedIn(false, true) emits nothing and leaves the stored username untouched.
     */
    private void setLoggedIn(boolean loggedIn, boolean triggerUpdate) {
        mHasLoginStatus = true;

        if (mIsLoggedIn != loggedIn) {
            mIsLoggedIn = loggedIn;

            if (!loggedIn) {
                setUsername(null);
            }

            if (triggerUpdate) {
                mLoggedInUpdatedSubject.onNext(mIsLoggedIn);
            }
        }
    }

    public boolean isLoggedIn() {
        return mIsLoggedIn;
    }

    public Observable<Boolean> createAccount(final String username, final String password, final String email,
                                             String country, boolean okToReceiveInfo, String socialProviderUserId,
                                             String tags) {
        Observable<Boolean> observable;

        // When already logged in, the returned observable completes without emitting any item.
        if (!isLoggedIn()) {
            LightAccountRequestDTO user = new LightAccountRequestDTO();
            user.setUsername(username);
            user.setPassword(password);
            user.setEmail(email);
            user.setCountry(country);
            user.setOkToReceiveInfo(okToReceiveInfo);
            user.setSocialProviderUserId(socialProviderUserId);
            user.setTags(tags);

            // The login state is updated only when a subscriber receives the API result, not when
            // this method is called.
            observable = DitoApi.getInstance().createAccount(user).map(new Func1<Boolean, Boolean>() {
                @Override
                public Boolean call(Boolean aBoolean) {
                    setLoggedIn(aBoolean);
                    return aBoolean;
                }
            });
        } else {
            observable = Observable.empty();
        }

        return observable;
    }

    @NonNull
    public Observable<Boolean> getLoggedInUpdatedObservable() {
        return mLoggedInUpdatedSubject.asObservable();
    }

    @NonNull
    public Observable<Boolean> getLoggedStatusUpdatedObservable() {
        return mLoggedInStatusUpdatedSubject.asObservable();
    }

    @NonNull
    public Observable<Boolean> login(final String username, final String password) {
        // Reset without emitting, at call time rather than on subscription. This ensures a later
        // success counts as a change and emits true, unless the first-status flag is armed. If the
        // login fails, the state simply stays false.
        mIsLoggedIn = false;

        LoginDTO user = new LoginDTO();
        user.setUsername(username);
        user.setPassword(password);

        Observable<Boolean> loginObservable = DitoApi.getInstance().login(user)
                .flatMap(new Func1<String, Observable<? extends Boolean>>() {
                    @Override
                    public Observable<? extends Boolean> call(String loginResponse) {
                        // The user counts as logged in before the book fetch. If that fetch fails,
                        // the returned observable errors while mIsLoggedIn remains true.
                        setLoggedIn(username, true);
                        return getBooks(false).map(new Func1<List<CustomerBook>, Boolean>() {
                            @Override
                            public Boolean call(List<CustomerBook> customerBooks) {
                                // Emits true when the fetch produced a list, even an empty one;
                                // the fetch also refreshes mCustomerBooks.
                                return customerBooks != null;
                            }
                        });
                    }
                });

        return loginObservable;
    }

    public Observable<Boolean> logout() {
        if (isLoggedIn()) {
            return DitoApi.getInstance().logout()
                    .map(new Func1<Boolean, Boolean>() {
                        @Override
                        public Boolean call(Boolean aBoolean) {
                            // The API's true means the session ended, so the login status is set
                            // to its inverse.
                            setLoggedIn(!aBoolean);
                            return aBoolean;
                        }
                    });
        } else {
            return Observable.empty();
        }
    }

    /**
     * Makes no server call; it only clears the local state and username if they were logged in.
     */
    public void logoutOffline(){
        setLoggedIn(false);
    }

    public Observable<List<CustomerBook>> getBooks() {
        return getBooks(true);
    }

    /**
     * Every emission of the remote fetch replaces mCustomerBooks.
     */
    private Observable<List<CustomerBook>> getBooks(boolean useCache) {
        Observable<List<CustomerBook>> bookObservable = DitoApi.getInstance().getBooks()
            .map(new Func1<BooksResponse, List<CustomerBook>>() {
                @Override
                public List<CustomerBook> call(BooksResponse booksResponse) {
                    return booksResponse.getBooks();
                }
            })
            .doOnNext(new Action1<List<CustomerBook>>() {
                @Override
                public void call(List<CustomerBook> customerBooks) {
                    mCustomerBooks = customerBooks;
                }
            });

        if (useCache) {
            final Observable<List<CustomerBook>> remoteObservable = bookObservable;
            // The flatMap discards the current mCustomerBooks and subscribes to the remote fetch.
            // Both branches therefore emit the same data.
            bookObservable = Observable.just(mCustomerBooks)
                .flatMap(new Func1<List<CustomerBook>, Observable<? extends List<CustomerBook>>>() {
                    @Override
                    public Observable<? extends List<CustomerBook>> call(List<CustomerBook> customerBooks) {
                        // TODO: return the timed cached observable here
                        return remoteObservable;
                    }
                });
        }

        return bookObservable;
    }


    /**
     * Parses the given JSON through DitoApi and leaves mCustomerBooks unchanged.
     */
    public Observable<List<CustomerBook>> getBooks(String booksJson) {
        Observable<List<CustomerBook>> bookObservable = DitoApi.getInstance().getBooks(booksJson)
                .map(new Func1<BooksResponse, List<CustomerBook>>() {
                    @Override
                    public List<CustomerBook> call(BooksResponse booksResponse) {
                        return booksResponse.getBooks();
                    }
                });

        return bookObservable;
    }

    public void setBuildVersion(String buildVersion) {
        // Stored in DitoApi's cookie store, so later API requests can carry it; the getters read
        // back from the same store.
        DitoApi.getInstance().setCookie(COOKIE_NAME_BUILD, buildVersion);
    }

    public String getBuildVersion() {
        return DitoApi.getInstance().getCookieValue(COOKIE_NAME_BUILD);
    }

    public void setUIDCookie(String uidCookie) {
        DitoApi.getInstance().setCookie(COOKIE_NAME_UID, uidCookie);
    }

    public String getUIDCookie() {
        return DitoApi.getInstance().getCookieValue(COOKIE_NAME_UID);
    }

    public void setSessionId(String sessionId) {
        DitoApi.getInstance().setCookie(COOKIE_NAME_SESSION, sessionId);
    }

    public String getSessionId() {
        return DitoApi.getInstance().getCookieValue(COOKIE_NAME_SESSION);
    }

    /**
     * Retrieves the value of the SPRING_SECURITY_REMEMBER_ME_COOKIE.
     * @return The value of the cookie.
     */
    public String getRememberMeCookie(){
        return DitoApi.getInstance().getCookieValue(SPRING_SECURITY_REMEMBER_ME_COOKIE);
    }

    /**
     * Sets the SPRING_SECURITY_REMEMBER_ME_COOKIE to the given value.
     * @param rememberMeCookie The value for the cookie.
     */
    public void setRememberMeCookie(String rememberMeCookie){
        DitoApi.getInstance().setCookie(SPRING_SECURITY_REMEMBER_ME_COOKIE, rememberMeCookie);
    }

    public void refreshLoggedIn() {
        // Unlike init, this keeps the existing subjects and does not arm the first-status flag. It
        // still feeds the status subject if an earlier init check left the flag armed.
        DitoApi.getInstance().isAuthenticated().subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean aBoolean) {
                setLoggedIn(aBoolean);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable e) {
                // As in init, a failed request records no status.
                e.printStackTrace();
            }
        });
    }

    public Observable<Boolean> setReadProgress(CustomerBook customerBook, double progress) {
        // Returns the API observable as is, so nothing is sent until the caller subscribes.
        return DitoApi.getInstance().setReadProgress(customerBook, progress);
    }

    public Observable<Boolean> setVisibilityStatus(CustomerBook customerBook) {
        return DitoApi.getInstance().setVisibilityStatus(customerBook);
    }

    public void setUsername(String username) {
        // apply() writes asynchronously. Passing null removes the key, after which getUsername
        // returns null.
        mPrefs.edit().putString(PREF_NATIONAL_IDENTITY, username).apply();
    }

    public String getUsername() {
        return mPrefs.getString(PREF_NATIONAL_IDENTITY, null);
    }

    public boolean hasUpdatedLoginStatus() {
        return mHasLoginStatus;
    }

    public void clearHasUpdatedLoginStatus() {
        // Lets a caller wait for a fresh status: after clearing, hasUpdatedLoginStatus turns true
        // only on the next setLoggedIn call.
        mHasLoginStatus = false;
    }

}
