/*
 * Runs the SharePoint connector end to end from a Spring context, as an application would. It
 * builds a sign-in URL and follows it once to pull the authorization code out of the redirect,
 * then trades that code for tokens. With those tokens it walks sites, libraries, folders, files
 * and one document before searching. Each step picks what the next one reads: the first site, the
 * last library and the first file. An empty list at any of these steps ends the run with an
 * exception from get.
 */
import com.calvitra.connector.sharepoint.config.SharepointConnectorConfiguration;
import com.calvitra.docrepostarter.DocumentConnector;
import com.calvitra.docrepostarter.DocumentConnectorStarterConfiguration;
import com.calvitra.docrepostarter.requests.AccessTokenRequest;
import com.calvitra.docrepostarter.requests.AuthorizationUrlRequest;
import com.calvitra.docrepostarter.requests.CollectionsRequest;
import com.calvitra.docrepostarter.requests.DocumentRequest;
import com.calvitra.docrepostarter.requests.FilesRequest;
import com.calvitra.docrepostarter.requests.FoldersRequest;
import com.calvitra.docrepostarter.requests.SearchRequest;
import com.calvitra.docrepostarter.requests.SitesRequest;
import com.calvitra.docrepostarter.responses.AccessTokenResponse;
import com.calvitra.docrepostarter.responses.Collection;
import com.calvitra.docrepostarter.responses.File;
import com.calvitra.docrepostarter.responses.Site;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Hosts the SharePoint connector as an application does and calls it against the stand-in, ending
 * with a search:
 * java ... examples/SharePointExample.java [https://localhost]
 */
public class SharePointExample {
    public static void main(String[] args) throws Exception {
        String url = args.length > 0 ? args[0] : "https://localhost";
        String tenant = "contoso", clientId = "example-client", secret = "example-secret", scope = "Sites.Read.All";
        String redirect = "http://localhost/callback";
        // The context is built from the connector's configuration and the starter's, and is closed
        // when the try block ends.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
                SharepointConnectorConfiguration.class, DocumentConnectorStarterConfiguration.class)) {
            DocumentConnector connector = context.getBean(DocumentConnector.class);

            String signIn = connector.getAuthorizationUrl(new AuthorizationUrlRequest(url, tenant, clientId, scope, "code", redirect, "query"));
            System.out.println("Sign-in URL: " + signIn);
            // HttpClient's default redirect policy is never, so the redirect is not followed and
            // its Location header can be read; orElseThrow fails if that header is missing.
            String location = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(signIn)).build(),
                    HttpResponse.BodyHandlers.discarding()).headers().firstValue("Location").orElseThrow();
            // Everything after the first code= becomes the code; if the redirect has no code=,
            // indexOf gives -1 and the substring starts at index 4.
            String code = location.substring(location.indexOf("code=") + 5);
            AccessTokenResponse tokens = connector.getAccessToken(new AccessTokenRequest(url, tenant, clientId, scope, redirect, code, secret));
            String access = tokens.getAccessToken(), refresh = tokens.getRefreshToken();
            System.out.println("Access token: " + access);

            // Asks for at most ten sites with no skip token, so this is the first page; the
            // refresh token and secret go along with the access token.
            List<Site> sites = connector.getPaginatedSites(new SitesRequest(url, access, url, tenant, clientId, scope, refresh, secret, 10, null)).getSites();
            sites.forEach(site -> System.out.println("Site: " + site.getName() + " " + site.getPath() + " " + site.getId()));
            Site site = sites.get(0);

            List<Collection> libraries = connector.getCollections(new CollectionsRequest(url, site, access, tenant, clientId, scope, refresh, secret)).getCollections();
            libraries.forEach(library -> System.out.println("Library of " + site.getName() + ": " + library.getName()));
            // The last library listed, prefixed with a slash, becomes the folder path that the
            // next calls read.
            String library = "/" + libraries.get(libraries.size() - 1).getName();

            connector.getFolders(new FoldersRequest(url, site, library, access, tenant, clientId, scope, refresh, secret)).getFolders()
                    .forEach(folder -> System.out.println("Folder in " + library + ": " + folder.getName()));
            List<File> files = connector.getFiles(new FilesRequest(url, access, tenant, clientId, scope, refresh, secret, library, site)).getFiles();
            files.forEach(file -> System.out.println("File in " + library + ": " + file.getName() + " hash " + file.getHash()));

            // Joins the library path and the first file's name, for example /Shared
            // Documents/Roadmap.pptx.
            String path = library + "/" + files.get(0).getName();
            byte[] bytes = connector.getDocument(new DocumentRequest(url, site, path, access, tenant, clientId, scope, refresh, secret)).getDocumentBytes();
            System.out.println("Document " + path + ": " + bytes.length + " bytes");

            // Searches files and folders for the term Project, ten results per page, with the
            // sites found above passed in as the pinned list.
            SearchRequest search = new SearchRequest(url, tenant, clientId, scope, secret,
                    SearchRequest.SearchFilters.builder().search("Project").itemTypes(List.of("files", "folders")).build(),
                    SearchRequest.SearchPaging.builder().limit(10).build(), url, refresh, access);
            connector.search(sites, search).getResults()
                    .forEach(item -> System.out.println("Found " + item.getType() + ": " + item.getName()));
        }
    }
}
