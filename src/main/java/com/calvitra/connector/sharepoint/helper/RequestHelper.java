/*
 * Performs Sharepoint HTTP calls with Apache HttpClient: form-encoded token POSTs,
 * bearer-authenticated GETs with a single retry, and OData batch requests that fill in file
 * hashes. Each call builds a fresh client from createHttpClientBuilder, which applies the JVM
 * proxy settings, and buffers or parses the body before that client closes.
 * executeGetRequestWithRetry is the main read path: on a 401 for an expired token it refreshes
 * through getRefreshToken and retries, and on a 503 it waits one second and retries. Any new
 * tokens come back in a ResponseWithToken. Hashing runs in two steps:
 * buildBatchRequestForFileHashes builds one multipart request, then processFileHashes sends it and
 * writes each hash back onto the matching File by position.
 */
package com.calvitra.connector.sharepoint.helper;

import com.calvitra.connector.sharepoint.SharepointConnector;
import com.calvitra.connector.sharepoint.entity.EntityResponse;
import com.calvitra.connector.sharepoint.entity.ResponseWithToken;
import com.calvitra.connector.sharepoint.util.JsonUtil;
import com.calvitra.docrepostarter.exceptions.ApiRequestException;
import com.calvitra.docrepostarter.requests.FilesRequest;
import com.calvitra.docrepostarter.requests.RefreshTokenRequest;
import com.calvitra.docrepostarter.responses.AccessTokenResponse;
import com.calvitra.docrepostarter.responses.File;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.olingo.odata2.api.batch.BatchException;
import org.apache.olingo.odata2.api.client.batch.BatchPart;
import org.apache.olingo.odata2.api.client.batch.BatchQueryPart;
import org.apache.olingo.odata2.api.client.batch.BatchSingleResponse;
import org.apache.olingo.odata2.api.ep.EntityProvider;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.UriUtils;

/**
 * Helper class for executing Sharepoint HTTP requests /  parsing responses
 */
public class RequestHelper {

    /**
     * Used twice: as the grant_type value, and in addParameters as the name of the form field that
     * carries the refresh token.
     */
    public static final String GRANT_TYPE_REFRESH = "refresh_token";

    public static final String CLIENT_ID = "client_id";
    public static final String GRANT_TYPE = "grant_type";
    public static final String SCOPE = "scope";
    public static final String CODE = "code";
    public static final String REDIRECT_URI = "redirect_uri";
    public static final String CLIENT_SECRET = "client_secret";
    /**
     * The first %s is the site path and the second the encoded server-relative file path; the
     * result is used as a batch part URI, so it has no scheme or host.
     */
    public static final String HASH_REQUEST_PATH = "%s/_api/Web/GetFileByServerRelativePath(DecodedUrl='%s')/properties";

    public static final String BATCH_REQUEST_PATH = "https://%s%s/_api/$batch";

    /**
     * Pause before the single retry that follows a 503.
     */
    public static final long ONE_SECOND_IN_MILLI = 1000;

    /**
     * Default Accept value for retrying GETs, and the Accept value of every batch part.
     */
    private static final String APPLICATION_JSON_ODATA_VERBOSE = "application/json;odata=verbose";

    /**
     * Parses token responses and pulls error messages out of Sharepoint error bodies.
     */
    private final JsonHelper jsonHelper;

    private static final Logger LOGGER = LoggerFactory.getLogger(RequestHelper.class);

    public RequestHelper(JsonHelper jsonHelper) {
        this.jsonHelper = jsonHelper;
    }

    /**
     * Percent-encodes a path for Sharepoint, keeping slashes unescaped and doubling single quotes.
     *
     * @param path file path
     * @return encoded path
     */
    public static String encodeUriForSharepoint(String path) {
        // Example: /sites/a/Q1 Plan's.docx becomes /sites/a/Q1%20Plan''s.docx; the doubled quote
        // keeps the value intact inside the quoted DecodedUrl='...' literal.
        return UriUtils.encodePath(path, StandardCharsets.UTF_8)
                .replace("%2F", "/")
                .replace("'", "''");
    }

    /**
     * Builds the OAuth token form body. grantType must be non-null because equals is called on it.
     * With the refresh grant, code is sent as the refresh token and redirectUrl is ignored;
     * otherwise code and redirectUrl are sent for an authorization-code exchange.
     */
    public List<NameValuePair> addParameters(String clientId, String grantType, String scope, String code, String redirectUrl, String clientSecret) {
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair(CLIENT_ID, clientId));
        parameters.add(new BasicNameValuePair(GRANT_TYPE, grantType));
        // A null scope leaves the field out entirely rather than sending it empty.
        if (scope != null) {
            parameters.add(new BasicNameValuePair(SCOPE, scope));
        }
        if (grantType.equals(GRANT_TYPE_REFRESH)) {
            parameters.add(new BasicNameValuePair(GRANT_TYPE_REFRESH, code));
        } else {
            parameters.add(new BasicNameValuePair(CODE, code));
            parameters.add(new BasicNameValuePair(REDIRECT_URI, redirectUrl));
        }
        parameters.add(new BasicNameValuePair(CLIENT_SECRET, clientSecret));

        return parameters;
    }

    /**
     * Any non-200 status throws. The body is buffered before the client closes, so callers can
     * still read it.
     */
    public HttpResponse executePostRequest(String requestUrl, List<NameValuePair> parameters) throws ApiRequestException, IOException {
        HttpPost request = new HttpPost(requestUrl);
        request.setEntity(new UrlEncodedFormEntity(parameters));

        // A new client is built for each call, and try-with-resources closes it when the method
        // returns, so anything needed from the response must be captured first.
        try (CloseableHttpClient httpClient = createHttpClientBuilder().build()) {
            CloseableHttpResponse response = httpClient.execute(request);
            // On a non-200 status the method throws before buffering, so the exception carries
            // only the status and reason, not the body.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                LOGGER.error("Error executing request: code {} reason {}", response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
                throw new ApiRequestException("Error executing request", response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
            }
            response.setEntity(new BufferedHttpEntity(response.getEntity()));
            return response;
        }
    }

    /**
     * Returns the response whatever its status. Its body is buffered before the client closes, so
     * callers can still read it.
     */
    public HttpResponse executeGetRequest(String requestUrl, String accessToken, String acceptHeader) throws IOException {
        HttpGet request = new HttpGet(requestUrl);
        request.addHeader(HttpHeaders.AUTHORIZATION, "Bearer " + accessToken);
        request.addHeader(HttpHeaders.ACCEPT, acceptHeader);

        try (CloseableHttpClient httpClient = createHttpClientBuilder().build()) {
            // The status is not checked here; executeGetRequestWithRetry and its handlers decide
            // what a non-200 means.
            CloseableHttpResponse response = httpClient.execute(request);
            // Some responses carry no entity, and wrapping null would fail; getEntityFromResponse
            // later rejects such a response with an IOException.
            if (response.getEntity() != null) {
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
            return response;
        }
    }

    public ResponseWithToken executeGetRequestWithRetry(String requestUrl, String accessToken, RefreshTokenRequest refreshTokenRequest)
            throws IOException, ApiRequestException {
        // Uses the verbose OData JSON type as the Accept header.
        return executeGetRequestWithRetry(requestUrl, accessToken, refreshTokenRequest, APPLICATION_JSON_ODATA_VERBOSE);
    }

    public ResponseWithToken executeGetRequestWithRetry(String requestUrl, String accessToken, RefreshTokenRequest refreshTokenRequest, String acceptHeader)
            throws IOException, ApiRequestException {
        HttpResponse httpResponse = executeGetRequest(requestUrl, accessToken, acceptHeader);

        // The body is read before branching, so a response with no entity throws IOException even
        // when its status is 200.
        EntityResponse entityResponse = getEntityFromResponse(httpResponse);
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        String reasonPhrase = httpResponse.getStatusLine().getReasonPhrase();

        if (statusCode == HttpStatus.SC_OK) {
            // Null token fields tell the caller that its current token is still valid.
            return new ResponseWithToken(null, null, null, entityResponse);
        } else if (statusCode == HttpStatus.SC_UNAUTHORIZED && entityResponse.getStringContent().contains("token is expired")) {
            return handleExpiredToken(requestUrl, refreshTokenRequest, acceptHeader);
        } else if (statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {
            // A 503 is retried once, with the same token, after one second.
            return handleServiceUnavailable(httpResponse, requestUrl, accessToken, acceptHeader);
        } else if (statusCode != HttpStatus.SC_OK) {
            // Any other status, such as 403 or 404, throws with the status, the reason and the
            // message extracted from the body.
            String errorContent = entityResponse.getStringContent();
            String errorMessage = extractAndLogSharepointApiError(errorContent, statusCode, reasonPhrase, "Error executing request");
            throw new ApiRequestException("Error executing request", statusCode, reasonPhrase, errorMessage);
        } else {
            throw new IOException("Failed to get resource for url: " + requestUrl);
        }
    }

    private ResponseWithToken handleExpiredToken(String requestUrl, RefreshTokenRequest refreshTokenRequest, String acceptHeader)
            throws IOException, ApiRequestException {
        // A failed refresh throws from getRefreshToken, so no retry is made.
        AccessTokenResponse tokenResponse = getRefreshToken(refreshTokenRequest);
        // A single retry with the new access token; a second expiry is not refreshed again.
        HttpResponse retryGetResponse = executeGetRequest(requestUrl, tokenResponse.getAccessToken(), acceptHeader);
        EntityResponse retryEntityResponse = getEntityFromResponse(retryGetResponse);
        int statusCode = retryGetResponse.getStatusLine().getStatusCode();
        String reasonPhrase = retryGetResponse.getStatusLine().getReasonPhrase();

        if (statusCode != HttpStatus.SC_OK) {
            String errorContent = retryEntityResponse.getStringContent();
            String errorMessage = extractAndLogSharepointApiError(errorContent, statusCode, reasonPhrase, "Failed to retry request after token refresh");
            throw new ApiRequestException("Failed to retry request after token refresh", statusCode, reasonPhrase, errorMessage);
        } else {
            // The refreshed tokens travel back with the body so the caller can store them.
            return new ResponseWithToken(tokenResponse.getAccessToken(), tokenResponse.getRefreshToken(), tokenResponse.getExpiresIn(), retryEntityResponse);
        }
    }

    /**
     * httpResponse supplies the status and reason only for the case where the sleep is
     * interrupted.
     */
    public ResponseWithToken handleServiceUnavailable(HttpResponse httpResponse, String requestUrl, String accessToken, String acceptHeader)
            throws ApiRequestException, IOException {
        try {
            Thread.sleep(ONE_SECOND_IN_MILLI);
        } catch (InterruptedException e) {
            // An interruption ends the retry, and the exception carries the original 503 status.
            throw new ApiRequestException("Could not retry get request", httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase());
        }

        // Exactly one retry with the unchanged token; a second 503 throws below instead of
        // looping.
        HttpResponse retryGetResponse = executeGetRequest(requestUrl, accessToken, acceptHeader);
        EntityResponse retryEntityResponse = getEntityFromResponse(retryGetResponse);
        int statusCode = retryGetResponse.getStatusLine().getStatusCode();
        String reasonPhrase = retryGetResponse.getStatusLine().getReasonPhrase();

        if (statusCode != HttpStatus.SC_OK) {
            String errorContent = retryEntityResponse.getStringContent();
            String errorMessage = extractAndLogSharepointApiError(errorContent, statusCode, reasonPhrase, "Failed to retry request");
            throw new ApiRequestException("Failed to retry request", statusCode, reasonPhrase, errorMessage);
        } else {
            return new ResponseWithToken(null, null, null, retryEntityResponse);
        }
    }

    public AccessTokenResponse getRefreshToken(RefreshTokenRequest refreshTokenRequest) throws ApiRequestException {
        // The token endpoint URL is built from a format in SharepointConnector, filled with the
        // login host chosen for this request and the tenant id.
        String requestUrl = String.format(SharepointConnector.LOGIN_MICROSOFT_BASE_TOKEN_URL, SharepointConnector.getSharepointLoginMicrosoftUrl(refreshTokenRequest), refreshTokenRequest.getTenantId());

        // The refresh token is passed in the code slot, and the redirect URL is null because the
        // refresh branch of addParameters does not send it.
        List<NameValuePair> parameters = addParameters(refreshTokenRequest.getClientId(), RequestHelper.GRANT_TYPE_REFRESH,
                refreshTokenRequest.getScope(), refreshTokenRequest.getRefreshToken(), null, refreshTokenRequest.getClientSecret());

        HttpResponse response;
        try {
            // executePostRequest throws its own ApiRequestException for a non-200 status, and that
            // exception propagates unchanged; only transport IOExceptions are converted here,
            // without a status.
            response = executePostRequest(requestUrl, parameters);
        } catch (IOException e) {
            throw new ApiRequestException("Failed to execute request to get Sharepoint Auth Refresh Token");
        }

        int statusCode = response.getStatusLine().getStatusCode();
        String reasonPhrase = response.getStatusLine().getReasonPhrase();

        if (statusCode != HttpStatus.SC_OK) {
            // Attempt to extract error message from response
            try {
                EntityResponse entityResponse = getEntityFromResponse(response);
                String errorContent = entityResponse.getStringContent();
                String errorMessage = extractAndLogSharepointApiError(errorContent, statusCode, reasonPhrase, "Failed to get refresh token");
                throw new ApiRequestException("Failed to get refresh token", statusCode, reasonPhrase, errorMessage);
            } catch (IOException e) {
                // Failed to read the entity, rethrow with the read error's message
                throw new ApiRequestException(e.getMessage());
            }
        } else {
            // Success, parse the response
            try {
                EntityResponse entityResponse = getEntityFromResponse(response);
                // JsonHelper maps the token JSON into an AccessTokenResponse.
                return jsonHelper.mapJsonToConnectorAuth(entityResponse.getStringContent());
            } catch (IOException e) {
                throw new ApiRequestException("Failed to get refresh token from response");
            }
        }
    }

    /**
     * Reads the response entity once and returns it both as a UTF-8 string and as raw bytes.
     *
     * @param response the HTTP response to read
     * @return EntityResponse
     */
    public EntityResponse getEntityFromResponse(HttpResponse response) throws IOException {
        // Reading consumes the entity; it can be read again only if it is repeatable, as the
        // BufferedHttpEntity set by the execute methods is.
        HttpEntity entity = response.getEntity();
        if (entity != null) {
            // Read all bytes eagerly
            byte[] entityBytes = EntityUtils.toByteArray(entity);
            // Convert to String using the bytes
            String entityString = new String(entityBytes, StandardCharsets.UTF_8);
            // Return both in the wrapper
            return new EntityResponse(entityString, entityBytes);
        } else {
            throw new IOException("No entity found in the response");
        }
    }

    /**
     * Utility method to extract error message, log it and return it.
     *
     * @param errorContent   The string content of the response entity.
     * @param statusCode     The HTTP status code.
     * @param reasonPhrase   The reason phrase of the status code.
     * @param contextMessage A context-specific message to prepend to the error log.
     * @return The extracted error message or a default message if none is found.
     */
    private String extractAndLogSharepointApiError(String errorContent, int statusCode, String reasonPhrase, String contextMessage) {
        String errorMessage = jsonHelper.extractErrorMessageFromResponse(errorContent);
        // Falls back to a fixed text when JsonHelper finds no message, so the returned string is
        // never null.
        errorMessage = (errorMessage != null) ? errorMessage : "Error message not provided from the Sharepoint API";
        LOGGER.error("{}: code {} reason {}  - error message from Sharepoint API: {}", contextMessage, statusCode, reasonPhrase, errorMessage);
        return errorMessage;
    }

    /**
     * Only builds the request; processFileHashes sends it. The parts follow the order of files,
     * which processFileHashes relies on when it matches responses to files.
     */
    public HttpPost buildBatchRequestForFileHashes(FilesRequest filesRequest, List<File> files, String accessToken) {
        String requestUrl = String.format(BATCH_REQUEST_PATH, filesRequest.getSite().getHost(), filesRequest.getSite().getPath());
        HttpPost request = new HttpPost(requestUrl);

        // A random boundary for each request; the same value must appear in the multipart body and
        // in the Content-Type header, or the parts cannot be split.
        String batchId = UUID.randomUUID().toString();
        String batchBoundary = "batch_" + batchId;

        List<BatchPart> batchParts = formatSingleFileRequests(filesRequest, files);

        // Olingo serializes the parts into a multipart/mixed body delimited by the boundary.
        InputStream batchRequestBody = EntityProvider.writeBatchRequest(batchParts, batchBoundary);

        request.addHeader(HttpHeaders.AUTHORIZATION, "Bearer " + accessToken);
        request.addHeader(HttpHeaders.CONTENT_TYPE, "multipart/mixed; boundary=" + batchBoundary);
        request.addHeader(HttpHeaders.ACCEPT, APPLICATION_JSON_ODATA_VERBOSE);
        request.addHeader(HttpHeaders.HOST, filesRequest.getSite().getHost());

        // Wraps the stream without a known length, so the entity is not repeatable and the request
        // can be sent only once.
        InputStreamEntity entity = new InputStreamEntity(batchRequestBody);
        request.setEntity(entity);

        return request;
    }

    /**
     * One GET part per file, in list order; an empty list gives no parts.
     */
    public List<BatchPart> formatSingleFileRequests(FilesRequest filesRequest, List<File> files) {
        List<BatchPart> batchParts = new ArrayList<>();

        for (File file : files) {
            // Example: site path /sites/team, file path /Shared Documents and name a.txt give
            // /sites/team/_api/Web/GetFileByServerRelativePath(DecodedUrl='/sites/team/Shared%20Documents/a.txt')/properties.
            // The file path is joined directly after the site path, so it needs its own leading
            // slash.
            String endpoint = String.format(HASH_REQUEST_PATH, filesRequest.getSite().getPath(),
                    encodeUriForSharepoint(filesRequest.getSite().getPath() + file.getFilePath() + "/" + file.getName()));

            Map<String, String> queryHeaders = new HashMap<>();
            // Each part asks for verbose OData JSON, the form in which processFileHashes reads
            // each part's body.
            queryHeaders.put(HttpHeaders.ACCEPT, APPLICATION_JSON_ODATA_VERBOSE);

            BatchQueryPart queryPart = BatchQueryPart.method("GET")
                    .uri(endpoint)
                    .headers(queryHeaders)
                    .build();

            batchParts.add(queryPart);
        }
        return batchParts;
    }

    /**
     * Sends the batch and sets each hash in place on the given File objects.
     */
    public void processFileHashes(HttpPost request, List<File> files) throws IOException, BatchException, ApiRequestException {
        List<BatchSingleResponse> batchResponses = fetchBatchResponses(request);

        // Responses are matched to files by index, so a count mismatch throws before any hash is
        // set.
        if (batchResponses.size() != files.size()) {
            LOGGER.error("Batch responses size: {} does not match the number of files requested: {}", batchResponses.size(), files.size());
            throw new ApiRequestException("Batch response size does not match the number of files requested");
        }

        for (int i = 0; i < batchResponses.size(); i++) {
            BatchSingleResponse singleResponse = batchResponses.get(i);
            // Olingo gives each part's status as a string, which is parsed here for the comparison
            // with 200.
            int statusCode = Integer.parseInt(singleResponse.getStatusCode());

            // The first failing part stops processing: files before it keep their new hashes, and
            // later files are left untouched.
            if (statusCode != HttpStatus.SC_OK) {
                String errorMessage = extractAndLogSharepointApiError(singleResponse.getBody(), statusCode, singleResponse.getStatusInfo(), "Error executing hash request");
                throw new ApiRequestException("Could not get hash for file " + files.get(i).getName(), statusCode,
                        singleResponse.getStatusInfo(), errorMessage);
            } else {
                File file = files.get(i);
                // The part body is parsed as JSON, and JsonUtil reads the hash from its
                // properties.
                file.setHash(JsonUtil.extractHashFromProperties(new JSONObject(singleResponse.getBody())));
            }
        }
    }

    /**
     * The batch response is parsed while the client is still open, because its content stream
     * comes from the live connection; the Content-Type header carries the response boundary that
     * parseBatchResponse needs.
     */
    protected List<BatchSingleResponse> fetchBatchResponses(HttpPost request) throws IOException, BatchException {
        try (CloseableHttpClient httpClient = createHttpClientBuilder().build()) {
            HttpResponse response = httpClient.execute(request);
            InputStream responseContent = response.getEntity().getContent();
            String contentType = response.getFirstHeader(HttpHeaders.CONTENT_TYPE).getValue();

            return EntityProvider.parseBatchResponse(responseContent, contentType);
        }
    }

    /**
     * Creates and returns an HttpClientBuilder configured to use the system default
     * proxy and credentials for basic authentication if provided.
     *
     * @return An instance of HttpClientBuilder configured with the default proxy and credentials.
     */
    public static HttpClientBuilder createHttpClientBuilder() {
        // useSystemProperties reads the standard JVM networking properties, and the route planner
        // sends each request through whatever proxy ProxySelector.getDefault() chooses for its
        // target.
        HttpClientBuilder httpClientBuilder = HttpClients.custom()
                .useSystemProperties()
                .setRoutePlanner(new SystemDefaultRoutePlanner(ProxySelector.getDefault()));

        String proxyUser = System.getProperty("http.proxyUser");
        String proxyPass = System.getProperty("http.proxyPassword");

        // Proxy credentials are added only when both the user and password properties are set;
        // otherwise the builder has proxy routing alone.
        if (proxyUser != null && proxyPass != null) {
            BasicCredentialsProvider creds = new BasicCredentialsProvider();

            // Fall back to the https proxy settings when the http ones are missing.
            String proxyHost = System.getProperty("http.proxyHost");
            String proxyPort = System.getProperty("http.proxyPort");
            // Host and port fall back separately, so the host can come from http.* and the port
            // from https.*; for example, setting only https.proxyHost=proxy.local and
            // https.proxyPort=8080 gives AuthScope(proxy.local, 8080).
            if (proxyHost == null) {
                proxyHost = System.getProperty("https.proxyHost");
            }
            if (proxyPort == null) {
                proxyPort = System.getProperty("https.proxyPort");
            }

            // An empty port string skips the credentials altogether, unlike a non-numeric port,
            // which keeps them.
            if (proxyHost != null && proxyPort != null && !proxyPort.isEmpty()) {
                // An unparseable port stays AuthScope.ANY_PORT, so the credentials still apply to
                // that host.
                int port = AuthScope.ANY_PORT;
                try {
                    port = Integer.parseInt(proxyPort);
                } catch (NumberFormatException e) {
                    LOGGER.warn("Invalid proxy port: '{}'", proxyPort);
                }
                creds.setCredentials(new AuthScope(proxyHost, port), new UsernamePasswordCredentials(proxyUser, proxyPass));

                // Log the credential information
                LOGGER.warn("Setting credentials for proxy: Host '{}', Port '{}', User: '{}' (), Password: '{}'",
                        proxyHost, port, proxyUser, proxyPass.isEmpty() ? "EMPTY" : "REDACTED");

                httpClientBuilder.setDefaultCredentialsProvider(creds);
            }
        }

        // Callers call build() themselves and are responsible for closing the client.
        return httpClientBuilder;
    }
}
