/*
 * Wraps a javax.net.ssl context for the requested protocol; the authType given to the trust checks
 * is ignored.
 */
package com.sun.net.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for the old com.sun.net.ssl context: hands on to javax.net.ssl's, turning each old
 * style X.509 trust manager's yes or no into javax.net.ssl's checks. Key managers are not
 * supported (the applet passes none).
 */
public class SSLContext {
    private final javax.net.ssl.SSLContext context;

    private SSLContext(javax.net.ssl.SSLContext context) {
        this.context = context;
    }

    public static SSLContext getInstance(String protocol) throws NoSuchAlgorithmException {
        return new SSLContext(javax.net.ssl.SSLContext.getInstance(protocol));
    }

    public void init(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random)
            throws KeyManagementException {
        javax.net.ssl.TrustManager[] managers = null;
        if (trustManagers != null) {
            managers = new javax.net.ssl.TrustManager[trustManagers.length];
            for (int i = 0; i < trustManagers.length; i++) {
                final X509TrustManager manager = (X509TrustManager) trustManagers[i];
                managers[i] = new javax.net.ssl.X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        if (!manager.isClientTrusted(chain)) throw new CertificateException("client not trusted");
                    }

                    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        if (!manager.isServerTrusted(chain)) throw new CertificateException("server not trusted");
                    }

                    public X509Certificate[] getAcceptedIssuers() {
                        return manager.getAcceptedIssuers();
                    }
                };
            }
        }
        context.init(null, managers, random);
    }

    public SSLSocketFactory getSocketFactory() {
        return context.getSocketFactory();
    }
}
