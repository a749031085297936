/*
 * Sends HTTP requests for one URL through one of two Apache HttpClient instances: one built by
 * createSecureClient (the "own" client) and one built by createClientWithProxy (the "default"
 * client), starting with the default one. When a request fails with an SSLException, execute first
 * rebuilds the active client once with HTTP fallback enabled, then switches once from the default
 * to the own client, retrying recursively after each step. A 407 response is retried once with
 * proxy credentials obtained from java.net.Authenticator. The fields mode and fallbackTried carry
 * this retry state between calls, and close releases both clients.
 */
package com.velmetia.licensing;

import com.velmetia.obf.settings.LicenseMessage;
import com.velmetia.emf.util.HttpClientUtils;
import com.velmetia.logging.LogMessage;
import com.velmetia.logging.StatusLog;

import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * FallbackHttpClient manages access to flaky proxies with or without HTTPS enabled.
 */
public class FallbackHttpClient implements AutoCloseable {


    enum ProxyMode {
        DEFAULT,
        OWN,
        FALLBACK
    }

    private static final ProxyMode defaultMode = ProxyMode.DEFAULT;
    private CloseableHttpClient ownClient;
    private CloseableHttpClient defaultClient;
    private CloseableHttpClient activeClient;
    private ProxyMode mode;
    /**
     * Set by tryHttpFallback so each client gets only one fallback rebuild; execute clears it
     * after a mode switch so the newly active client gets its own attempt.
     */
    private boolean fallbackTried = false;
    private boolean httpsEnabled;
    private URL url;

    public FallbackHttpClient(URL hostUrl, boolean fallback) {
        url = hostUrl;
        // The constructor flag is kept only so matches can tell whether an existing instance was
        // built for the same URL and flag.
        httpsEnabled = fallback;
        mode = defaultMode;
        LogMessage.Severity severity2 = StatusLog.getCurrent().getSeverity2();
        // Aligns the java.util.logging level of the commons httpclient logger with the current
        // status log's second severity.
        Logger.getLogger("org.apache.commons.httpclient").setLevel(severity2.getJavaLevel());
        String urlFormat = hostUrl.toString();
        try {
            ownClient = HttpClientUtils.createSecureClient(urlFormat, 20000, true);
            defaultClient = HttpClientUtils.createClientWithProxy(urlFormat, true);
            activeClient = defaultClient;
        } catch (Exception e) {
            // If creating either client throws, selectClientMode moves mode from DEFAULT to OWN
            // and makes ownClient active, whatever was assigned before the failure.
            selectClientMode();
        }
    }

    /**
     * Execute (may retry if the correct proxy mode was not chosen).
     */
    public HttpResponse execute(HttpUriRequest request) throws ClientProtocolException, IOException {
        CloseableHttpResponse response = null;
        try {
            // try and resolve proxy authentication failures.
            response = activeClient.execute(request);
            // A 407 status means the proxy wants credentials, so the same request is sent once
            // more with a context that can supply them; the second response is returned whatever
            // its status.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
                response = activeClient.execute(request, createProxyContext());
            }
            return response;
        } catch (SSLException e) {
            // Trace of an SSL failure: the first failure rebuilds the client with fallback; a
            // second failure finds fallbackTried set, so selectClientMode switches DEFAULT to OWN
            // and resets the flag; a third failure rebuilds the own client; a fourth finds both
            // the flag and the mode switch used up, so the exception is thrown.
            if (tryHttpFallback()) {
                return execute(request);
            } else if (selectClientMode()) {
                fallbackTried = false;
                return execute(request);
            }
            throw e;
        }
    }

    /**
     * Replaces the active client once by a fresh client that allows an HTTP
     * fallback. If that works, this configuration is kept. Returns false
     * when the fallback has already been tried.
     */
    private boolean tryHttpFallback() {
        if (!fallbackTried) {
            fallbackTried = true;
            String urlFormat = url.toString();
            CloseableHttpClient old = activeClient;
            try {
                // Identity comparison decides which of the two clients is rebuilt, so the active
                // mode is kept across the fallback.
                if (activeClient == ownClient) {
                    // try with own client again but with HTTP fallback
                    ownClient = HttpClientUtils.createClient(
                            urlFormat,
                            20000,
                            true,
                            true);
                    activeClient = ownClient;
                } else {
                    // try fresh client with HTTP fallback
                    defaultClient = HttpClientUtils.createConfiguredClient(
                            urlFormat, true, true);
                    activeClient = defaultClient;
                }
            } catch (Exception e) {
                StatusLog.getCurrent().logWithException(LogMessage.Severity.ERROR,
                        "Problem trying to access HTTPS proxy with HTTP fallback.", e);
                // On failure the previous client stays active, but true is still returned, so
                // execute retries once more with the unchanged client.
                activeClient = old;
            }
            return true;
        }
        return false;
    }

    /**
     * Context set up to access proxy credentials.
     */
    private HttpContext createProxyContext() {
        HttpContext context = new HttpClientContext();
        ((HttpClientContext)context).setCredentialsProvider(new BasicCredentialsProvider() {
            @Override
            public Credentials getCredentials(AuthScope authscope) {
                // Credentials are requested from the JVM-wide Authenticator, as a PROXY request,
                // only when this provider holds none for the scope; if no credentials come back,
                // null is returned and the request proceeds without them.
                Credentials credentials = super.getCredentials(authscope);
                if (credentials == null) {
                    Authenticator.RequestorType requestorType = Authenticator.RequestorType.PROXY;
                    PasswordAuthentication passwordauthentication = Authenticator.requestPasswordAuthentication(authscope.getHost(), null, authscope.getPort(), null, new StringBuilder().append("Authentication required for \"").append(authscope.getRealm()).append("\":").toString(), authscope.getScheme(), null, requestorType);
                    if (passwordauthentication != null) {
                        credentials = new UsernamePasswordCredentials(
                                passwordauthentication.getUserName(),
                                new String(passwordauthentication.getPassword()));
                    }
                }
                return credentials;
            }
        });

        return context;
    }

    private boolean selectClientMode() {
        // The switch reads the constant defaultMode, which is DEFAULT, so only the first case
        // runs: the first call moves mode to OWN and activates ownClient, and every later call
        // finds mode no longer equal to defaultMode and returns false.
        if (mode == defaultMode) {
            switch (defaultMode) {
                case DEFAULT:
                    mode = ProxyMode.OWN;
                    break;
                case OWN:
                    mode = ProxyMode.DEFAULT;
                    break;
                default:
                    return false;
            }
            try {
                activeClient = (mode == ProxyMode.OWN) ? ownClient : defaultClient;
                return true;
            } catch (Exception e) {
                mode = ProxyMode.FALLBACK;
                try {
                    activeClient = defaultClient;
                } catch (Exception ee) {
                }
                StatusLog.getCurrent().logMessageWithArgsAndException(
                        LicenseMessage.FAIL_SSL_SETUP,
                        e,
                        e.getMessage());
            }
        }
        return false;
    }

    /**
     * True only when both the flag and the URL equal the values given to the constructor, so a
     * caller can reuse this instance instead of creating a new one.
     */
    public boolean matches(URL hostUrl, boolean fallback) {
        return (httpsEnabled == fallback && url.equals(hostUrl));
    }

    @Override
    public void close() throws Exception {
        defaultClient.close();
        ownClient.close();
    }
}
