/*
 * Fixed web addresses built once, when the class is loaded. Most share a redirect base and differ
 * only in the product and target query parameters. The class cannot be instantiated.
 */
package com.torrenex.server;

import java.net.MalformedURLException;
import java.net.URL;

public class ProductUrls {

    public static final String REDIRECT_BASE_URL = "https://www.vendor.example/redir";

    public static final URL ORDER_URL = parseUrl(REDIRECT_BASE_URL + "?product=torrenex&target=order");
    public static final URL TRIAL_URL = parseUrl(REDIRECT_BASE_URL + "?product=torrenex&target=trial");
    public static final URL TRIAL_DOWNLOAD_URL = parseUrl("http://www.vendor.example/download/torrenex/trial");

    public static final URL ZENDENO_TRIAL_URL = parseUrl(REDIRECT_BASE_URL + "?product=zendeno&target=trial");

    public static final URL CHANGELOG_URL = parseUrl(REDIRECT_BASE_URL + "?product=torrenex&target=changelog");
    
    public static final URL FILES_URL = parseUrl(REDIRECT_BASE_URL + "?product=torrenex&target=files");

    private ProductUrls() {
    }

    /**
     * A malformed address becomes an unchecked exception. Since this runs in the static
     * initializers, it makes class loading fail.
     */
    private static URL parseUrl(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new RuntimeException("Invalid URL " + url);
        }
    }

}
