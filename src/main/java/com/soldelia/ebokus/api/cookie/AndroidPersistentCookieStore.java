/*
 * Keeps cookies in memory, grouped by the host of the URI they arrived with, and mirrors each one
 * into a private SharedPreferences file so they are reloaded on the next start. The constructor
 * rebuilds the in-memory maps from that file. After that, add, remove and removeAll update the map
 * and the file together. A stored entry's key is host|name|path and its value is the encoded
 * cookie, so the host can be recovered from the key alone. Every public method is synchronized on
 * the store, so the maps are never changed by two threads at once.
 */
package com.soldelia.ebokus.api.cookie;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A {@link CookieStore} that keeps its cookies in SharedPreferences, so a session survives a
 * restart of the app. Cookies are held per host of the URI they came from.
 */
public class AndroidPersistentCookieStore implements CookieStore {
    private static final String PREFS_NAME = "CookiePrefsFile";
    private static final String SEPARATOR = "|";

    private final SharedPreferences prefs;
    /**
     * Host to (key to cookie). The inner key is the same string used as the preferences key, so
     * one key finds a cookie in both places.
     */
    private final Map<String, Map<String, HttpCookie>> cookiesByHost = new HashMap<String, Map<String, HttpCookie>>();

    public AndroidPersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Entries whose value does not decode, or whose key lacks the separator, are skipped and
        // stay in the file. The host is the text before the first separator; for example
        // "books.example|sid|/" loads under "books.example".
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String key = entry.getKey();
            HttpCookie cookie = new AndroidSerializableHttpCookie().decode((String) entry.getValue());
            if (cookie != null && key.contains(SEPARATOR)) {
                String host = key.substring(0, key.indexOf(SEPARATOR));
                cookiesFor(host).put(key, cookie);
            }
        }
    }

    /**
     * Creates an empty map for a host on first lookup. This happens on any lookup, including the
     * one made by remove.
     */
    private Map<String, HttpCookie> cookiesFor(String host) {
        Map<String, HttpCookie> cookies = cookiesByHost.get(host);
        if (cookies == null) {
            cookies = new HashMap<String, HttpCookie>();
            cookiesByHost.put(host, cookies);
        }
        return cookies;
    }

    private static String hostOf(URI uri) {
        // A null URI, or one with no host, files its cookies under the empty host "".
        return uri == null || uri.getHost() == null ? "" : uri.getHost();
    }

    /**
     * A cookie is one per host, name and path: one that the app sets without a domain replaces the
     * server's of the same name, which the cookie manager gave the host's domain.
     */
    private static String keyOf(String host, HttpCookie cookie) {
        // For example, host "books.example" and a cookie "sid" with path "/" give
        // "books.example|sid|/". A null path is written as "null".
        return host + SEPARATOR + cookie.getName() + SEPARATOR + cookie.getPath();
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        String host = hostOf(uri);
        String key = keyOf(host, cookie);
        // An already expired cookie, such as one with max-age 0, deletes the stored one with the
        // same key instead of being saved. apply() writes the file in the background, so the
        // in-memory map is updated first and is what get reads.
        if (cookie.hasExpired()) {
            cookiesFor(host).remove(key);
            prefs.edit().remove(key).apply();
        } else {
            cookiesFor(host).put(key, cookie);
            prefs.edit().putString(key, new AndroidSerializableHttpCookie().encode(cookie)).apply();
        }
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        String host = hostOf(uri);
        List<HttpCookie> result = new ArrayList<HttpCookie>();
        for (Map.Entry<String, Map<String, HttpCookie>> entry : cookiesByHost.entrySet()) {
            for (HttpCookie cookie : entry.getValue().values()) {
                boolean matches = cookie.getDomain() != null
                        ? HttpCookie.domainMatches(cookie.getDomain(), host)
                        : entry.getKey().equals(host);
                // Expired cookies are left out but not deleted. contains() uses HttpCookie.equals,
                // so a cookie filed under two hosts appears once.
                if (matches && !cookie.hasExpired() && !result.contains(cookie)) {
                    result.add(cookie);
                }
            }
        }
        return result;
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        List<HttpCookie> result = new ArrayList<HttpCookie>();
        for (Map<String, HttpCookie> cookies : cookiesByHost.values()) {
            for (HttpCookie cookie : cookies.values()) {
                if (!cookie.hasExpired() && !result.contains(cookie)) {
                    result.add(cookie);
                }
            }
        }
        return result;
    }

    @Override
    public synchronized List<URI> getURIs() {
        List<URI> result = new ArrayList<URI>();
        for (String host : cookiesByHost.keySet()) {
            result.add(URI.create("http://" + host));
        }
        return result;
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        String host = hostOf(uri);
        String key = keyOf(host, cookie);
        boolean removed = cookiesFor(host).remove(key) != null;
        // The preferences key is removed even when the map had no such cookie.
        prefs.edit().remove(key).apply();
        return removed;
    }

    @Override
    public synchronized boolean removeAll() {
        boolean hadCookies = !cookiesByHost.isEmpty();
        cookiesByHost.clear();
        // Clears the whole preferences file, not only the keys this store wrote. The result is
        // true whenever any host map exists, even an empty one.
        prefs.edit().clear().apply();
        return hadCookies;
    }
}
