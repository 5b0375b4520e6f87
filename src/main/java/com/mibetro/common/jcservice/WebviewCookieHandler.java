/*
 * Implements OkHttp's CookieJar on top of the WebView CookieManager, so cookies set through either
 * one are visible to the other. If the CookieManager cannot be obtained at construction, the jar
 * stores nothing and sends no cookies.
 */
package com.mibetro.common.jcservice;

import android.webkit.CookieManager;

import com.mibetro.common.Tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

import timber.log.Timber;

/**
 * Shares cookies with {@link android.webkit.WebView}
 */
public final class WebviewCookieHandler implements CookieJar {

    private CookieManager _webviewCookieManager;

    /**
     * CookieManager.getInstance can throw, for instance when WebView is unavailable on the device,
     * so the failure is logged and the manager is left null.
     */
    private WebviewCookieHandler() {
        try {
            _webviewCookieManager = CookieManager.getInstance();
        } catch (Exception ex) {
            _webviewCookieManager = null;
            Timber.d(ex, "Failed to load cookies");
        }
    }

    public static WebviewCookieHandler create() {
        return new WebviewCookieHandler();
    }

    /**
     * Removes every cookie in the WebView store; any failure to reach the CookieManager is logged
     * and otherwise ignored.
     */
    public static void clear() {
        try {
            CookieManager.getInstance().removeAllCookie();
        } catch (Exception ex) {
            Timber.d(ex, "Failed to clear cookies");
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl httpUrl) {
        if (_webviewCookieManager == null) {
            Timber.d("Cookie Manager is null");
            return new ArrayList<>();
        }
        // getCookie returns a single string of name=value pairs joined by semicolons. It is split
        // on ';' and each piece is parsed against httpUrl, and pieces that Cookie.parse rejects
        // are dropped. The string carries no expiry or domain attributes, so the parsed cookies
        // get OkHttp's defaults.
        String cookie = _webviewCookieManager.getCookie(httpUrl.toString());
        List<Cookie> cookies = new ArrayList<>();
        if (cookie != null && !Tools.isEmpty(cookie)) {
            String[] cookieArray = cookie.split(";");
            for (final String value : cookieArray) {
                Cookie parsed = Cookie.parse(httpUrl, value);
                if (parsed != null) {
                    cookies.add(parsed);
                }
            }
        }
        return cookies;
    }

    @Override
    public void saveFromResponse(HttpUrl httpUrl, List<Cookie> list) {
        if (_webviewCookieManager == null) {
            Timber.d("Cookie Manager is null");
            return;
        }
        // Cookie.toString produces a Set-Cookie style string including its attributes, which
        // CookieManager.setCookie accepts for the given URL.
        List<Cookie> urlCookies = new ArrayList<>(list);
        for (final Cookie cookie : urlCookies) {
            _webviewCookieManager.setCookie(
                    httpUrl.toString(),
                    cookie.toString()
            );
        }
    }
}
