package com.soldelia.ebokus.api.cookie;

import com.soldelia.ebokus.util.CookieParser;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * HttpCookieManager.java
 * <p/>
 * Creates a {@link CookieManager} object to handle {@code eSoldelia} cookies.
 */
public enum HttpCookieManager {

	/**
	 * Enum singleton pattern.
	 */
	INSTANCE;

	/**
	 * {@link CookieManager} to take care of {@code eSoldelia} cookies.
	 */
	private CookieManager mCookieManager;


    /* *********************************************************************
     *
     * PUBLIC METHODS
     *
     * Methods to get/return {@link CookieManager} object, cookies, cookies'
     * value and set cookies.
     *
     **********************************************************************/


	/**
	 * Retrieves this enum {@link HttpCookieManager} object.
	 *
	 * @return The {@link HttpCookieManager} object to be used.
	 */
	public static HttpCookieManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Retrieves the instanced {@link CookieManager} object to be used.
	 *
	 * @return The {@link CookieManager} object to be used.
	 */
	public CookieManager getCookieManager() {
		if (this.mCookieManager == null) {
			CookieHandler defaultHandler = CookieHandler.getDefault();
			if (defaultHandler instanceof CookieManager) {
				mCookieManager = (CookieManager) defaultHandler;
			}
		}
		return mCookieManager;
	}

	/**
	 * Gets all the stored cookies from the cookie manager store.
	 *
	 * @return The list of all available {@code eSoldelia} cookies,
	 * or an empty list if there is no cookie manager.
	 */
	private List<HttpCookie> getCookies() {
		if (getCookieManager() == null) {
			return new ArrayList<>();
		}
		return getCookieManager().getCookieStore().getCookies();
	}

	/**
	 * Resets all the previously stored cookies.
	 */
	public void clearCookies() {
		if (getCookieManager() != null) {
			getCookieManager().getCookieStore().removeAll();
		}
	}

	/**
	 * Checks if the cookie manager is empty with no recorded cookies in it.
	 *
	 * @return True if the cookie manager doesn't contain any cookies,
	 * otherwise false.
	 */
	public boolean isCookieManagerEmpty() {
		return (getCookieManager() == null
				|| getCookieManager().getCookieStore().getCookies().isEmpty());
	}

	/**
	 * Gets cookie string with all the stored cookies in the
	 * instanced {@link CookieManager}.
	 *
	 * @return Cookie string with the stored cookies.
	 */
	public String getCookieValue() {
		String cookies = "";
		if (!isCookieManagerEmpty()) {
			for (HttpCookie eachCookie : getCookies()) {
				String cookie = String.format("%s=%s; ",
						eachCookie.getName(),
						eachCookie.getValue());
				cookies += cookie;
			}
		}
		return cookies;
	}

	/**
	 * @param key The key of the cookie to return the value.
	 * @return The corresponding value to the given cookie key.
	 */
	public String getCookieValueFromKey(String key) {
		return getCookieValueFromKey(key, getCookieValue());
	}

	/**
	 * @param key    The key of the cookie to return the value.
	 * @param cookie The cookie to parse.
	 * @return The corresponding value to the given cookie key.
	 */
	public String getCookieValueFromKey(String key, String cookie) {
		return CookieParser.getCookieValueFromKey(key, cookie);
	}

	/**
	 * Sets cookie with the given name and value in the
	 * cookie manager store.
	 *
	 * @param name  The name of the cookie to be set
	 * @param value The value to be added for the cookie.
	 */
	public void setCookie(String name, String value) {
		setCookie(null, name, value);
	}

	/**
	 * Sets cookie with the given name and value in the
	 * cookie manager store and URI.
	 *
	 * @param uri   The URL to set the cookie on.
	 * @param name  The name of the cookie to be set.
	 * @param value The value to be added for the cookie.
	 */
	public void setCookie(URI uri, String name, String value) {
		HttpCookie cookie = new HttpCookie(name, value);
		// Without a path the JDK's CookieManager never sends the cookie.
		cookie.setPath("/");
		setCookie(uri, cookie);
	}

	/**
	 * Adds the {@link HttpCookie} to the cookie manager store
	 * for the given {@code URI}, which may be null.
	 *
	 * @param uri    The absolute URL to set the cookie on.
	 * @param cookie The cookie to be added.
	 */
	public void setCookie(URI uri, HttpCookie cookie) {
		getCookieManager().getCookieStore().add(uri, cookie);
	}
}
