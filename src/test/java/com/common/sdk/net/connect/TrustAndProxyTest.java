/*
 * Tests TrustAllManager's checks of certificate chains and its installTrustAll call, which
 * replaces HttpsURLConnection's default SSL socket factory. It also tests that
 * TrustAllSocketFactory builds SSL sockets and which proxy NetworkProxy picks for the active
 * mobile APN. Each APN case builds a connected mobile NetworkInfo with Robolectric's shadows, sets
 * the APN name as its extra info and makes it the active network before asking for the proxy.
 */
package com.common.sdk.net.connect;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.common.sdk.net.connect.http.TrustAllSocketFactory;
import com.common.sdk.net.connect.http.center.tools.NetworkProxy;
import com.common.sdk.net.connect.http.util.TrustAllManager;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * TLS trust checks and the APN proxy choice.
 */
@RunWith(RobolectricTestRunner.class)
public class TrustAndProxyTest {
    /** A self-signed certificate for CN=self.test, which no platform CA signed. */
    private static final String SELF_SIGNED = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBQTCB56ADAgECAggeHiUt1dJ7ajAKBggqhkjOPQQDAjAUMRIwEAYDVQQDEwlz\n"
            + "ZWxmLnRlc3QwIBcNMjYxMjE2MTExMTM3WhgPMjEyNjExMjIxMTExMzdaMBQxEjAQ\n"
            + "BgNVBAMTCXNlbGYudGVzdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABJ03vjs0\n"
            + "TWAe10Dj5A+qJIORliuJcor3VtcRqB3zj04CZxm6ijMx/1AqVoaBBfzWL3ZsvMjG\n"
            + "Y6uxL1PWDli+R4OjITAfMB0GA1UdDgQWBBQIrhbJLynWNeD1YT0dmZLUO52uVjAK\n"
            + "BggqhkjOPQQDAgNJADBGAiEAwERcb2kLjpxzCpDYfBhz4fCtZmLhIMpQKq70LOUX\n"
            + "qMQCIQDZOjsSIE/gKdDkqBnhqoj1PCZiWq+LTINAurjrD2yK8w==\n"
            + "-----END CERTIFICATE-----\n";

    @Test
    public void unknownOrMissingChainsAreNotTrusted() throws Exception {
        // Parses the PEM text above into an X.509 certificate.
        X509Certificate selfSigned = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(SELF_SIGNED.getBytes(UTF_8)));
        TrustAllManager manager = new TrustAllManager();

        // A null chain, an empty chain and a chain of one unknown certificate are all rejected.
        assertFalse(manager.isServerTrusted(null));
        assertFalse(manager.isServerTrusted(new X509Certificate[0]));
        assertFalse(manager.isServerTrusted(new X509Certificate[] {selfSigned}));
        // The same unknown chain is also rejected when checked as a client chain.
        assertFalse(manager.isClientTrusted(new X509Certificate[] {selfSigned}));
    }

    @Test
    public void installTrustAllReplacesTheDefaultSocketFactory() throws Exception {
        // The factory in place before the install is kept so that its identity can be compared
        // afterwards.
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();

        TrustAllManager.installTrustAll();

        assertNotSame(before, HttpsURLConnection.getDefaultSSLSocketFactory());
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // A KeyStore must be loaded before use; load(null, null) makes it an empty store.
        keyStore.load(null, null);
        // With no arguments, createSocket returns an unconnected socket, which must be an
        // SSLSocket.
        assertTrue(new TrustAllSocketFactory(keyStore).createSocket() instanceof SSLSocket);
    }

    @Test
    public void wapApnsGoThroughTheirProxy() {
        Context context = RuntimeEnvironment.getApplication();
        // Each row holds an APN name and the proxy host expected for it, with null meaning no
        // proxy. "UNIWAP" is upper case and still maps to a proxy.
        String[][] cases = {{"cmwap", "10.0.0.172"}, {"UNIWAP", "10.0.0.172"}, {"3gwap", "10.0.0.172"}, {"ctwap", "10.0.0.200"}, {"cmnet", null}};
        for (String[] apn : cases) {
            NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
            shadowOf(info).setExtraInfo(apn[0]);
            // The fake network replaces the active one for each case, so no case sees the one
            // before it.
            shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);

            HttpHost proxy = NetworkProxy.getProxyHost(context);

            // The APN name is the failure message, so a failing row names itself.
            assertEquals(apn[0], apn[1], proxy == null ? null : proxy.getHostName());
            if (proxy != null) {
                // Every proxied APN uses port 80.
                assertEquals(80, proxy.getPort());
            }
        }
    }

    @Test
    public void noNetworkMeansNoProxy() {
        Context context = RuntimeEnvironment.getApplication();
        // With no active network, getProxyHost gives null rather than a proxy.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        assertNull(NetworkProxy.getProxyHost(context));
    }
}
