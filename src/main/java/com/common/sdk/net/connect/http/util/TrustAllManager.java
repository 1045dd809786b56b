/*
 * Every certificate check delegates to the platform's default X509TrustManager, which each
 * instance finds through TrustManagerFactory using the system key store. When none is found,
 * checks throw CertificateException, so nothing is accepted, and getAcceptedIssuers returns an
 * empty array. installTrustAll builds a TLS SSLContext around a lazily created shared instance and
 * makes its socket factory the default for HttpsURLConnection.
 */
package com.common.sdk.net.connect.http.util;

import com.android.sohu.sdk.common.toolbox.LogUtils;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustAllManager implements X509TrustManager {

    private final X509TrustManager platformTrustManager = findPlatformTrustManager();

    /**
     * Initialising with a null KeyStore loads the platform's default trusted certificates; the
     * first X509 manager found is used, and a security failure is logged and yields null.
     */
    private static X509TrustManager findPlatformTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            LogUtils.e(e);
        }
        return null;
    }

    /**
     * Turns a missing platform manager into a CertificateException, so client and server checks
     * reject rather than pass.
     */
    private X509TrustManager requirePlatformTrustManager() throws CertificateException {
        if (platformTrustManager == null) {
            throw new CertificateException("No X509TrustManager available");
        }
        return platformTrustManager;
    }
    
    @Override
    public void checkClientTrusted(X509Certificate[] certificates, String authType)
            throws CertificateException {
        requirePlatformTrustManager().checkClientTrusted(certificates, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] certificates, String authType)
            throws CertificateException {
        requirePlatformTrustManager().checkServerTrusted(certificates, authType);
    }

    /**
     * Uses the first certificate's public key algorithm, such as RSA, as the auth type; a null or
     * empty chain, or any CertificateException, returns false instead of throwing. isServerTrusted
     * does the same for server checks.
     */
    public boolean isClientTrusted(X509Certificate[] cert) {
        if (cert == null || cert.length == 0) {
            return false;
        }
        try {
            checkClientTrusted(cert, cert[0].getPublicKey().getAlgorithm());
            return true;
        } catch (CertificateException e) {
            return false;
        }
    }

    public boolean isServerTrusted(X509Certificate[] cert) {
        if (cert == null || cert.length == 0) {
            return false;
        }
        try {
            checkServerTrusted(cert, cert[0].getPublicKey().getAlgorithm());
            return true;
        } catch (CertificateException e) {
            return false;
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        if (platformTrustManager == null) {
            return EMPTY_CERTIFICATES;
        }
        return platformTrustManager.getAcceptedIssuers();
    }

    private static final X509Certificate[] EMPTY_CERTIFICATES = new X509Certificate[0];
    private static TrustManager[] trustManagers;

    /**
     * trustManagers is built on the first call and reused afterwards; if TLS is unavailable or
     * init fails, the error is logged and the existing default socket factory stays unchanged.
     */
    public static void installTrustAll() {
        SSLContext context = null;
        if (trustManagers == null) {
            trustManagers = new TrustManager[] { new TrustAllManager() };
        }

        try {
            context = SSLContext.getInstance("TLS");
            context.init(null, trustManagers, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(context
                    .getSocketFactory());
        } catch (NoSuchAlgorithmException e) {
            LogUtils.e(e);
        } catch (KeyManagementException e) {
            LogUtils.e(e);
        }
    }

}
