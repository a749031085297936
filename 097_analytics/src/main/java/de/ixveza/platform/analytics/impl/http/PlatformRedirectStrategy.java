/*
 * Extends HttpClient's lax redirect handling so that status 308 is followed and POST or PUT
 * redirects keep their method and body. isRedirected decides whether to follow a response, and
 * getRedirect then builds the follow-up request. For 307 and 308 it copies a POST or PUT, entity
 * included, to the new location; every other status or method is handled by the parent.
 */
package de.ixveza.platform.analytics.impl.http;

import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolException;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.protocol.HttpContext;

public class PlatformRedirectStrategy extends LaxRedirectStrategy {
    
    private static final int SC_PERMANENT_REDIRECT = 308;
    
    @Override
    public boolean isRedirected(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException {
        StatusLine statusLine = response.getStatusLine();
        int statusCode = statusLine.getStatusCode();
        if (statusCode == SC_PERMANENT_REDIRECT) {
            String method = request.getRequestLine().getMethod();
            Header locationHeader = response.getFirstHeader("location");
            // A 308 is followed only when a Location header exists and the parent's isRedirectable
            // accepts the method; otherwise the 308 response goes back to the caller unchanged.
            if (locationHeader != null && isRedirectable(method)) {
                return true;
            } else {
                return false;
            }
        } else {
            return super.isRedirected(request, response, context);
        }
    }
    
    @Override
    public HttpUriRequest getRedirect(HttpRequest request, HttpResponse response, HttpContext context)
            throws ProtocolException {
        int status = response.getStatusLine().getStatusCode();
        if (status == SC_PERMANENT_REDIRECT || status == HttpStatus.SC_TEMPORARY_REDIRECT) {
            String method = request.getRequestLine().getMethod();
            if (method.equalsIgnoreCase(HttpPost.METHOD_NAME) || method.equalsIgnoreCase(HttpPut.METHOD_NAME)) {
                URI uri = getLocationURI(request, response, context);
                // The copy keeps the original method and entity, unlike the parent's default,
                // which may rebuild the request as a GET.
                HttpUriRequest redirected = RequestBuilder.copy(request).setUri(uri).build();
                if (redirected instanceof HttpEntityEnclosingRequest) {
                    // HttpClient's content interceptor sets these headers itself and rejects a
                    // request that already carries them, so the copied values must be dropped
                    // before resending.
                    redirected.removeHeaders("Transfer-Encoding");
                    redirected.removeHeaders("Content-Length");
                }
                return redirected;
            }
            /* Falls through and uses default method to get redirect. */
        }
        return super.getRedirect(request, response, context);
    }
}
