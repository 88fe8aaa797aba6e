/*
 * Forwards to a wrapped HttpURLConnection each call the Pushy SDK makes, while presenting itself
 * as an HttpsURLConnection so that SDK's cast succeeds. There is no TLS session behind it, so the
 * https-only queries report no proxy, no cipher suite and no certificates.
 */
package com.quameria.honeyshare;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;

/**
 * An https connection, as the Pushy SDK expects one (it casts to HttpsURLConnection), carried over
 * the plain http connection to the replacement server. It passes on what that SDK calls.
 */
class HostHttpsConnection extends HttpsURLConnection {

    /**
     * The plain http connection that carries every forwarded request and response.
     */
    private final HttpURLConnection http;

    HostHttpsConnection(URL url, HttpURLConnection http) {
        // The superclass keeps the given url, which getURL reports, while all traffic goes through
        // http.
        super(url);
        this.http = http;
    }

    @Override
    public void setRequestMethod(String method) throws java.net.ProtocolException {
        http.setRequestMethod(method);
    }

    @Override
    public void setRequestProperty(String key, String value) {
        http.setRequestProperty(key, value);
    }

    @Override
    public void setDoOutput(boolean doOutput) {
        http.setDoOutput(doOutput);
    }

    @Override
    public void setDoInput(boolean doInput) {
        http.setDoInput(doInput);
    }

    @Override
    public void setUseCaches(boolean useCaches) {
        http.setUseCaches(useCaches);
    }

    @Override
    public void setConnectTimeout(int timeout) {
        http.setConnectTimeout(timeout);
    }

    @Override
    public void setReadTimeout(int timeout) {
        http.setReadTimeout(timeout);
    }

    @Override
    public void connect() throws IOException {
        // HttpURLConnection also connects implicitly on getOutputStream, getResponseCode or
        // getInputStream, so the SDK need not call this first.
        http.connect();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return http.getOutputStream();
    }

    @Override
    public int getResponseCode() throws IOException {
        return http.getResponseCode();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return http.getInputStream();
    }

    @Override
    public InputStream getErrorStream() {
        // The body of an error status comes only from the wrapped connection's error stream.
        return http.getErrorStream();
    }

    @Override
    public void disconnect() {
        http.disconnect();
    }

    @Override
    public boolean usingProxy() {
        return false;
    }

    @Override
    public String getCipherSuite() {
        // No TLS handshake ever takes place, so there is no cipher suite to report.
        return null;
    }

    @Override
    public Certificate[] getLocalCertificates() {
        // Null because no TLS session exists; the same holds for the server certificates below.
        return null;
    }

    @Override
    public Certificate[] getServerCertificates() {
        return null;
    }
}
