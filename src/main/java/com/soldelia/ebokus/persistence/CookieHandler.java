/*
 * Keeps one enum-backed instance that stores cookies in the WebView CookieManager. On devices
 * before Lollipop, init() must create the CookieSyncManager before addCookie is used, because
 * addCookie then calls sync() to flush the cookie store. On Lollipop and later, both methods skip
 * the sync manager.
 */
package com.soldelia.ebokus.persistence;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.soldelia.ebokus.api.DitoApi;

public enum CookieHandler {

    INSTANCE;

    public static CookieHandler getInstance(){
        return INSTANCE;
    }

    public void init(Context context){
        if(cookieSyncRequired()){
            CookieSyncManager.createInstance(context);
        }
    }

    public void addCookie(String value){
        // Uses a fixed service address, passed through DitoApi.onServer, as the cookie's URL.
        addCookie(DitoApi.onServer("http://reader-service.example/"), value);
    }

    public void addCookie(String url, String value){

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(url, value);

        if(cookieSyncRequired()) {
            CookieSyncManager.getInstance().sync();
        }
    }

    private static boolean cookieSyncRequired() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }
}
