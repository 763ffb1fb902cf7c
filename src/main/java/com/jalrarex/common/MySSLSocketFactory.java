package com.jalrarex.common;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * SSL socket factory for AsyncHttpClient that trusts every certificate and host name.
 */
public class MySSLSocketFactory {

    public static SSLSocketFactory getSocketFactory() {
        return com.loopj.android.http.MySSLSocketFactory.getFixedSocketFactory();
    }
}
