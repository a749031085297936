/*
 * Sends usage events as a single JSON array in an HTTP POST to a configurable address. Each
 * instance builds its HttpClient once, during field initialisation, with the redirect strategy
 * above, pool limits and timeouts; customizeRequestConfig and customCredentialsProvider let
 * subclasses adjust that setup. sendUsageEvents builds the URI, body and header and executes the
 * request. A status of 300 or above, a bad URI or an I/O error is turned into
 * UsageSynchronizationFailureException.
 */
package de.ixveza.platform.analytics.impl.http;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.ixveza.platform.analytics.UsageEvent;
import de.ixveza.platform.analytics.UsageSender;
import de.ixveza.platform.analytics.impl.UsageSynchronizationFailureException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHeaders;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.SocketConfig;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

public class SimpleUsageSender<T extends UsageEvent> implements UsageSender<T> {
    
    /**
     * Values are milliseconds: 60 s read gives 60000, 4 s connect gives 4000, and 12 s to lease a
     * pooled connection gives 12000.
     */
    public static final int DEFAULT_READ_TIMEOUT = (int) TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS);
    public static final int DEFAULT_CONNECT_TIMEOUT = (int) TimeUnit.MILLISECONDS.convert(4, TimeUnit.SECONDS);
    public static final int DEFAULT_CONNECTION_REQUEST_TIMEOUT = (int) TimeUnit.MILLISECONDS.convert(12, TimeUnit.SECONDS);
    
    /**
     * Because this runs from a field initialiser, overridden hooks are called before a subclass's
     * own fields are assigned.
     */
    private CloseableHttpClient client = buildClient();
    private Gson gson = new GsonBuilder().create();
    
    protected CloseableHttpClient buildClient() {
        CredentialsProvider credProvider = customCredentialsProvider();
        HttpClientBuilder clientBuilder = HttpClients.custom();
        clientBuilder.setRedirectStrategy(new PlatformRedirectStrategy());
        // Allows at most 100 pooled connections per route and 200 in total.
        clientBuilder.setMaxConnPerRoute(100);
        clientBuilder.setMaxConnTotal(200);
        // The socket default also gets the read timeout, and TCP_NODELAY stops small requests
        // waiting for Nagle's algorithm.
        SocketConfig defaultSocketConfig = SocketConfig.copy(SocketConfig.DEFAULT).setSoTimeout(DEFAULT_READ_TIMEOUT)
                .setTcpNoDelay(true).build();
        clientBuilder.setDefaultSocketConfig(defaultSocketConfig);
        
        RequestConfig.Builder requestConfigBuilder = RequestConfig.copy(RequestConfig.DEFAULT);
        requestConfigBuilder.setSocketTimeout(DEFAULT_READ_TIMEOUT);
        requestConfigBuilder.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
        requestConfigBuilder.setConnectionRequestTimeout(DEFAULT_CONNECTION_REQUEST_TIMEOUT);
        // The hook runs after the defaults are set, so an override can replace any timeout; only
        // its changes to the builder count, because the returned value is ignored.
        customizeRequestConfig(requestConfigBuilder);
        clientBuilder.setDefaultRequestConfig(requestConfigBuilder.build());

        // With null, the client keeps its default credentials handling.
        if (credProvider != null) {
            clientBuilder.setDefaultCredentialsProvider(credProvider);
        }
        
        return clientBuilder.build();
    }
    
    /**
     * @param requestConfigBuilder
     *            the request config builder to be configured
     * @return the request config builder
     */
    public RequestConfig.Builder customizeRequestConfig(RequestConfig.Builder requestConfigBuilder) {
        return requestConfigBuilder;
    }

    /**
     * @return the credentials provider for the client, or <code>null</code> for none
     */
    public CredentialsProvider customCredentialsProvider() {
        return null;
    }
    
    @Override
    public void sendUsageEvents(List<T> eventsToSend, String userId, String userEmail) throws UsageSynchronizationFailureException {
        try {
            HttpPost httpPost = new HttpPost(createRequestUri());
            setEntity(eventsToSend, userId, userEmail, httpPost);
            setHeader(httpPost);
            try (CloseableHttpResponse response = this.client.execute(httpPost)) {
                int statusCode = response.getStatusLine().getStatusCode();
                // Redirects are followed inside execute, so this is the final status. Any 1xx or
                // 2xx passes; an unfollowed 3xx, such as a 308 without Location, fails like a 4xx
                // or 5xx.
                if (statusCode >= 300) {
                    throw new UsageSynchronizationFailureException(
                            "Found status " + statusCode + " code but expected status code to be less than 300.");
                }
            }
        } catch (URISyntaxException | IOException e) {
            // The status exception above is not caught here, since it is neither of these types;
            // the response is closed before it propagates.
            throw new UsageSynchronizationFailureException("Failed to send usage events.", e);
        }
    }
    
    protected void setEntity(List<T> eventsToSend, String userId, String userEmail, HttpPost httpPost) {
        StringEntity entity = new StringEntity(createJson(eventsToSend, userId, userEmail), StandardCharsets.UTF_8);
        entity.setContentType(ContentType.APPLICATION_JSON.toString());
        httpPost.setEntity(entity);
    }
    
    protected void setHeader(HttpPost httpPost) {
        httpPost.setHeader(HttpHeaders.CONTENT_TYPE, ContentType.APPLICATION_JSON.toString());
    }
    
    protected String createJson(List<T> events, String userId, String email) {
        JsonArray array = new JsonArray();
        for (UsageEvent launcherEvent : events) {
            JsonObject object = new JsonObject();
            // Email and identifier are repeated in every object and left out when null or empty.
            // Two events with userId "u1" and no email give two objects, each with identifier,
            // event, version and value; an empty list gives "[]".
            if (email != null && !"".equals(email)) {
                object.addProperty("email", email);
            }
            if (userId != null && !"".equals(userId)) {
                object.addProperty("identifier", userId);
            }
            object.addProperty("event", launcherEvent.eventId());
            object.addProperty("version", launcherEvent.productVersion());
            object.addProperty("value", launcherEvent.payload());
            array.add(object);
        }
        return this.gson.toJson(array);
    }
    
    /**
     * The usage service's address: the system property of this name where one is set, else the
     * marketplace's.
     */
    public static final String REQUEST_URI_PROPERTY = SimpleUsageSender.class.getName() + ".requestUri";

    protected URI createRequestUri() throws URISyntaxException {
        // The property is read on every send, so a change takes effect on the next request without
        // rebuilding the client; a malformed value becomes a URISyntaxException and is reported as
        // a sync failure.
        return new URI(System.getProperty(REQUEST_URI_PROPERTY, "https://marketplace.vendor.example/rest/statistics/launcher/usage"));
    }
}
