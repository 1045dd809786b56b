/*
 * Builds a new Apache HttpClient on each call, over a pooling connection manager that knows http
 * on port 80 and https on 443. Its default proxy is set from the context's network state, so the
 * proxy is fixed for as long as the client lives.
 */
package com.common.sdk.net.connect.http;

import android.content.Context;

import com.common.sdk.net.connect.http.center.tools.HttpLog;
import com.common.sdk.net.connect.http.center.tools.NetworkProxy;

import java.security.GeneralSecurityException;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * Builds the Apache HttpClient for HttpClientStack: https goes through TrustAllSocketFactory, and
 * the WAP proxy of the active APN is used when NetworkProxy names one.
 */
@SuppressWarnings("deprecation")
public class HttpClientFactory {

    public static HttpClient createHttpClient(Context context) {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        try {
            registry.register(new Scheme("https", new TrustAllSocketFactory(null), 443));
        } catch (GeneralSecurityException e) {
            HttpLog.error(e);
        }
        // The pooling manager lets a single client carry requests from several threads at once.
        DefaultHttpClient client = new DefaultHttpClient(new PoolingClientConnectionManager(registry));
        // In Apache HttpClient a null DEFAULT_PROXY means a direct connection, so when no proxy
        // host is returned, routing is left as it is.
        client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, NetworkProxy.getProxyHost(context));
        return client;
    }
}
