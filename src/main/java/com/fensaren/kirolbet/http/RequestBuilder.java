/*
 * Turns a URL, method, headers and parameters into an Apache HttpClient request and can also run
 * it. build assembles the request: GET params go through queryString, and a POST merges body and
 * params into one JSON object, encoded as JSON or through formString. The caller's headers and
 * then the two fixed headers are set last. send calls build, adds a timeout read from a string
 * resource, and executes on one shared client created lazily by getClient.
 */
package com.fensaren.kirolbet.http;

import android.content.Context;

import com.fensaren.kirolbet.R;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

/**
 * Builds the requests sent to the backend. Every request carries the given headers plus the
 * "deviceId" and "language" headers. A GET carries its params in the query string; a POST carries
 * one JSON object in its entity: the body's properties plus every param as a string property.
 */
public class RequestBuilder {

    /**
     * Only affects POST; a GET ignores it.
     */
    public enum ContentType { JSON, FORM }

    /**
     * One client for the whole process, created on the first send and never closed, so all
     * requests share its connections.
     */
    private static CloseableHttpClient httpClient;

    /**
     * Builds a GET or POST request.
     *
     * @param url      Request URL
     * @param headers  Headers copied onto the request
     * @param method   "GET" or "POST"
     * @param params   GET: query string parameters; POST: string properties of the JSON entity (may be null)
     * @param body     POST: properties of the JSON entity (may be null)
     * @param deviceId Value of the "deviceId" header
     * @param type     JSON: the POST entity is a JSON object; FORM: the same properties form-encoded
     * @param language Value of the "language" header
     * @return The built request
     * @throws HttpException for an unknown method or content that can't be encoded
     */
    public static HttpUriRequest build(String url, Map<String, String> headers, String method, Map<String, String> params,
                                       JSONObject body, String deviceId, ContentType type, String language) throws HttpException {
        HttpRequestBase request;
        try {
            // Method names are matched ignoring case, so "get" and "Post" both work; anything else
            // throws HttpException.
            if ("GET".equalsIgnoreCase(method)) {
                // A URL that is not a valid URI makes this constructor throw
                // IllegalArgumentException, which is rewrapped below as HttpException.
                request = new HttpGet(url + queryString(url, params));
            } else if ("POST".equalsIgnoreCase(method)) {
                HttpPost post = new HttpPost(url);
                JSONObject content = new JSONObject();
                if (body != null) {
                    Iterator<String> keys = body.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Body values are copied as they are, so nested objects and numbers keep
                        // their JSON types.
                        content.put(key, body.get(key));
                    }
                }
                if (params != null) {
                    for (Map.Entry<String, String> param : params.entrySet()) {
                        // Params are added after the body, so a param with the same key as a body
                        // property replaces it, always as a string. For example, body {"n":1} with
                        // param n="2" sends {"n":"2"}.
                        content.put(param.getKey(), param.getValue());
                    }
                }
                StringEntity entity;
                if (type == ContentType.FORM) {
                    entity = new StringEntity(formString(content), "UTF-8");
                    entity.setContentType("application/x-www-form-urlencoded; charset=UTF-8");
                } else {
                    entity = new StringEntity(content.toString(), "UTF-8");
                    entity.setContentType("application/json; charset=UTF-8");
                }
                post.setEntity(entity);
                // The entity's Content-Type is also set as a request header, and a caller header
                // with the same name, set below, replaces it.
                post.setHeader(entity.getContentType());
                request = post;
            } else {
                // This is thrown inside the try but is not one of the caught types, so it reaches
                // the caller unchanged.
                throw new HttpException("Unsupported method: " + method);
            }
        } catch (IllegalArgumentException | UnsupportedEncodingException | JSONException e) {
            throw new HttpException(e.getMessage(), e);
        }

        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // setHeader replaces any earlier value with the same name. Caller headers
                // therefore win over the Content-Type set above, and deviceId and language, set
                // last, always win over caller headers of the same name.
                request.setHeader(header.getKey(), header.getValue());
            }
        }
        request.setHeader("deviceId", deviceId);
        request.setHeader("language", language);
        return request;
    }

    /**
     * Builds the request as {@link #build} does and executes it synchronously.
     *
     * @return The server's response
     * @throws HttpException when the request can't be built or sent
     */
    public static HttpResponse send(String url, Map<String, String> headers, String method, Map<String, String> params,
                                    JSONObject body, String deviceId, ContentType type, String language,
                                    Context context) throws HttpException {
        HttpRequestBase request = (HttpRequestBase) build(url, headers, method, params, body, deviceId, type, language);
        // The resource must hold a plain integer. It is used in milliseconds both for connecting
        // and for waiting on data.
        int timeout = Integer.parseInt(context.getString(R.string.timeOutPeticiones));
        request.setConfig(RequestConfig.custom()
                .setConnectTimeout(timeout)
                .setSocketTimeout(timeout)
                .build());
        try {
            // Runs on the calling thread and blocks until a response arrives or the timeout
            // passes, so it must not be called from the UI thread. Network errors come back as
            // HttpException.
            return getClient().execute(request);
        } catch (IOException e) {
            throw new HttpException(e.getMessage(), e);
        }
    }

    /**
     * synchronized so that two threads sending at the same time can't create two clients.
     */
    private static synchronized CloseableHttpClient getClient() {
        if (httpClient == null) {
            httpClient = new DefaultHttpClient();
        }
        return httpClient;
    }

    /**
     * "?a=1&b=2" (or "&a=1&b=2" when the URL already has a query), URL-encoded; "" with no params.
     */
    private static String queryString(String url, Map<String, String> params) throws UnsupportedEncodingException {
        if (params == null || params.isEmpty()) {
            return "";
        }
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Example: url "/p" with params a="1" and b="x y" gives "?a=1&b=x+y", while url
            // "/p?v=2" makes it start with "&". Pairs follow the map's iteration order.
            query.append(query.length() == 0 ? (url.contains("?") ? "&" : "?") : "&");
            query.append(URLEncoder.encode(param.getKey(), "UTF-8"));
            query.append('=');
            // A null value becomes an empty value, giving for example "c=".
            query.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
        }
        return query.toString();
    }

    private static String formString(JSONObject content) throws UnsupportedEncodingException, JSONException {
        StringBuilder form = new StringBuilder();
        Iterator<String> keys = content.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(key, "UTF-8"));
            form.append('=');
            // getString turns non-string values into text, so numbers and booleans are sent as
            // their JSON text.
            form.append(URLEncoder.encode(content.getString(key), "UTF-8"));
        }
        return form.toString();
    }
}
