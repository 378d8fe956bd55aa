/*
 * Sets up process-wide services at start-up and keeps login state, stored authentication and HTTP
 * cookies in step. onCreate wires a persistent cookie store into DitoApi, initialises UserManager,
 * DRM and cookie handling, then subscribes to UserManager's logged-in updates. A false value wipes
 * the database, cookies and stored credentials, while a true value saves the new session and sets
 * its cookies. login records whether the attempt is a re-login before its result arrives, and that
 * flag decides whether a successful login clears the database. A lifecycle callback tracks the
 * resumed activity for the static getRunningActivity lookup.
 */
package com.soldelia.ebokus.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.ViewConfiguration;

import com.soldelia.ebokus.BuildConfig;
import com.soldelia.ebokus.api.DitoApi;
import com.soldelia.ebokus.api.cookie.AndroidPersistentCookieStore;
import com.soldelia.ebokus.drm.DRMHandler;
import com.soldelia.ebokus.manager.UserManager;
import com.soldelia.ebokus.persistence.AuthenticationSettings;
import com.soldelia.ebokus.persistence.CookieHandler;
import com.soldelia.ebokus.util.Logg;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.Field;
import java.net.CookieStore;

import rx.Observable;
import rx.Observer;
import rx.functions.Func1;

public class DitoApplication extends SoldeliaApplication {
	
	public static final boolean TEST_MODE = false;
	public static final String TEST_MODE_DRM_URL = "http://contentserver.adobe.com/fulfillment/URLLink.acsm?action=free&ordersource=operator&resid=urn%3Auuid%3A34bb8294-e053-4335-9a5d-af004cc10ce7";
	
	/**
	 * Set in onCreate, so getRunningActivity returns null before the application has been created.
	 */
	private static DitoApplication sInstance;
	private LifecycleHelper mLifecycleHelper;
	/**
	 * Written by login, then read and reset to false by the logged-in observer, so each re-login
	 * has to be announced by its own login call.
	 */
	private boolean mLoginIsReLogin;

	/**
	 * Nullable
	 */
	public static Activity getRunningActivity() {
		// Stays null when no activity is between resume and pause or destroy.
		Activity runningActivity = null;
		if (sInstance != null) {
			runningActivity = sInstance.mLifecycleHelper.mRunningActivity;
		}
		return runningActivity;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;

		mLifecycleHelper = new LifecycleHelper();
		registerActivityLifecycleCallbacks(mLifecycleHelper);

		// Remove menu button if it exists.
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			// Ignore
		}

		Fabric.with(this, new Crashlytics());

		// The observer below captures this store and empties it on logout.
		CookieStore myCookieStore = new AndroidPersistentCookieStore(getApplicationContext());
		DitoApi.getInstance().initCookieStore(myCookieStore);

		// UserManager is initialised with the current login state before its observable is
		// subscribed to below.
		UserManager.getInstance().init(this, getSessionHandler().isLoggedIn());
		DRMHandler.getInstance().initialize(this);

		CookieHandler.getInstance().init(this);

		UserManager.getInstance().getLoggedInUpdatedObservable().subscribe(new Observer<Boolean>() {
			@Override
			public void onCompleted() {

			}

			@Override
			public void onError(Throwable arg0) {

			}

			@Override
			public void onNext(Boolean isLoggedIn) {
				// On logout, local data and cookies are wiped, then the superclass drops the
				// stored credentials directly, bypassing this class's override that calls logout
				// or blanks the UserManager fields. The build and device cookies removed by
				// removeAll are then set again.
				if (!isLoggedIn) {
					clearDatabase();
					myCookieStore.removeAll();
					DitoApplication.super.deleteAuthentication();
					setBuildAndUidCookies();
				} else {
					String jSession = UserManager.getInstance().getSessionId();
					String rememberMe = UserManager.getInstance().getRememberMeCookie();
					AuthenticationSettings authSettings =
							new AuthenticationSettings(UserManager.getInstance().getUsername(), jSession, rememberMe);
					// Calls the superclass directly, so UserManager is not rewritten with the
					// values just read from it and refreshLoggedIn is not called again.
					DitoApplication.super.saveAuthentication(authSettings);
					setCookies(authSettings);

					// A fresh login, as opposed to a re-login, starts from an empty database.
					if (!mLoginIsReLogin) {
						clearDatabase();
					}
					mLoginIsReLogin = false;
				}
			}
		});

		setBuildAndUidCookies();
	}

	@Override
	public void deleteAuthentication() {
		super.deleteAuthentication();
		// While still logged in, a logout request is started and its result ignored; otherwise the
		// three UserManager fields are blanked directly.
		if (UserManager.getInstance().isLoggedIn())
			UserManager.getInstance().logout().subscribe();
		else {
			UserManager.getInstance().setSessionId("");
			UserManager.getInstance().setRememberMeCookie("");
			UserManager.getInstance().setUsername("");
		}
	}

	@Override
	public void saveAuthentication(AuthenticationSettings settings) {
		super.saveAuthentication(settings);

		setCookies(settings);

		UserManager.getInstance().setSessionId(settings.getSessionId());
		UserManager.getInstance().setRememberMeCookie(settings.getRememberMeToken());
		UserManager.getInstance().setUsername(settings.getUserName());
		UserManager.getInstance().refreshLoggedIn();

	}

	/**
	 * Each cookie is added as a cookie name, "=", and the value, for example the session cookie
	 * name joined to the session id; the build and device id cookies are then set as well.
	 */
	protected void setCookies(AuthenticationSettings settings) {
		String cookieString = AuthenticationSettings.SPRING_SECURITY_REMEMBER_ME_COOKIE + "=" + settings.getRememberMeToken();
		CookieHandler.getInstance().addCookie(cookieString);
		cookieString = AuthenticationSettings.COOKIE_NAME_SESSION + "=" + settings.getSessionId();
		CookieHandler.getInstance().addCookie(cookieString);

		setBuildAndUidCookies();
	}
	
	private void setBuildAndUidCookies() {
		UserManager.getInstance().setBuildVersion(BuildConfig.VERSION_NAME);
		UserManager.getInstance().setUIDCookie(getUniqueDeviceIdMD5());
	}


	@Override
	public boolean isLoggedIn() {
		return UserManager.getInstance().isLoggedIn();
	}

	public Observable<Boolean> login(final String username, String password, boolean isReLogin) {

		mLoginIsReLogin = isReLogin;

		// The result passes through unchanged; only a true result also records the username as the
		// current user.
		return UserManager.getInstance().login(username, password)
				.flatMap(new Func1<Boolean, Observable<Boolean>>() {
					@Override
					public Observable<Boolean> call(Boolean aBoolean) {
						if (aBoolean) {
							setCurrentUser(username);
						}
						return Observable.just(aBoolean);
					}
				});
	}


	/**
	 * Holds the last resumed activity; pause and destroy clear it only for that same activity, so
	 * a late callback from an older activity cannot erase a newer one.
	 */
	private static final class LifecycleHelper implements Application.ActivityLifecycleCallbacks {

		private Activity mRunningActivity;

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			// Ignore.
		}

		@Override
		public void onActivityStarted(Activity activity) {
			// Ignore.
		}

		@Override
		public void onActivityResumed(Activity activity) {
			Logg.i("onActivityResumed: " + activity.getLocalClassName());
			mRunningActivity = activity;
		}

		@Override
		public void onActivityPaused(Activity activity) {
			if (activity == mRunningActivity) {
				Logg.i("onActivityPaused: " + activity.getLocalClassName());
				mRunningActivity = null;
			}
		}

		@Override
		public void onActivityStopped(Activity activity) {
			// Ignore.
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			// Ignore.
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			if (activity == mRunningActivity) {
				Logg.i("onActivityDestroyed:" + activity.getLocalClassName());
				mRunningActivity = null;
			}
		}
	}
}
