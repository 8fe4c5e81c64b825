/*
 * Starts the stub server as a separate Java process when the class is first used, and exposes its
 * URL, its host and a Spring-hosted DocumentConnector as static fields. The static block reads the
 * process output until the server reports its address. It then points the JVM's trust store at the
 * stub's keystore so that HTTPS calls to it are accepted. The helpers build on each other:
 * authorizationUrl feeds signInCode, whose code tokens exchanges, and signIn chains those two.
 */
package com.calvitra.connector.sharepoint;

import com.calvitra.connector.sharepoint.config.SharepointConnectorConfiguration;
import com.calvitra.connector.sharepoint.helper.RequestHelper;
import com.calvitra.docrepostarter.DocumentConnector;
import com.calvitra.docrepostarter.DocumentConnectorStarterConfiguration;
import com.calvitra.docrepostarter.exceptions.ApiRequestException;
import com.calvitra.docrepostarter.requests.AccessTokenRequest;
import com.calvitra.docrepostarter.requests.AuthorizationUrlRequest;
import com.calvitra.docrepostarter.responses.AccessTokenResponse;
import com.calvitra.docrepostarter.responses.Site;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.apache.http.client.methods.HttpGet;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Starts the SharePoint stand-in of stubs/sharepoint on a free port, once for all the tests, and
 * hosts the connector in a Spring context the way an application does.
 */
final class SharePointStandIn {

    static final String TENANT = "contoso";
    static final String CLIENT_ID = "example-client";
    static final String CLIENT_SECRET = "example-secret";
    static final String SCOPE = "Sites.Read.All";
    static final String REDIRECT_URL = "http://localhost/callback";
    /** Short, so that the refresh test need not wait long; a token that runs out mid-test is refreshed. */
    static final int TOKEN_LIFETIME_SECONDS = 2;
    /**
     * The folder the stub serves from; tests read the expected file bytes from this same place.
     */
    static final Path DATA = Path.of("stubs", "sharepoint", "data");

    static final String BASE_URL;
    static final String HOST;
    static final AnnotationConfigApplicationContext CONTEXT;
    static final DocumentConnector CONNECTOR;

    static {
        try {
            Path keystore = Path.of("target", "sharepoint-stub-test.p12").toAbsolutePath();
            // Port 0 lets the stub pick a free port, which it then reports in its output; stderr
            // is merged into stdout so the loop below prints any failure text.
            Process stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "stubs/sharepoint/SharePointStub.java", "--port", "0", "--data", DATA.toString(),
                    "--keystore", keystore.toString(), "--token-lifetime", String.valueOf(TOKEN_LIFETIME_SECONDS))
                    .redirectErrorStream(true).start();
            // The stub process is destroyed when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
            BufferedReader output = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8));
            String line;
            // Lines before the listening message are echoed; reading stops at that line or at end
            // of stream.
            while ((line = output.readLine()) != null && !line.contains("listening on ")) {
                System.out.println(line);
            }
            // End of stream before the message means the process ended without starting to listen.
            if (line == null) {
                throw new IllegalStateException("The SharePoint stand-in did not start");
            }
            BASE_URL = line.substring(line.indexOf("https://"));
            HOST = BASE_URL.substring("https://".length());
            // The trust store has to be set before the context below makes any HTTPS connection,
            // so that the stub's certificate is accepted.
            System.setProperty("javax.net.ssl.trustStore", keystore.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        CONTEXT = new AnnotationConfigApplicationContext(SharepointConnectorConfiguration.class, DocumentConnectorStarterConfiguration.class);
        CONNECTOR = CONTEXT.getBean(DocumentConnector.class);
    }

    private SharePointStandIn() {
    }

    static Site site(String path, String name) {
        return new Site(path, name, HOST);
    }

    static String authorizationUrl() {
        return CONNECTOR.getAuthorizationUrl(new AuthorizationUrlRequest(BASE_URL, TENANT, CLIENT_ID, SCOPE, "code", REDIRECT_URL, "query"));
    }

    /** Follows the sign-in URL as a browser would, and takes the code from the redirect. */
    static String signInCode() throws IOException {
        // Redirects are turned off so that the Location header of the sign-in answer can be read;
        // getFirstHeader gives null when that header is missing, and getValue then throws.
        String location = RequestHelper.createHttpClientBuilder().disableRedirectHandling().build()
                .execute(new HttpGet(authorizationUrl())).getFirstHeader("Location").getValue();
        return location.substring(location.indexOf("code=") + "code=".length());
    }

    static AccessTokenResponse tokens(String code) throws ApiRequestException {
        return CONNECTOR.getAccessToken(new AccessTokenRequest(BASE_URL, TENANT, CLIENT_ID, SCOPE, REDIRECT_URL, code, CLIENT_SECRET));
    }

    static AccessTokenResponse signIn() throws Exception {
        return tokens(signInCode());
    }
}
