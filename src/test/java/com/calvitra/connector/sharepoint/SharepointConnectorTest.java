/*
 * Drives the DocumentConnector bean against the stub server, signing in afresh before each test
 * and building requests for the engineering site from the shared constants. Expected values come
 * from the stub's data folder: file bytes are read from disk, and their SHA-256 hex is compared
 * with the hashes the connector reports. The tests cover the sign-in URL and code exchange, site
 * paging and lookup by id, and request validation. They also cover libraries, folders, files,
 * documents, hashes, token refresh, socket cleanup and the starter's check for an implementation.
 */
package com.calvitra.connector.sharepoint;

import static com.calvitra.connector.sharepoint.SharePointStandIn.BASE_URL;
import static com.calvitra.connector.sharepoint.SharePointStandIn.CLIENT_ID;
import static com.calvitra.connector.sharepoint.SharePointStandIn.CLIENT_SECRET;
import static com.calvitra.connector.sharepoint.SharePointStandIn.CONNECTOR;
import static com.calvitra.connector.sharepoint.SharePointStandIn.CONTEXT;
import static com.calvitra.connector.sharepoint.SharePointStandIn.DATA;
import static com.calvitra.connector.sharepoint.SharePointStandIn.HOST;
import static com.calvitra.connector.sharepoint.SharePointStandIn.REDIRECT_URL;
import static com.calvitra.connector.sharepoint.SharePointStandIn.SCOPE;
import static com.calvitra.connector.sharepoint.SharePointStandIn.TENANT;
import static com.calvitra.connector.sharepoint.SharePointStandIn.TOKEN_LIFETIME_SECONDS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvitra.connector.sharepoint.entity.FileErrorDescriptionEnum;
import com.calvitra.docrepostarter.DocumentConnectorStarterConfiguration;
import com.calvitra.docrepostarter.exceptions.ApiRequestException;
import com.calvitra.docrepostarter.requests.CollectionsRequest;
import com.calvitra.docrepostarter.requests.DocumentRequest;
import com.calvitra.docrepostarter.requests.FilesRequest;
import com.calvitra.docrepostarter.requests.FoldersRequest;
import com.calvitra.docrepostarter.requests.SitesRequest;
import com.calvitra.docrepostarter.responses.AccessTokenResponse;
import com.calvitra.docrepostarter.responses.Collection;
import com.calvitra.docrepostarter.responses.CollectionsResponse;
import com.calvitra.docrepostarter.responses.File;
import com.calvitra.docrepostarter.responses.Folder;
import com.calvitra.docrepostarter.responses.Site;
import com.calvitra.docrepostarter.responses.SitesResponse;

import jakarta.validation.Validation;
import jakarta.validation.Validator;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * J1 to J9, J11 and J12 through the DocumentConnector bean, against the SharePoint stand-in.
 */
class SharepointConnectorTest {

    /**
     * Built from path, name and host only; the id, date and pinned flag stay at their defaults.
     */
    private static final Site ENGINEERING = SharePointStandIn.site("/sites/engineering", "Engineering");

    private AccessTokenResponse tokens;

    @BeforeEach
    void signIn() throws Exception {
        tokens = SharePointStandIn.signIn();
    }

    private SitesRequest sitesRequest(Integer limit, String skipToken) {
        return new SitesRequest(BASE_URL, tokens.getAccessToken(), BASE_URL, TENANT, CLIENT_ID, SCOPE, tokens.getRefreshToken(), CLIENT_SECRET, limit, skipToken);
    }

    private CollectionsRequest collectionsRequest(String accessToken, String refreshToken) {
        return new CollectionsRequest(BASE_URL, ENGINEERING, accessToken, TENANT, CLIENT_ID, SCOPE, refreshToken, CLIENT_SECRET);
    }

    private DocumentRequest documentRequest(String filePath) {
        return new DocumentRequest(BASE_URL, ENGINEERING, filePath, tokens.getAccessToken(), TENANT, CLIENT_ID, SCOPE, tokens.getRefreshToken(), CLIENT_SECRET);
    }

    private FoldersRequest foldersRequest() {
        return new FoldersRequest(BASE_URL, ENGINEERING, "/Shared Documents", tokens.getAccessToken(), TENANT, CLIENT_ID, SCOPE, tokens.getRefreshToken(), CLIENT_SECRET);
    }

    /**
     * Reads the expected bytes from the stub's copy of the engineering site; the path must start
     * with a slash, as in /Shared Documents/Roadmap.pptx.
     */
    private static byte[] data(String path) throws Exception {
        return Files.readAllBytes(DATA.resolve("sites/engineering" + path));
    }

    /**
     * Lower-case hex of the SHA-256 digest, which is the form the connector's hashes are compared
     * in.
     */
    private static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    @Test
    void signInUrlNamesTheTenantClientAndRedirect() {
        // The scope gains offline_access, joined by an encoded space, and the redirect URL appears
        // unencoded.
        assertEquals(BASE_URL + "/contoso/oauth2/v2.0/authorize?client_id=example-client&response_type=code"
                + "&redirect_uri=" + REDIRECT_URL + "&scope=Sites.Read.All%20offline_access&response_mode=query",
                SharePointStandIn.authorizationUrl());
    }

    @Test
    void authorizationCodeIsExchangedForTokensOnceOnly() throws Exception {
        String code = SharePointStandIn.signInCode();
        AccessTokenResponse response = SharePointStandIn.tokens(code);

        assertNotNull(response.getAccessToken());
        assertNotNull(response.getRefreshToken());
        // expires_in comes back as a string holding the lifetime the stub was started with.
        assertEquals(String.valueOf(TOKEN_LIFETIME_SECONDS), response.getExpiresIn());
        // A code works only once: the second exchange is refused with status 400.
        ApiRequestException refused = assertThrows(ApiRequestException.class, () -> SharePointStandIn.tokens(code));
        assertEquals(400, refused.getResponseCode());
    }

    @Test
    void sitesComeAPageAtATimeWithoutPersonalSites() throws Exception {
        // With two sites per page, the first page gives a skip token, and the second page, asked
        // with that token, gives none.
        SitesResponse first = CONNECTOR.getPaginatedSites(sitesRequest(2, null));
        assertNotNull(first.getPagination().getNextSkipToken());
        SitesResponse second = CONNECTOR.getPaginatedSites(sitesRequest(2, first.getPagination().getNextSkipToken()));
        assertNull(second.getPagination().getNextSkipToken());

        List<Site> sites = new ArrayList<>(first.getSites());
        sites.addAll(second.getSites());
        // The two pages together give exactly these three sites, in this order.
        assertEquals(List.of("Engineering", "Marketing", "Finance"), sites.stream().map(Site::getName).toList());
        assertEquals(List.of("/sites/engineering", "/sites/marketing", "/sites/finance"), sites.stream().map(Site::getPath).toList());
    }

    @Test
    void oneSiteIsReadByItsId() throws Exception {
        Site listed = CONNECTOR.getPaginatedSites(sitesRequest(2, null)).getSites().get(0);

        // Limit and skip token are null here because only the lookup by id is exercised.
        Site site = CONNECTOR.getSiteById(sitesRequest(null, null), listed.getId()).getSites().get(0);

        assertEquals(listed.getId(), site.getId());
        assertEquals("Engineering", site.getName());
        assertEquals("/sites/engineering", site.getPath());
        assertEquals("localhost", site.getHost());
    }

    @Test
    void requestsNamingASiteAreValidatedAsTheHostDoes() {
        Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
        // Each request that names a site must pass bean validation with no violations; the class
        // name is the failure message.
        List<Object> requests = List.of(collectionsRequest(tokens.getAccessToken(), tokens.getRefreshToken()), documentRequest("/Shared Documents/Roadmap.pptx"),
                new FilesRequest(BASE_URL, tokens.getAccessToken(), TENANT, CLIENT_ID, SCOPE, tokens.getRefreshToken(), CLIENT_SECRET, "/Shared Documents", ENGINEERING),
                foldersRequest());

        for (Object request : requests) {
            assertEquals(0, validator.validate(request).size(), request.getClass().getSimpleName());
        }
        // A CollectionsRequest without a site yields a violation on its site property.
        assertEquals("site", validator.validate(new CollectionsRequest(BASE_URL, null, tokens.getAccessToken(), TENANT, CLIENT_ID, SCOPE,
                tokens.getRefreshToken(), CLIENT_SECRET)).iterator().next().getPropertyPath().toString());
    }

    @Test
    void documentLibrariesLeaveOutIgnoredLibrariesAndListsWithoutTemplate() throws Exception {
        CollectionsResponse response = CONNECTOR.getCollections(collectionsRequest(tokens.getAccessToken(), tokens.getRefreshToken()));

        // Only these two libraries come back, in this order, and the first carries the site's
        // path.
        assertEquals(List.of("Projects", "Shared Documents"), response.getCollections().stream().map(Collection::getName).toList());
        assertEquals("/sites/engineering", response.getCollections().get(0).getPath());
    }

    @Test
    void foldersLeaveOutFormsUnderSharedDocuments() throws Exception {
        FoldersRequest request = foldersRequest();

        // Only Archive and Project Alpha come back from Shared Documents.
        assertEquals(List.of("Archive", "Project Alpha"), CONNECTOR.getFolders(request).getFolders().stream().map(Folder::getName).toList());
    }

    @Test
    void callsLeaveNoConnectionOpen() throws Exception {
        FoldersRequest request = foldersRequest();
        // Sockets are counted before the calls, so the test passes only if repeated calls leave no
        // extra socket open.
        long before = openSockets();

        for (int i = 0; i < 5; i++) {
            CONNECTOR.getFolders(request);
        }

        assertTrue(openSockets() <= before);
    }

    /**
     * Counts this process's file descriptors whose link names a socket, which works only where
     * /proc/self/fd exists, as on Linux.
     */
    private static long openSockets() throws IOException {
        try (Stream<Path> descriptors = Files.list(Path.of("/proc/self/fd"))) {
            return descriptors.filter(descriptor -> {
                try {
                    // A descriptor can close between listing and reading its link; it is then not
                    // counted.
                    return Files.readSymbolicLink(descriptor).toString().startsWith("socket:");
                } catch (IOException gone) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    void filesOfTheAcceptedKindsComeWithTheirHashes() throws Exception {
        FilesRequest request = new FilesRequest(BASE_URL, tokens.getAccessToken(), TENANT, CLIENT_ID, SCOPE, tokens.getRefreshToken(), CLIENT_SECRET, "/Shared Documents/Project Alpha", ENGINEERING);

        List<File> files = CONNECTOR.getFiles(request).getFiles();

        // Only these two files of the folder are listed, in this order.
        assertEquals(List.of("Legacy Notes.ppt", "Project Plan.pdf"), files.stream().map(File::getName).toList());
        for (File file : files) {
            // Each hash must equal the SHA-256 of the file's bytes on disk, and each file must
            // record its folder and the stub's host.
            assertEquals(sha256(data("/Shared Documents/Project Alpha/" + file.getName())), file.getHash());
            assertEquals("/Shared Documents/Project Alpha", file.getFilePath());
            assertEquals(HOST, file.getHost());
        }
    }

    @Test
    void documentBytesAreReadAndAMissingDocumentIsNotFound() throws Exception {
        assertArrayEquals(data("/Shared Documents/Roadmap.pptx"),
                CONNECTOR.getDocument(documentRequest("/Shared Documents/Roadmap.pptx")).getDocumentBytes());

        // A missing path fails with status 404 and the file-not-found message.
        ApiRequestException missing = assertThrows(ApiRequestException.class,
                () -> CONNECTOR.getDocument(documentRequest("/Shared Documents/Gone.pptx")));
        assertEquals(404, missing.getResponseCode());
        assertEquals(FileErrorDescriptionEnum.FILE_NOT_FOUND.getMessage(), missing.getErrorMessage());
    }

    @Test
    void fileHashIsTheHashOfItsBytes() throws Exception {
        // The hash the connector reports must equal the SHA-256 of the bytes on disk.
        assertEquals(sha256(data("/Shared Documents/Design Spec.docx")),
                CONNECTOR.getHash(documentRequest("/Shared Documents/Design Spec.docx")).getHash());
    }

    @Test
    void expiredAccessTokenIsRefreshedOnceAndTheNewTokensReturned() throws Exception {
        // Sleeps half a second past the token lifetime so that the access token has surely run
        // out.
        Thread.sleep(TOKEN_LIFETIME_SECONDS * 1000L + 500);

        CollectionsResponse refreshed = CONNECTOR.getCollections(collectionsRequest(tokens.getAccessToken(), tokens.getRefreshToken()));

        // The call still succeeds after expiry and returns both libraries.
        assertEquals(2, refreshed.getCollections().size());
        assertNotNull(refreshed.getAccessToken());
        // The call renews both tokens and returns the new ones with its answer.
        assertNotEquals(tokens.getAccessToken(), refreshed.getAccessToken());
        assertNotEquals(tokens.getRefreshToken(), refreshed.getRefreshToken());
        CollectionsResponse again = CONNECTOR.getCollections(collectionsRequest(refreshed.getAccessToken(), refreshed.getRefreshToken()));
        // With a valid token nothing is renewed, so the answer carries no access token.
        assertNull(again.getAccessToken());
    }

    @Test
    void starterCheckFindsTheConnector() throws Exception {
        // The private check is reached by reflection and must find the connector bean in the
        // context.
        Method check = DocumentConnectorStarterConfiguration.class.getDeclaredMethod("hasAtLeastOneImplementation");
        check.setAccessible(true);

        assertTrue((Boolean) check.invoke(CONTEXT.getBean(DocumentConnectorStarterConfiguration.class)));
    }
}
