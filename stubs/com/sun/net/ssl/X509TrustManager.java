package com.sun.net.ssl;

import java.security.cert.X509Certificate;

/**
 * Stand-in for the old com.sun.net.ssl X.509 trust manager, which answers yes or no instead of
 * throwing as javax.net.ssl's does.
 */
public interface X509TrustManager extends TrustManager {
    boolean isClientTrusted(X509Certificate[] chain);

    boolean isServerTrusted(X509Certificate[] chain);

    X509Certificate[] getAcceptedIssuers();
}
