/*
 * Sends HTTP requests for one URL through one of two Apache HttpClient instances, an own client
 * built with a 20000 timeout value and a default client, starting with the default one. execute
 * resends a 407 answer with credentials obtained from java.net.Authenticator. On an SSLException
 * it first rebuilds the active client once through fallbackToHttp, then switches once to the other
 * client through selectProxyMode and tries again. matches lets callers reuse an instance for the
 * same URL and secure flag, and close shuts down both clients.
 */
package com.velmetia.licensing;

import com.velmetia.logging.LogMessage;
import com.velmetia.obf.problem.ProxyHttpClients;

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

import com.velmetia.logging.LogMessage.Severity;
import com.velmetia.obf.logging.Logger2;
import com.velmetia.obf.settings.LicenseMessage;

public class ProxyAwareHttpClient implements AutoCloseable {

  static enum ProxyMode {
    DEFAULT, OWN, FALLBACK;
  }

  private static final ProxyMode defaultMode = ProxyMode.DEFAULT;

  private CloseableHttpClient ownClient;

  private CloseableHttpClient defaultClient;

  /**
   * Points at ownClient or defaultClient; fallbackToHttp compares it by reference to decide which
   * of the two to rebuild.
   */
  private CloseableHttpClient activeClient;

  private boolean secure;

  /** changed only by {@link #selectProxyMode()} */
  private ProxyMode proxyMode;

  private URL url;

  /**
   * Set by the first fallbackToHttp call so each active client is rebuilt at most once; execute
   * clears it after a mode switch so the newly active client gets its own fallback.
   */
  private boolean fallbackUsed = false;

  public ProxyAwareHttpClient(URL url, boolean secure) {
    this.url = url;
    this.secure = secure;
    proxyMode = defaultMode;

    // Aligns the java.util.logging level of the commons httpclient logger with the product
    // logger's current level.
    final Severity logLevel = Logger2.getInstance().getLevel();
    final Logger proxyLogger = Logger.getLogger("org.apache.commons.httpclient");
    proxyLogger.setLevel(logLevel.toLevel());

    try {
      ownClient = ProxyHttpClients.createHttpClient(url.toString(), Integer.valueOf(20000), true);
      defaultClient = ProxyHttpClients.createDefaultHttpClient(url.toString(), true);
      activeClient = defaultClient;
    } catch (Exception e) {
      // If building either client fails, move to the alternative mode, which points activeClient
      // at ownClient.
      selectProxyMode();
    }
  }

  public HttpResponse execute(HttpUriRequest httpGet)
      throws ClientProtocolException, IOException {
    try {
      CloseableHttpResponse response = activeClient.execute(httpGet);
      int statusCode = response.getStatusLine().getStatusCode();
      // A 407 answer means the proxy wants credentials, so the same request is sent again with a
      // context whose credentials provider asks the Authenticator.
      if (statusCode == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
        return activeClient.execute(httpGet, createProxyContext());
      }
      return response;
    } catch (SSLException e) {
      // SSL failures escalate in a fixed order starting from DEFAULT mode: fallback on
      // defaultClient, then a switch to ownClient with fallbackUsed cleared, then fallback on
      // ownClient, then the exception is rethrown, so there are at most three retries.
      if (fallbackToHttp()) {
        return execute(httpGet);
      }
      if (selectProxyMode()) {
        fallbackUsed = false;
        return execute(httpGet);
      }
      throw e;
    }
  }

  /** @return false if fallback was already used */
  private boolean fallbackToHttp() {
    if (!fallbackUsed) {
      fallbackUsed = true;
      // Kept so that a failed rebuild leaves the old client active; true is still returned, so
      // execute retries once more with it.
      final CloseableHttpClient previousClient = activeClient;
      try {
        if (activeClient == ownClient) {
          ownClient = ProxyHttpClients.createSslHttpClient(
              url.toString(), Integer.valueOf(20000), true, true);
          activeClient = ownClient;
        } else {
          defaultClient = ProxyHttpClients.createProxiedHttpClient(
              url.toString(), true, true);
          activeClient = defaultClient;
        }
      } catch (Exception e) {
        Logger2.getInstance()
            .log(Severity.ERROR,
                "Problem trying to access HTTPS proxy with HTTP fallback.", e);
        activeClient = previousClient;
      }
      return true;
    }
    return false;
  }

  /** Creates a context that asks the {@link Authenticator} for proxy credentials. */
  private HttpContext createProxyContext() {
    HttpClientContext context = new HttpClientContext();
    // The provider's own store is checked first; only when it holds nothing for the scope is the
    // user asked through Authenticator as a proxy requestor, and a null answer leaves the request
    // without credentials.
    context.setCredentialsProvider(new BasicCredentialsProvider() {
      @Override
      public Credentials getCredentials(AuthScope authscope) {
        Credentials creds = super.getCredentials(authscope);
        if (creds == null) {
          Authenticator.RequestorType requestorType = Authenticator.RequestorType.PROXY;
          PasswordAuthentication pwdAuth = Authenticator.requestPasswordAuthentication(
              authscope.getHost(), null, authscope.getPort(), null,
              "Authentication required for \"" + authscope.getRealm() + "\":",
              authscope.getScheme(), null, requestorType);
          if (pwdAuth != null) {
            creds = new UsernamePasswordCredentials(pwdAuth.getUserName(),
                new String(pwdAuth.getPassword()));
          }
        }
        return creds;
      }
    });
    return context;
  }

  private boolean selectProxyMode() {
    // allow one-time selection of alternate proxy mode
    if (proxyMode != defaultMode) {
      return false;
    }
    // switch to alternative proxy mode
    switch (defaultMode) {
      // defaultMode is DEFAULT, so the first call moves to OWN and returns true; every later call
      // returns false at the guard above.
      case DEFAULT:
        proxyMode = ProxyMode.OWN;
        break;
      case OWN:
        proxyMode = ProxyMode.DEFAULT;
        break;
      case FALLBACK:
      default:
        return false;
    }
    try {
      if (proxyMode == ProxyMode.OWN) {
        activeClient = ownClient;
      } else {
        activeClient = defaultClient;
      }
      return true;
    } catch (Exception e) {
      proxyMode = ProxyMode.FALLBACK;
      try {
        activeClient = defaultClient;
      } catch (Exception ignored) {
        // should not happen
      }
      Logger2.getInstance()
          .report(LicenseMessage.FAIL_SSL_SETUP, e, new Object[] { e.getMessage() });
      return false;
    }
  }

  public boolean matches(URL url, boolean secure) {
    if (this.secure != secure || !this.url.equals(url)) {
      return false;
    }
    return true;
  }

  /**
   * @see CloseableHttpClient#close()
   */
  @Override
  public void close() throws Exception {
    // Shuts down both underlying clients, the default client first.
    defaultClient.close();
    ownClient.close();
  }

}
