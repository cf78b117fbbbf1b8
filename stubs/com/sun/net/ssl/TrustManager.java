package com.sun.net.ssl;

/**
 * Stand-in for the old com.sun.net.ssl trust manager type, which later JDKs dropped.
 */
public interface TrustManager {
}
