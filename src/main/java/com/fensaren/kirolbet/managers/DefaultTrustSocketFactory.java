/*
 * An Apache HttpClient SSL socket factory whose sockets come from its own TLS SSLContext,
 * initialised with platform defaults. The constructor must finish init before either createSocket
 * override runs, because an SSLContext that has not been initialised cannot hand out a socket
 * factory.
 */
package com.fensaren.kirolbet.managers;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class DefaultTrustSocketFactory extends SSLSocketFactory {

    /**
     * Created per instance when fields are initialised; getInstance can throw
     * NoSuchAlgorithmException, which the constructor declares.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    /**
     * Both overrides build their sockets from sslContext, so the truststore passed to the
     * superclass plays no part in sockets created here. init with nulls also uses the platform
     * default key managers and random source.
     */
    public DefaultTrustSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(truststore);

        // Server certificates are checked against the platform's default trust store
        sslContext.init(null, null, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException, UnknownHostException {
        // Layers TLS over an already connected socket, for example one opened through a proxy;
        // autoClose decides whether closing the TLS socket also closes the underlying one.
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket that the caller connects afterwards.
        return sslContext.getSocketFactory().createSocket();
    }
}
