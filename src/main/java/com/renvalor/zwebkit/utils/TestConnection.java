/*
 * Checks whether a URL answers over HTTP within a timeout. It also defines the hook that rewrites
 * a URL before such a check, and DefaultResolver returns the URL as given.
 */
package com.renvalor.zwebkit.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class TestConnection {
    /**
     * Applies to both connecting and reading, so one check can take about 20 seconds at most.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    public interface UrlResolver {
        String resolve(String url);
    }

    public static class DefaultResolver implements UrlResolver {
        public static DefaultResolver create() {
            return new DefaultResolver();
        }

        @Override
        public String resolve(String url) {
            return url;
        }
    }

    // Must not run on the main thread.
    public static boolean isReachable(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                // Status codes below 400 count as reachable, so 301 gives true and 404 gives
                // false. A malformed URL, an unknown host or a timeout raises IOException and
                // gives false.
                return connection.getResponseCode() < 400;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return false;
        }
    }
}
