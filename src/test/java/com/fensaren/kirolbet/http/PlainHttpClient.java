package com.fensaren.kirolbet.http;

import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

import java.lang.reflect.Field;

/**
 * Under Robolectric, android-all's old org.apache.http.conn.ssl classes win over httpclient's own, so
 * RequestBuilder's HttpClients.createDefault() fails (NoSuchFieldError INSTANCE). Tests hand RequestBuilder a
 * client for plain http, all the backend stand-in speaks.
 */
public final class PlainHttpClient {

    private PlainHttpClient() {
    }

    public static void install() {
        try {
            Field client = RequestBuilder.class.getDeclaredField("httpClient");
            client.setAccessible(true);
            client.set(null, HttpClients.custom().setConnectionManager(new PoolingHttpClientConnectionManager(
                    RegistryBuilder.<ConnectionSocketFactory>create()
                            .register("http", PlainConnectionSocketFactory.getSocketFactory()).build())).build());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
