/*
 * Exercises the connector's search against the stub server. Each test signs in afresh, builds a
 * SearchRequest from filters and paging, and checks the returned items by name and concrete type.
 * The cases cover prefix matching and the JSON form that results take when written and read back.
 * They also cover date, author and type filters, the marking of pinned sites, and paging by a
 * start row carried from one answer to the next. One case feeds a handwritten search answer
 * straight to JsonHelper instead of going through the server.
 */
package com.calvitra.connector.sharepoint;

import static com.calvitra.connector.sharepoint.SharePointStandIn.BASE_URL;
import static com.calvitra.connector.sharepoint.SharePointStandIn.CLIENT_ID;
import static com.calvitra.connector.sharepoint.SharePointStandIn.CLIENT_SECRET;
import static com.calvitra.connector.sharepoint.SharePointStandIn.CONNECTOR;
import static com.calvitra.connector.sharepoint.SharePointStandIn.HOST;
import static com.calvitra.connector.sharepoint.SharePointStandIn.SCOPE;
import static com.calvitra.connector.sharepoint.SharePointStandIn.TENANT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvitra.connector.sharepoint.helper.JsonHelper;
import com.calvitra.docrepostarter.dto.SearchCollection;
import com.calvitra.docrepostarter.dto.SearchFile;
import com.calvitra.docrepostarter.dto.SearchFolder;
import com.calvitra.docrepostarter.dto.SearchItem;
import com.calvitra.docrepostarter.dto.SearchSite;
import com.calvitra.docrepostarter.requests.SearchRequest;
import com.calvitra.docrepostarter.requests.SearchRequest.SearchFilters;
import com.calvitra.docrepostarter.requests.SearchRequest.SearchPaging;
import com.calvitra.docrepostarter.requests.SitesRequest;
import com.calvitra.docrepostarter.responses.AccessTokenResponse;
import com.calvitra.docrepostarter.responses.SearchResponse;
import com.calvitra.docrepostarter.responses.Site;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

/**
 * J10: DocumentConnector.search against the SharePoint stand-in.
 */
class SearchTest {

    private AccessTokenResponse tokens;

    /**
     * Fresh tokens for every test, so no test depends on tokens left by another test or expired
     * during an earlier one.
     */
    @BeforeEach
    void signIn() throws Exception {
        tokens = SharePointStandIn.signIn();
    }

    /**
     * Builds a request with the base URL in both URL slots; a null offset asks for the first page.
     */
    private SearchRequest request(SearchFilters filters, String offset, int limit) {
        return new SearchRequest(BASE_URL, TENANT, CLIENT_ID, SCOPE, CLIENT_SECRET, filters,
                SearchPaging.builder().offset(offset).limit(limit).build(), BASE_URL, tokens.getRefreshToken(), tokens.getAccessToken());
    }

    private SearchResponse search(List<Site> pinned, SearchFilters filters, String offset, int limit) throws Exception {
        return CONNECTOR.search(pinned, request(filters, offset, limit));
    }

    /**
     * Maps each result's name to its runtime class; Collectors.toMap throws on a repeated name, so
     * a duplicate hit fails the test.
     */
    private static Map<String, Class<?>> typesByName(SearchResponse response) {
        return response.getResults().stream().collect(Collectors.toMap(SearchItem::getName, Object::getClass));
    }

    @Test
    void filesAndFoldersAreFoundAndTyped() throws Exception {
        // Only files and folders are asked for, yet the library Projects comes back typed as a
        // SearchCollection, apart from the folder and file hits.
        SearchResponse response = search(List.of(), SearchFilters.builder().search("Project").itemTypes(List.of("files", "folders")).build(), null, 10);

        assertEquals(Map.of("Projects", SearchCollection.class, "Project Alpha", SearchFolder.class,
                "Project Charter.pdf", SearchFile.class, "Project Plan.pdf", SearchFile.class, "Project Brief.docx", SearchFile.class),
                typesByName(response));
        // Every file hit must carry a hash; the file's name is the failure message.
        for (SearchItem item : response.getResults()) {
            if (item instanceof SearchFile file) {
                assertNotNull(file.getHash(), file.getName());
            }
        }
        SearchFolder folder = (SearchFolder) response.getResults().stream().filter(SearchFolder.class::isInstance).findFirst().orElseThrow();
        // The folder's location is split into the site path and the path inside the site.
        assertEquals("/sites/engineering", folder.getSitePath());
        assertEquals("/Shared Documents/Project Alpha", folder.getFilePath());
    }

    @Test
    void aTermWithASpaceIsMatchedAsOnePrefix() throws Exception {
        // The term with a space is matched as one prefix, so Project Charter.pdf and Project
        // Brief.docx drop out and only one file remains.
        SearchResponse response = search(List.of(), SearchFilters.builder().search("Project Pl").itemTypes(List.of("files")).build(), null, 10);

        assertEquals(List.of("Project Plan.pdf"), response.getResults().stream().map(SearchItem::getName).toList());
    }

    @Test
    void resultsAreReadBackAsTheHostWroteThem() throws Exception {
        List<SearchItem> results = search(List.of(), SearchFilters.builder().search("Project").itemTypes(List.of("files", "folders")).build(), null, 10).getResults();
        ObjectMapper mapper = Jackson2ObjectMapperBuilder.json().build();

        // The list is written through the SearchItem list type, and the read uses that same type
        // to rebuild each item.
        String json = mapper.writerFor(new TypeReference<List<SearchItem>>() { }).writeValueAsString(results);
        List<SearchItem> read = mapper.readValue(json, new TypeReference<List<SearchItem>>() { });

        // Splitting on the quoted key type gives one piece more than the number of occurrences, so
        // this asserts exactly one type key per item.
        assertEquals(results.size(), json.split("\"type\"").length - 1);
        for (int i = 0; i < results.size(); i++) {
            assertEquals(results.get(i).getClass(), read.get(i).getClass());
            assertEquals(results.get(i).getType(), read.get(i).getType());
            assertTrue(results.get(i).getLastModified().isEqual(read.get(i).getLastModified()));
        }
    }

    @Test
    void anUndatedHitIsLeftOutOfADateFilteredSearch() throws Exception {
        // A one-row search answer for a folder whose LastModifiedTime is JSON null, parsed
        // directly by JsonHelper without going through the server.
        String answer = "{\"d\":{\"query\":{\"PrimaryQueryResult\":{\"RelevantResults\":{\"TotalRows\":1,\"Table\":{\"Rows\":{\"results\":[{\"Cells\":{\"results\":["
                + "{\"Key\":\"Title\",\"Value\":\"Project Alpha\"},{\"Key\":\"IsDocument\",\"Value\":\"false\"},{\"Key\":\"LastModifiedTime\",\"Value\":null},"
                + "{\"Key\":\"Path\",\"Value\":\"https://" + HOST + "/sites/engineering/Shared Documents/Project Alpha\"}]}}]}}}}}}}";
        SearchFilters filters = SearchFilters.builder().itemTypes(List.of("folders")).dateFrom(OffsetDateTime.parse("2025-01-01T00:00Z")).build();

        // With a lower date bound set, the undated folder is dropped and the result is an empty
        // list rather than an error.
        assertEquals(List.of(), new JsonHelper().extractSearchItems(answer, request(filters, null, 10), List.of()));
    }

    @Test
    void siteSearchMarksThePinnedSite() throws Exception {
        // The site is taken from a two-per-page listing so that it carries the id the server gives
        // it.
        Site engineering = CONNECTOR.getPaginatedSites(new SitesRequest(BASE_URL, tokens.getAccessToken(), BASE_URL, TENANT, CLIENT_ID, SCOPE,
                tokens.getRefreshToken(), CLIENT_SECRET, 2, null)).getSites().get(0);

        SearchResponse response = search(List.of(engineering), SearchFilters.builder().itemTypes(List.of("sites")).build(), null, 10);

        Map<String, Boolean> pinnedByName = response.getResults().stream()
                .collect(Collectors.toMap(SearchItem::getName, item -> ((SearchSite) item).isPinned()));
        // Only the site passed as pinned is marked; with no search term all three sites come back.
        assertEquals(Map.of("Engineering", true, "Marketing", false, "Finance", false), pinnedByName);
    }

    @Test
    void authorAndDateFiltersNarrowTheHits() throws Exception {
        SearchFilters byAuthor = SearchFilters.builder().author("Omar Diaz").itemTypes(List.of("files")).build();
        assertEquals(Map.of("Roadmap.pptx", SearchFile.class, "Project Brief.docx", SearchFile.class,
                "Brand Guide.pdf", SearchFile.class, "Spring Launch.pptx", SearchFile.class), typesByName(search(List.of(), byAuthor, null, 10)));

        // Adding a date range to the author filter keeps only the two files modified inside that
        // range.
        SearchFilters byAuthorAndDate = SearchFilters.builder().author("Omar Diaz").itemTypes(List.of("files"))
                .dateFrom(OffsetDateTime.parse("2025-06-01T00:00Z")).dateTo(OffsetDateTime.parse("2025-12-31T00:00Z")).build();
        assertEquals(Map.of("Project Brief.docx", SearchFile.class, "Brand Guide.pdf", SearchFile.class),
                typesByName(search(List.of(), byAuthorAndDate, null, 10)));
    }

    @Test
    void secondPageFollowsTheFirstWithoutRepeats() throws Exception {
        SearchFilters filters = SearchFilters.builder().search("Project").itemTypes(List.of("files")).build();

        // With a limit of two, the first page holds two of the three Project files and reports
        // that more are to come.
        SearchResponse first = search(List.of(), filters, null, 2);
        assertEquals(List.of("Project Charter.pdf", "Project Plan.pdf"), first.getResults().stream().map(SearchItem::getName).toList());
        assertTrue(first.getPagination().isHasMore());

        // The next start row from the first answer is passed as the offset; the second page holds
        // the remaining file and reports no more.
        SearchResponse second = search(List.of(), filters, first.getPagination().getNextStartRow(), 2);
        assertEquals(List.of("Project Brief.docx"), second.getResults().stream().map(SearchItem::getName).toList());
        assertFalse(second.getPagination().isHasMore());
    }
}
