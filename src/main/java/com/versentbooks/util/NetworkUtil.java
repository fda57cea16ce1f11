/*
 * Turns a GET into a response body for the caller to read. The caller must consume the returned
 * entity to release its connection.
 */
package com.versentbooks.util;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import java.io.IOException;

public class NetworkUtil {

    /**
     * GETs the url with the given headers (or none) and returns the response's entity; a status
     * other than 200 is an IOException.
     */
    public static HttpEntity getAsEntity(HttpClient client, String url, Header[] headers)
            throws IOException {
        HttpGet get = new HttpGet(url);
        if (headers != null) {
            get.setHeaders(headers);
        }
        HttpResponse response = client.execute(get);
        int status = response.getStatusLine().getStatusCode();
        if (status != HttpStatus.SC_OK) {
            // The error body is consumed first, so its connection is released before the throw. A
            // 404, for example, throws "HTTP 404 for " followed by the url.
            Utils.consumeNoException(response.getEntity());
            throw new IOException("HTTP " + status + " for " + url);
        }
        return response.getEntity();
    }
}
