package com.calvitra.connector.sharepoint.helper;

import com.calvitra.docrepostarter.requests.SearchRequest;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Helper class for building SharePoint search queries
 */
public class SearchQueryBuilder {
    
    /**
     * Results are sorted by docid ascending so the IndexDocId>lastDocId condition can page forward
     * without gaps or repeats.
     */
    private static final String DOC_ID_SORT = "[docid]:ascending";
    private static final String INDEX_DOC_ID_FORMAT = "IndexDocId>%s";
    private static final String DEFAULT_SEARCH_TEXT = "*";
    private static final String AUTHOR_QUERY_FORMAT = "Author:\"%s\"";
    private static final String TAG_FORMAT = "Tags:\"%s\"";
    private static final String DEFAULT_SELECT_PROPERTIES = "Title,Path,LastModifiedTime,UniqueId,SiteID,WebID,ListID,ContentTypeId," +
            "FileExtension,IsDocument,IsContainer,contentclass,Created,DocId";
    private static final String CONTENT_TYPE_FOLDER = "(IsContainer:true AND IsDocument:false)";
    private static final String CONTENT_TYPE_SITE = "(ContentClass:STS_Site OR ContentClass:STS_Web)";
    private static final String CONTENT_TYPE_DOCUMENT = "IsDocument:1";
    private static final String SHAREPOINT_SEARCH_QUERY_URL = "%s/_api/search/query?querytext='%s'&rowlimit=%d&sortlist='%s'&selectproperties='%s'";

    
    /**
     * Builds the full search URL. Every condition is ANDed. The query text is encoded, but
     * siteUrl, the row limit and the sort and select lists are inserted as given. A null filters
     * or paging argument throws.
     */
    public static String buildCustomSearchQuery(SearchRequest.SearchFilters filters,
                                                SearchRequest.SearchPaging paging,
                                                String siteUrl,
                                                String lastDocId) {
        List<String> typeQueries = buildTypeQueries(filters);
        // Type clauses are ORed inside their own parentheses so that the ANDed conditions apply to
        // every type together.
        String typeQueryCombined = "(" + String.join(" OR ", typeQueries) + ")";
        
        List<String> conditions = new ArrayList<>();
        conditions.add(typeQueryCombined);
        
        addFormattedCondition(conditions, filters.getAuthor(), AUTHOR_QUERY_FORMAT);
        
        addListCondition(conditions, filters.getTags(), tag -> String.format(TAG_FORMAT, tag));
        
        addDateRangeConditions(conditions, filters.getDateFrom(), filters.getDateTo());
        
        // Keyset paging: a null lastDocId requests the first page, otherwise only documents after
        // the last one seen are returned. This depends on the docid sort above.
        if (lastDocId != null) {
            conditions.add(String.format(INDEX_DOC_ID_FORMAT, lastDocId));
        }
        
        String query = String.join(" AND ", conditions);
        String encodedQuery = RequestHelper.encodeUriForSharepoint(query);
        
        return String.format(SHAREPOINT_SEARCH_QUERY_URL, 
                siteUrl, 
                encodedQuery, 
                paging.getLimit(), 
                DOC_ID_SORT,
                DEFAULT_SELECT_PROPERTIES);
    }
    
    private static List<String> buildTypeQueries(SearchRequest.SearchFilters filters) {
        // The search term goes in as a quoted phrase with the prefix wildcard inside, so its spaces
        // and operators stay text; double quotes, which a phrase cannot hold, are dropped.
        String searchTerm = isNotBlank(filters.getSearch()) ? "\"" + filters.getSearch().replace("\"", "") + "*\"" : DEFAULT_SEARCH_TEXT;
        List<String> typeQueries = new ArrayList<>();
        
        List<String> types = Optional.ofNullable(filters.getItemTypes()).orElse(Collections.emptyList());
        
        for (String type : types) {
            // Unrecognised type names are not rejected. They fall through to a plain file-name
            // prefix match, and each one adds another clause.
            switch (type.toLowerCase()) {
                case "sites" -> typeQueries.add(String.format("(%s AND Title:%s)", 
                        CONTENT_TYPE_SITE, searchTerm));
                case "folders" -> typeQueries.add(String.format("(%s AND FileName:%s)", 
                        CONTENT_TYPE_FOLDER, searchTerm));
                case "files" -> typeQueries.add(String.format("(%s AND FileName:%s)", 
                        CONTENT_TYPE_DOCUMENT, searchTerm));
                default -> typeQueries.add(String.format("(FileName:%s)", searchTerm));
            }
        }
        
        // If no types were specified, default to searching file names
        if (typeQueries.isEmpty()) {
            // Like the per-type clauses, a search term is matched as a prefix. A blank search gives
            // "(FileName:*)".
            typeQueries.add(String.format("(FileName:%s)", searchTerm));
        }
        
        return typeQueries;
    }
    
    /**
     * Blank or null values add nothing rather than an empty condition.
     */
    private static void addFormattedCondition(List<String> conditions, String value, String format) {
        if (isNotBlank(value)) {
            conditions.add(String.format(format, value));
        }
    }
    
    /**
     * A document matches if either its Created or its LastModifiedTime falls in the range, because
     * the two clauses are ORed.
     */
    private static void addDateRangeConditions(List<String> conditions, OffsetDateTime startDate, OffsetDateTime endDate) {
        if (startDate == null && endDate == null) {
            return;
        }
        
        List<String> dateConditions = new ArrayList<>();
        if (startDate != null && endDate != null) {
            // If endDate is a date without a time (like 2025-04-15), it effectively refers to the start of that day (2025-04-15T00:00:00Z).
            // To ensure the selected end date is fully included, we need to capture all documents created or modified *during* that day.
            OffsetDateTime adjustedEndDate = endDate.plusDays(1);
            // Both bounds are inclusive, and the upper bound is the day after endDate. For
            // example, 2025-04-01 to 2025-04-15T00:00Z becomes Created<=2025-04-16T00:00Z. An end
            // value that already carries a time is still pushed forward by a full day.
            dateConditions.add(String.format("(Created>=%s AND Created<=%s)", startDate, adjustedEndDate));
            dateConditions.add(String.format("(LastModifiedTime>=%s AND LastModifiedTime<=%s)", startDate, adjustedEndDate));
        } else if (startDate != null) {
            // An open end means there is no upper limit on either date field.
            dateConditions.add(String.format("(Created>=%s)", startDate));
            dateConditions.add(String.format("(LastModifiedTime>=%s)", startDate));
        } else {
            // If endDate is a date without a time (like 2025-04-15), it effectively refers to the start of that day (2025-04-15T00:00:00Z).
            // To ensure the selected end date is fully included, we need to capture all documents created or modified *during* that day.
            OffsetDateTime adjustedEndDate = endDate.plusDays(1);
            // With no start date, only the upper bound applies. It is still extended by one day.
            dateConditions.add(String.format("(Created<=%s)", adjustedEndDate));
            dateConditions.add(String.format("(LastModifiedTime<=%s)", adjustedEndDate));
        }
        
        conditions.add("(" + String.join(" OR ", dateConditions) + ")");
    }
    

    /**
     * The mapper's output is filtered for blanks, so a list whose items all map to blank strings
     * adds no condition.
     */
    private static <T> void addListCondition(List<String> conditions, List<T> items, Function<T, String> mapper) {
        if (items == null || items.isEmpty()) {
            return;
        }
        
        String query = items.stream()
                .map(mapper)
                .filter(SearchQueryBuilder::isNotBlank)
                .collect(Collectors.joining(" OR "));
        
        // Prevents an empty "()" group when every mapped item is blank.
        if (!query.isEmpty()) {
            conditions.add("(" + query + ")");
        }
    }
    
    private static boolean isNotBlank(String str) {
        return str != null && !str.isBlank();
    }
}
