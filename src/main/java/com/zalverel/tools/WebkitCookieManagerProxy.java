/*
 * Stores and reads cookies for java.net clients through the single android.webkit.CookieManager
 * instance, so WebViews and networking code share one cookie jar. Neither override consults the
 * store or policy passed to the superclass.
 */
package com.zalverel.tools;

import java.io.IOException;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A java.net cookie handler backed by WebKit's CookieManager. */
public class WebkitCookieManagerProxy extends java.net.CookieManager {

    public WebkitCookieManagerProxy(CookieStore store, CookiePolicy policy) {
        super(store, policy);
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        android.webkit.CookieManager webkit = android.webkit.CookieManager.getInstance();
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            // Header names are compared ignoring case, and every value of Set-Cookie or
            // Set-Cookie2 is stored against the full request URI.
            if ("Set-Cookie".equalsIgnoreCase(header.getKey()) || "Set-Cookie2".equalsIgnoreCase(header.getKey())) {
                for (String cookie : header.getValue()) {
                    webkit.setCookie(uri.toString(), cookie);
                }
            }
        }
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        Map<String, List<String>> headers = new HashMap<>();
        // WebKit returns all matching cookies as one string, sent as a single Cookie header; when
        // it returns null, the map stays empty.
        String cookies = android.webkit.CookieManager.getInstance().getCookie(uri.toString());
        if (cookies != null) {
            headers.put("Cookie", Collections.singletonList(cookies));
        }
        return headers;
    }
}
