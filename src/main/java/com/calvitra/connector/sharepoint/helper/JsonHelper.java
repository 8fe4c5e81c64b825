/*
 * Turns SharePoint JSON responses into the connector's DTOs and adds file hashes to search
 * results. List mappers parse the whole payload, pass each element to a single-item mapper, drop
 * null or ignored results and sort the rest case-insensitively by name. extractSearchItems reads
 * each search row into a key/value map, classifies it with determineItemType and filters it by the
 * requested types and date range. It builds typed search items and groups file rows by site. Each
 * group then runs as a parallel task that fetches hashes and writes them into the SearchFile
 * objects already in the result list, and the method waits for all tasks before returning.
 */
package com.calvitra.connector.sharepoint.helper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.connector.sharepoint.exception.SharePointPathException;
import com.calvitra.connector.sharepoint.util.JsonUtil;
import com.calvitra.docrepostarter.dto.SearchCollection;
import com.calvitra.docrepostarter.dto.SearchFile;
import com.calvitra.docrepostarter.dto.SearchFolder;
import com.calvitra.docrepostarter.dto.SearchItem;
import com.calvitra.docrepostarter.dto.SearchSite;
import com.calvitra.docrepostarter.requests.FilesRequest;
import com.calvitra.docrepostarter.requests.SearchRequest;
import com.calvitra.docrepostarter.responses.AccessTokenResponse;
import com.calvitra.docrepostarter.responses.Collection;
import com.calvitra.docrepostarter.responses.File;
import com.calvitra.docrepostarter.responses.Folder;
import com.calvitra.docrepostarter.responses.Site;
import com.calvitra.docrepostarter.responses.SitesResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless apart from the shared logger: each call creates its own ObjectMapper or JSONObject, so
 * one instance can serve many requests. The only shared mutable data is the per-call map of
 * SearchFile objects that the hash tasks write into.
 */
@SuppressWarnings("java:S1192")
public class JsonHelper {

  private static final Logger LOGGER = LoggerFactory.getLogger(JsonHelper.class);
  public static final String RESULTS = "results";
  public static final String METADATA = "__metadata";
  public static final String ID = "id";
  public static final String URI = "uri";
  public static final String TYPE = "type";
  public static final String UNIQUE_ID = "UniqueId";
  public static final String NAME = "Name";
  public static final String ETAG = "ETag";
  public static final String CONTENT_TAG = "ContentTag";
  public static final String SERVER_RELATIVE_URL = "ServerRelativeUrl";
  private static final String FIELD_TITLE = "Title";
  private static final String FIELD_RANK = "Rank";
  private static final String FIELD_PATH = "Path";
  private static final String FIELD_WEB_ID = "WebID";
  private static final String FIELD_SITE_ID = "SiteID";
  private static final String FIELD_FILE_EXTENSION = "FileExtension";
  private static final String FIELD_IS_DOCUMENT = "IsDocument";

  private static final String FIELD_IS_CONTAINER = "IsContainer";
  private static final String FIELD_CONTENT_CLASS = "contentclass";
  private static final String FIELD_UNIQUE_ID = "UniqueId";
  private static final String FIELD_LIST_ID = "ListID";
  private static final String FIELD_LAST_MODIFIED_TIME = "LastModifiedTime";
  private static final String FIELD_CREATED = "Created";
  private static final String FIELD_DOC_ID = "DocId";
  private static final String CONTENT_CLASS_ITEM_DOC_LIBRARY = "STS_ListItem_DocumentLibrary";
  private static final String CONTENT_CLASS_SITE = "STS_Site";
  private static final String CONTENT_CLASS_WEB = "STS_Web";
  private static final String TYPE_FILE = "file";
  private static final String TYPE_SITE = "site";
  private static final String TYPE_FOLDER = "folder";
  private static final String TYPE_COLLECTION = "collection";
  public static final String SOURCE = "Sharepoint";
  /**
   * Entries are lowercase and include the leading dot, so callers lowercase the name or extension
   * and add the dot before matching against this list.
   */
  private static final List<String> ACCEPTED_FILE_EXTENSIONS = Arrays.asList(".docx", ".pdf", ".pptx", ".ppt");
  /**
   * Matched as a substring of a site's path, so any site whose path contains this segment is
   * skipped, wherever the segment appears.
   */
  private static final List<String> SITES_IGNORE_LIST = List.of("/personal/");
  private static final List<String> FOLDERS_IGNORE_LIST = List.of("Forms");
  /**
   * mapJsonToCollections requires an exact match on the collection name, while isValidCollection
   * only needs one of these strings to appear somewhere in the row's path.
   */
  private static final List<String> DOCUMENT_COLLECTION_IGNORE_LIST = Arrays.asList("Forms", "SiteAssets", "SiteCollectionDocuments", "Translation Packages");


  public AccessTokenResponse mapJsonToConnectorAuth(String json) throws JsonProcessingException {
    // Turning off FAIL_ON_UNKNOWN_PROPERTIES lets extra fields in the token response pass without
    // error; only the properties AccessTokenResponse declares are bound.
    ObjectMapper mapper = new ObjectMapper().configure(
        DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    return mapper.readValue(json, AccessTokenResponse.class);
  }


  public SitesResponse.Pagination mapJsonToPagination(String json) throws IOException {

    ObjectMapper objectMapper = new ObjectMapper();
    JsonNode root = objectMapper.readTree(json);

    // A missing or JSON-null next link both mean this is the last page, so the Pagination carries
    // a null token.
    JsonNode nextLinkNode = root.get("@odata.nextLink");
    if (nextLinkNode == null || nextLinkNode.isNull()) {
      return new SitesResponse.Pagination(null);
    }

    String nextLink = nextLinkNode.asText();
    // The link is decoded before matching, so the token comes out in plain form. For example,
    // "...?$top=5&$skiptoken=ab%3D" decodes to "...$skiptoken=ab=" and yields "ab=". The match
    // stops at the next '&'.
    String decodedUrl = URLDecoder.decode(nextLink, StandardCharsets.UTF_8);
    Pattern pattern = Pattern.compile("[&?]\\$skiptoken=([^&]+)");
    Matcher matcher = pattern.matcher(decodedUrl);
    if (!matcher.find()) {
      return new SitesResponse.Pagination(null);
    }

    String skipToken = matcher.group(1);
    return new SitesResponse.Pagination(skipToken);
  }

  public List<Site> mapJsonToSites(String json) throws IOException {
    ObjectMapper objectMapper = new ObjectMapper();
    JsonNode root = objectMapper.readTree(json);

    List<Site> sites = new ArrayList<>();
    JsonNode valueArray = root.get("value");
    if (valueArray != null && valueArray.isArray()) {
      for (JsonNode siteNode : valueArray) {
        // Each element is serialised back to a string so that mapJsonToSite can be reused. A site
        // in the ignore list comes back as null and is skipped, but an IOException from any one
        // element aborts the whole list.
        String siteJson = siteNode.toString();
        Site site = mapJsonToSite(siteJson);
        if (site != null) {
          sites.add(site);
        }
      }
    }
    return sites;
  }

  public Site mapJsonToSite(String json) throws IOException {
    ObjectMapper objectMapper = new ObjectMapper();
    JsonNode root = objectMapper.readTree(json);

    // path() never returns null, so a missing field gives an empty string rather than an exception
    // at this point.
    String id = root.path("id").asText();
    String name = root.path("title").asText();

    String webUrl = root.path("webUrl").asText();
    String lastModifiedRaw = root.path("lastModifiedDateTime").asText();

    try {
      URI uri = new URI(webUrl);
      final String host = uri.getHost();
      final String path = uri.getPath();

      // The ignore check runs before the date is parsed, so an ignored site is dropped even if its
      // date is missing or malformed.
      if (SITES_IGNORE_LIST.stream().anyMatch(path::contains)) {
        return null;
      }

      // A missing lastModifiedDateTime yields "", which Instant.parse rejects. That failure, like
      // a bad URI, ends up as the IOException below.
      Instant lastModified = Instant.parse(lastModifiedRaw);

      return new Site(path, name, host, id, lastModified, false);
    } catch (Exception e) {
      LOGGER.error("Error parsing URI or creating site: {}", e.getMessage(), e);
      throw new IOException("Error parsing URI or creating site", e);
    }
  }


  public List<File> mapJsonToFiles(String json, FilesRequest filesRequest) {
    List<File> fileList = new ArrayList<>();

    JSONObject jsonObject = new JSONObject(json);
    // Expects the verbose OData shape {"d":{"results":[...]}}. A missing "d" or "results" throws
    // JSONException to the caller.
    JSONArray resultsArray = jsonObject.getJSONObject("d").getJSONArray(RESULTS);

    for (Object result : resultsArray) {
      JSONObject resultJsonObject = (JSONObject) result;
      File file = mapJsonToFile(resultJsonObject, filesRequest);

      if (file == null) {
        continue;
      }

      // This second extension check matches on the lowercased name's ending; mapJsonToFile has
      // already returned null for names without an accepted extension.
      if (ACCEPTED_FILE_EXTENSIONS.stream().anyMatch(file.getName().toLowerCase()::endsWith)) {
        fileList.add(file);
      }
    }

    fileList.sort(Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));

    return fileList;
  }

  public static List<List<File>> splitToBatches(List<File> list, int batchSize) {
    // Walks start indices 0, batchSize, 2*batchSize and so on while below the size, and copies
    // each sub-list so later changes to the source list cannot affect a batch. With 5 items and
    // batchSize 2 this gives [0,2), [2,4) and [4,5). The index only advances when batchSize is
    // positive.
    return IntStream.iterate(0, i -> i < list.size(), i -> i + batchSize)
        .mapToObj(i -> new ArrayList<>(list.subList(i, Math.min(i + batchSize, list.size()))))
        .collect(Collectors.toList());
  }

  public File mapJsonToFile(JSONObject resultsObject, FilesRequest filesRequest) {
    JSONObject resultsMetadata = resultsObject.getJSONObject(METADATA);
    // The metadata id and uri are form-encoded first, so that characters such as spaces or quotes
    // do not make URI.create throw; the resulting URI holds the encoded text.
    URI id = java.net.URI.create(URLEncoder.encode(resultsMetadata.getString(ID)));
    URI uri = java.net.URI.create(URLEncoder.encode(resultsMetadata.getString(URI)));

    String type = resultsMetadata.getString(TYPE);
    // UUID.fromString throws IllegalArgumentException if UniqueId is not in UUID form, and that
    // exception reaches the caller of mapJsonToFiles.
    UUID uniqueId = UUID.fromString(resultsObject.getString(UNIQUE_ID));
    String name = resultsObject.getString(NAME);
    String eTag = resultsObject.getString(ETAG);
    String contentTag = resultsObject.getString(CONTENT_TAG);
    String serverRelativeUrl = resultsObject.getString(SERVER_RELATIVE_URL);

    String host = filesRequest.getSite().getHost();

    if (name.contains(".")) {
      // Takes the text from the last dot, so "a.b.DOCX" gives ".DOCX", which is lowercased to
      // ".docx" and accepted. A name without any dot returns null in the else branch.
      String filenameExtension = name.substring(name.lastIndexOf("."));
      return ACCEPTED_FILE_EXTENSIONS.contains(filenameExtension.toLowerCase()) ?
          File.builder()
              .id(id)
              .uri(uri)
              .type(type)
              .uniqueId(uniqueId)
              .name(name)
              .eTag(eTag)
              .contentTag(contentTag)
              .serverRelativeUrl(serverRelativeUrl)
              .sitePath(filesRequest.getSite().getPath())
              .filePath(filesRequest.getPath())
              .source(SOURCE)
              .host(host)
              .build() : null;
    } else {
      return null;
    }
  }

  public List<Collection> mapJsonToCollections(String json, String sitePath) {
    List<Collection> collectionList = new ArrayList<>();

    JSONObject jsonObject = new JSONObject(json);
    // Collects every DocumentTemplateUrl value that JsonUtil finds in the response. Each one is a
    // template path under a library, from which the library name is taken.
    List<String> collectionPathList = JsonUtil.getValuesInObject(jsonObject, "DocumentTemplateUrl");

    for (String collectionPath : collectionPathList) {
      Collection collection = mapJsonToCollection(collectionPath, sitePath);
      if (collection == null) {
        continue;
      }

      // Exact, case-sensitive comparison, so "Forms" is skipped but "My Forms" is kept.
      if (DOCUMENT_COLLECTION_IGNORE_LIST.stream().anyMatch(collection.getName()::equals)) {
        continue;
      }

      collectionList.add(collection);
    }

    collectionList.sort(Comparator.comparing(Collection::getName, String.CASE_INSENSITIVE_ORDER));

    return collectionList;
  }

  public Collection mapJsonToCollection(String collectionPath, String sitePath) {
    // The site path is quoted so that regex characters in it are taken literally. The lazy group
    // takes the first segment after the site. For example, "/sites/HR/Shared
    // Documents/Forms/t.dotx" with site "/sites/HR" gives "Shared Documents". A template path with
    // no further '/' after that segment, or one not under the site, gives null.
    String regex = "^" + Pattern.quote(sitePath) + "/(.*?)/";
    Pattern pattern = Pattern.compile(regex);
    Matcher matcher = pattern.matcher(collectionPath);
    return matcher.find() ? Collection.builder().path(sitePath).name(matcher.group(1)).build() : null;
  }

  public List<Folder> mapJsonToFolders(String json, String path) throws IOException {
    List<Folder> folderList = new ArrayList<>();
    try {

      JSONObject jsonObject = new JSONObject(json);
      JSONObject dataObject = jsonObject.getJSONObject("d");
      JSONArray resultsArray = dataObject.getJSONArray(RESULTS);

      for (int i = 0; i < resultsArray.length(); i++) {
        JSONObject folderObject = resultsArray.getJSONObject(i);

        // optString with a null fallback means entries without a Name are skipped by both branches
        // below, not turned into folders.
        String name = folderObject.optString(NAME, null);

        // The ignore list is applied only when listing inside a path ending in "Shared Documents".
        // It is a substring test, so a folder named "Old Forms" is dropped there as well.
        if (name != null && path.endsWith("Shared Documents")) {
          if (FOLDERS_IGNORE_LIST.stream().anyMatch(name::contains)) {
            continue;
          }
          folderList.add(new Folder(name));
        } else if (name != null) {
          folderList.add(new Folder(name));
        }
      }

    } catch (Exception e) {
      LOGGER.error("Error parsing JSON in mapJsonToFolders: {}", e.getMessage(), e);
      throw new IOException("Error parsing JSON in mapJsonToFolders", e);
    }

    folderList.sort(Comparator.comparing(Folder::getName, String.CASE_INSENSITIVE_ORDER));

    return folderList;
  }

  /**
   * Extracts search items from JSON data and calculates document hashes in batches.
   *
   * @param json JSON data from search API
   * @param searchRequest Original search request with authentication details
   * @param pinnedSites List of pinned sites for marking favorites
   * @return List of search items with hash values for documents
   */
  public List<SearchItem> extractSearchItems(String json, SearchRequest searchRequest, List<Site> pinnedSites) throws IOException {
    ObjectMapper objectMapper = new ObjectMapper();
    JsonNode root = objectMapper.readTree(json);
    final String host = UrlHelper.extractHostFromSiteUrl(searchRequest.getSiteUrl());

    // path() returns a missing node instead of null, so a response without rows yields an empty
    // iteration and an empty result list.
    JsonNode rows = extractRowsFromJson(root);
    // When "folders" is requested, "collections" is added as well, so library rows appear along
    // with folders.
    Set<String> allowedTypes = buildAllowedTypesSet(
        searchRequest.getFilters().getItemTypes());

    List<SearchItem> searchItems = new ArrayList<>();
    Map<Site, List<DocumentInfo>> documentsBySite = new HashMap<>();
    Map<String, SearchFile> documentsNeedingHash = new HashMap<>();

    for (JsonNode row : rows) {
      Map<String, String> cellMap = buildCellMap(row);
      // The date is computed before filtering because the range check needs it; a row whose type
      // is UNKNOWN is dropped whatever its date.
      ItemType itemType = determineItemType(cellMap);

      OffsetDateTime lastModified = parseLastModifiedTime(
          cellMap.get(FIELD_LAST_MODIFIED_TIME),
          cellMap.get(FIELD_CREATED)
      );

      if (itemType == ItemType.UNKNOWN ||
          !allowedTypes.contains(itemType.stringValue) ||
          !isWithinDateRange(lastModified, searchRequest.getFilters())) {
        continue;
      }

      processSearchItem(itemType, cellMap, host, lastModified, pinnedSites,
          searchItems, documentsBySite, documentsNeedingHash);
    }

    // Hashes are requested only when at least one file row was kept, so searches returning only
    // sites or folders make no hash requests.
    if (!documentsBySite.isEmpty()) {
      computeHashesInBatches(documentsBySite, documentsNeedingHash, searchRequest);
    }

    return searchItems;
  }

  // The end date is inclusive of the whole following day
  private boolean isWithinDateRange(OffsetDateTime lastModified, SearchRequest.SearchFilters filters) {
    OffsetDateTime startDate = filters.getDateFrom();
    OffsetDateTime endDate = filters.getDateTo();

    // A null lastModified reaches here when both LastModifiedTime and Created were missing or
    // unparsable; such an undated row is outside any range that has a bound set.
    boolean afterStart = startDate == null || lastModified != null && !lastModified.isBefore(startDate);
    // isAfter is strict, so a time exactly one day after endDate still counts as inside. The same
    // rule on isBefore keeps a time exactly at startDate.
    boolean beforeEnd = endDate == null || lastModified != null && !lastModified.isAfter(endDate.plusDays(1));

    return afterStart && beforeEnd;
  }

  private void processSearchItem(ItemType itemType, Map<String, String> cellMap,
      String host, OffsetDateTime lastModified, List<Site> pinnedSites,
      List<SearchItem> results,
      Map<Site, List<DocumentInfo>> documentsBySite,
      Map<String, SearchFile> documentsNeedingHash) {

    String path = cellMap.getOrDefault(FIELD_PATH, "");
    // The singular type name is passed to UrlHelper and is different from ItemType.stringValue,
    // which holds the plural form used by the request filters.
    String itemTypeStr = getItemTypeString(itemType);

    try {
      // Extract path components
      UrlHelper.SharePointPath sharePointPath = UrlHelper.extractSharePointPathComponents(path, itemTypeStr);

      SearchItem searchItem = switch (itemType) {
        case FILE -> {
          SearchFile document = createSearchDocument(cellMap, sharePointPath, host, lastModified);

          // Store document by site for batch processing
          String sitePath = sharePointPath.sitePath();
          String filePath = sharePointPath.filePath();
          String fileName = sharePointPath.name();

          // The Site has only a path and host. Files from different rows end up in one batch only
          // when these Site keys compare equal.
          Site site = new Site(sitePath, null, host);

          // Store document info with its path to find it later when updating the hash
          documentsBySite.computeIfAbsent(site, k -> new ArrayList<>())
              .add(new DocumentInfo(filePath, document.getId(), fileName));
          // The document is put both into the results and into this map under the same instance,
          // so a hash set later through the map shows up in the returned list.
          documentsNeedingHash.put(document.getId(), document);

          yield document;
        }
        case SITE -> createSearchSite(cellMap, sharePointPath, host, lastModified, pinnedSites);
        case FOLDER -> createSearchFolder(cellMap, sharePointPath, host, lastModified);
        case COLLECTION -> createSearchCollection(cellMap, sharePointPath, host, lastModified);
        default -> null;
      };

      if (searchItem != null) {
        results.add(searchItem);
      }

    } catch (SharePointPathException e) {
      LOGGER.error("Error processing {} path: {}", itemTypeStr, path, e);
    }
  }

  private String getItemTypeString(ItemType itemType) {
    return switch (itemType) {
      case FILE -> TYPE_FILE;
      case SITE -> TYPE_SITE;
      case FOLDER -> TYPE_FOLDER;
      case COLLECTION -> TYPE_COLLECTION;
      // UNKNOWN rows are filtered out before processSearchItem, so this branch only gives the
      // empty string if that filter changes.
      default -> "";
    };
  }

  private void computeHashesInBatches(Map<Site, List<DocumentInfo>> documentsBySite,
      Map<String, SearchFile> documentsNeedingHash,
      SearchRequest searchRequest) {

    // Each call creates its own processor. Tasks are built per site, handed over together, and
    // their futures are then awaited, so no batch outlives this call.
    ParallelTaskProcessor processor = new ParallelTaskProcessor();

    List<Callable<Void>> batchTasks = createBatchTasks(documentsBySite, documentsNeedingHash, searchRequest);

    List<Future<Void>> futures = processor.processTasksAndWait(batchTasks);

    waitForFutureCompletion(futures);
  }

  private List<Callable<Void>> createBatchTasks(Map<Site, List<DocumentInfo>> documentsBySite,
      Map<String, SearchFile> documentsNeedingHash,
      SearchRequest searchRequest) {
    List<Callable<Void>> batchTasks = new ArrayList<>();

    for (Map.Entry<Site, List<DocumentInfo>> entry : documentsBySite.entrySet()) {
      Site site = entry.getKey();
      List<DocumentInfo> documents = entry.getValue();

      batchTasks.add(createBatchTask(site, documents, documentsNeedingHash, searchRequest));
    }

    return batchTasks;
  }

  private Callable<Void> createBatchTask(Site site,
      List<DocumentInfo> documents,
      Map<String, SearchFile> documentsNeedingHash,
      SearchRequest searchRequest) {
    // The task catches every exception and always returns null, so a failing site leaves its
    // documents with a null hash instead of failing the future.
    return () -> {
      try {
        processBatchForSite(site, documents, documentsNeedingHash, searchRequest);
      } catch (Exception e) {
        LOGGER.error("Error processing batch for site {}: {}", site.getPath(), e.getMessage(), e);
      }
      return null;
    };
  }

  private void waitForFutureCompletion(List<Future<Void>> futures) {
    for (Future<Void> future : futures) {
      try {
        // Blocks until every site batch has finished so all hashes are set before
        // extractSearchItems returns; an interruption is logged, the thread's interrupt flag is
        // restored and the waiting stops.
        future.get(); // Wait for completion of each task
      } catch (InterruptedException | ExecutionException e) {
        // An ExecutionException is logged and the loop carries on to the remaining futures; only
        // an interruption stops the waiting early.
        LOGGER.error("Error waiting for batch completion: {}", e.getMessage(), e);
        if (e instanceof InterruptedException) {
          Thread.currentThread().interrupt();
          return;
        }
      }
    }
  }

  private void processBatchForSite(Site site, List<DocumentInfo> documents,
      Map<String, SearchFile> documentsNeedingHash,
      SearchRequest searchRequest) {
    FilesRequest filesRequest = createFilesRequest(site, searchRequest);

    List<File> files = convertDocumentsToFiles(documents, site);
    if (files.isEmpty()) {
      // Reached when every document failed to convert, since convertDocumentsToFiles drops those
      // as null.
      LOGGER.warn("No valid files to process for site {}", site.getPath());
      return;
    }

    try {
      processFilesAndUpdateHashes(filesRequest, files, documentsNeedingHash, searchRequest, site);
    } catch (Exception e) {
      LOGGER.error("Error processing batch request for site {}: {}",
          site.getPath(), e.getMessage(), e);
    }
  }

  private FilesRequest createFilesRequest(Site site, SearchRequest searchRequest) {
    return new FilesRequest(
        searchRequest.getSharepointUrl(),
        searchRequest.getAccessToken(),
        searchRequest.getTenantId(),
        searchRequest.getClientId(),
        searchRequest.getScope(),
        searchRequest.getRefreshToken(),
        searchRequest.getClientSecret(),
        "",
        site
    );
  }

  private List<File> convertDocumentsToFiles(List<DocumentInfo> documents, Site site) {
    return documents.stream()
        .map(docInfo -> {
          try {
            // Encode the search document ID so it can be carried as a URI
            URI id = java.net.URI.create(
                URLEncoder.encode(docInfo.documentId(), StandardCharsets.UTF_8.toString()));

            return File.builder()
                .id(id)
                .name(docInfo.name())
                .filePath(docInfo.filePath())
                .sitePath(site.getPath())
                .host(site.getHost())
                .build();
          } catch (Exception e) {
            // A document whose id cannot be encoded is logged and dropped, so it keeps a null hash
            // while the rest of its site's batch goes on.
            LOGGER.error("Error creating File object: {}", e.getMessage(), e);
            return null;
          }
        })
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
  }

  private void processFilesAndUpdateHashes(FilesRequest filesRequest, List<File> files,
      Map<String, SearchFile> documentsNeedingHash,
      SearchRequest searchRequest, Site site) throws Exception {

    // RequestHelper gets this helper instance, so both the batch request and the hash results are
    // handled by code that shares this class's mapping methods.
    RequestHelper requestHelper = new RequestHelper(this);

    HttpPost request = requestHelper.buildBatchRequestForFileHashes(
        filesRequest,
        files,
        searchRequest.getAccessToken()
    );

    requestHelper.processFileHashes(request, files);

    // This runs after processFileHashes has returned, and copies whatever hashes it left on the
    // File objects onto the matching SearchFile entries.
    updateDocumentsWithHashes(files, documentsNeedingHash);
  }

  private void updateDocumentsWithHashes(List<File> files,
      Map<String, SearchFile> documentsNeedingHash) {
    for (File file : files) {
      // Files that came back without a hash are skipped, so their SearchFile keeps the null hash
      // set when it was created.
      if (file.getHash() != null) {
        try {
          // Decode the ID to match the format used as map key
          String decodedId = URLDecoder.decode(file.getId().toString(),
              StandardCharsets.UTF_8.toString());

          // A decoded id with no entry in the map is ignored rather than treated as an error.
          SearchFile document = documentsNeedingHash.get(decodedId);
          if (document != null) {
            document.setHash(file.getHash());
          }
        } catch (Exception e) {
          LOGGER.error("Error decoding file ID: {}", e.getMessage(), e);
        }
      }
    }
  }

  public int extractTotalRows(String result) throws JsonProcessingException {
    ObjectMapper objectMapper = new ObjectMapper();
    JsonNode root = objectMapper.readTree(result);
    // Each missing step yields a missing node, whose asInt() is 0, so a response without TotalRows
    // reports zero rows.
    return root.path("d").path("query").path("PrimaryQueryResult")
        .path("RelevantResults").path("TotalRows").asInt();
  }

  private JsonNode extractRowsFromJson(JsonNode root) {
    return root.path("d").path("query").path("PrimaryQueryResult")
        .path("RelevantResults").path("Table").path("Rows").path("results");
  }

  private Map<String, String> buildCellMap(JsonNode row) {
    Map<String, String> cellMap = new HashMap<>();
    for (JsonNode cell : row.path("Cells").path(RESULTS)) {
      // A JSON null Value becomes the text "null" through asText(), which is why the date and
      // extension checks treat "null" as empty. If a key repeats, the last cell wins.
      cellMap.put(cell.path("Key").asText(), cell.path("Value").asText());
    }
    return cellMap;
  }

  private OffsetDateTime parseLastModifiedTime(String lastModifiedStr, String createdStr) {
    OffsetDateTime lastModified = parseDateTime(lastModifiedStr);
    OffsetDateTime created = parseDateTime(createdStr);
    // Takes the later of the two parsed times, or either one alone if the other is missing. If
    // both are missing or unparsable it returns null, and isWithinDateRange then handles the
    // undated row.
    return Stream.of(lastModified, created)
        .filter(Objects::nonNull)
        .max(OffsetDateTime::compareTo)
        .orElse(null);
  }

  private OffsetDateTime parseDateTime(String dateTimeStr) {
    // Treats blank text and the literal "null" produced by buildCellMap as absent, so they are not
    // logged as parse failures.
    if (dateTimeStr == null || dateTimeStr.isBlank() || "null".equalsIgnoreCase(dateTimeStr)) {
      return null;
    }
    try {
      // OffsetDateTime.parse needs an explicit offset such as "Z" or "+01:00". A value without an
      // offset fails, is logged and counts as absent.
      return OffsetDateTime.parse(dateTimeStr);
    } catch (DateTimeParseException e) {
      LOGGER.warn("Failed to parse time: '{}'", dateTimeStr);
      return null;
    }
  }

  public ItemType determineItemType(Map<String, String> cellMap) {
    String extension = cellMap.getOrDefault(FIELD_FILE_EXTENSION, "");
    // A missing IsDocument counts as false while a missing IsContainer counts as true, so a row
    // lacking both flags can only become a site, collection or folder.
    boolean isDocument = "true".equalsIgnoreCase(cellMap.getOrDefault(FIELD_IS_DOCUMENT, "false"));
    boolean isContainer = "true".equalsIgnoreCase(cellMap.getOrDefault(FIELD_IS_CONTAINER, "true"));
    String contentClass = cellMap.getOrDefault(FIELD_CONTENT_CLASS, "");
    String path = cellMap.getOrDefault(FIELD_PATH, "");

    if (isValidFile(isDocument, isContainer, contentClass, extension, path)) {
      return ItemType.FILE;
    }
    if (isValidSite(contentClass, path)) {
      return ItemType.SITE;
    }
    // Collection is tested before folder because a row that passes isValidCollection also meets
    // every folder condition except the ignore-list check; in the other order, library rows would
    // be classed as folders.
    if (isValidCollection(isDocument, path, isContainer, extension)) {
      return ItemType.COLLECTION;
    }
    if (isValidFolder(isDocument, isContainer, extension, path)) {
      return ItemType.FOLDER;
    }
    return ItemType.UNKNOWN;
  }

  private boolean isValidFile(boolean isDocument, boolean isContainer,
      String contentClass, String extension, String path) {
    // The extension cell comes without a dot, so "." is added before the lookup: "PDF" becomes
    // ".pdf" and is accepted.
    return isDocument &&
        !isContainer &&
        CONTENT_CLASS_ITEM_DOC_LIBRARY.equals(contentClass) &&
        !extension.isEmpty() &&
        ACCEPTED_FILE_EXTENSIONS.contains("." + extension.toLowerCase()) &&
        List.of("/sites/", "/portals/").stream().anyMatch(path::contains);
  }

  private boolean isValidSite(String contentClass, String path) {
    // Both site and web content classes count as sites, but only under "/sites/" or "/portals/"
    // paths, and never under an ignored segment.
    return (CONTENT_CLASS_SITE.equals(contentClass) || CONTENT_CLASS_WEB.equals(contentClass)) &&
        SITES_IGNORE_LIST.stream().noneMatch(path::contains) &&
        List.of("/sites/", "/portals/").stream().anyMatch(path::contains);
  }

  private boolean isValidFolder(boolean isDocument, boolean isContainer, String extension, String path) {
    return isContainer &&
        !isDocument &&
        (extension == null || extension.isEmpty() || extension.equalsIgnoreCase("null")) &&
        FOLDERS_IGNORE_LIST.stream().noneMatch(path::contains) &&
        List.of("/sites/", "/portals/").stream().anyMatch(path::contains);
  }

  private boolean isValidCollection(boolean isDocument, String path, boolean isContainer, String extension) {
    return isContainer &&
        !isDocument &&
        (extension == null || extension.isEmpty() || extension.equalsIgnoreCase("null")) &&
        DOCUMENT_COLLECTION_IGNORE_LIST.stream().noneMatch(path::contains) &&
        List.of("/sites/", "/portals/").stream().anyMatch(path::contains) &&
        isRootLevelCollection(path);
  }

  // Collections only appear directly below a site, so the path after the host
  // must consist of exactly three segments, e.g. "/sites/MySite/MyLibrary".
  private boolean isRootLevelCollection(String url) {
    // Remove protocol and domain to get the relative path
    String path = url.replaceFirst("^https?://[^/]+", "");
    // Split on '/' and filter out empty strings which occur if the path starts or ends with '/'
    String[] segments = Arrays.stream(path.split("/"))
        .filter(s -> !s.isEmpty())
        .toArray(String[]::new);

    // We expect exactly 3 segments: "sites" (or "portals"), the site name and the collection name
    return segments.length == 3;
  }

  /**
   * The hash stays null here; the per-site batch fills it in later through the
   * documentsNeedingHash map.
   */
  private SearchFile createSearchDocument(Map<String, String> cellMap,
      UrlHelper.SharePointPath sharePointPath,
      String host,
      OffsetDateTime lastModified) {
    String siteId = cellMap.getOrDefault(FIELD_SITE_ID, "");
    String webId = cellMap.getOrDefault(FIELD_WEB_ID, "");
    String docId = cellMap.getOrDefault(FIELD_DOC_ID, "0");
    String uniqueId = normalizeId(cellMap.getOrDefault(FIELD_UNIQUE_ID, ""));
    // A missing Rank defaults to "0", which gives a score of 0. A non-numeric Rank throws
    // NumberFormatException.
    double normalizedScore = calculateNormalizedScore(Double.parseDouble(cellMap.getOrDefault(FIELD_RANK, "0")));

    // The braces are removed from the unique id before it is joined, so a cell "{1234}" gives an
    // id ending in ",1234".
    return SearchFile.builder()
        .id(String.format("%s,%s,%s,%s", host, siteId, webId, uniqueId))
        .name(sharePointPath.name())
        .type(TYPE_FILE)
        .host(host)
        .sitePath(sharePointPath.sitePath())
        .path(sharePointPath.filePath())
        .source(SOURCE)
        .lastModified(lastModified)
        .relevanceScore(normalizedScore)
        .docId(docId)
        .hash(null)
        .build();
  }

  private SearchSite createSearchSite(Map<String, String> cellMap,
      UrlHelper.SharePointPath sharePointPath,
      String host,
      OffsetDateTime lastModified,
      List<Site> pinnedSites) {
    String siteId = cellMap.getOrDefault(FIELD_SITE_ID, "");
    String webId = cellMap.getOrDefault(FIELD_WEB_ID, "");
    String docId = cellMap.getOrDefault(FIELD_DOC_ID, "0");
    double normalizedScore = calculateNormalizedScore(Double.parseDouble(cellMap.getOrDefault(FIELD_RANK, "0")));

    // The pinned check compares this "host,siteId,webId" string exactly with each pinned site's
    // id, so both must use the same format and case.
    String searchSiteId = String.format("%s,%s,%s", host, siteId, webId);

    // A null pinned list means no site is marked as pinned; it is not an error.
    boolean isPinned = pinnedSites != null &&
        pinnedSites.stream().anyMatch(pinnedSite -> searchSiteId.equals(pinnedSite.getId()));

    return SearchSite.builder()
        .id(searchSiteId)
        .name(cellMap.getOrDefault(FIELD_TITLE, ""))
        .type(TYPE_SITE)
        .host(host)
        .sitePath(sharePointPath.sitePath())
        .relevanceScore(normalizedScore)
        .docId(docId)
        .lastModified(lastModified)
        .isPinned(isPinned)
        .build();
  }

  private SearchFolder createSearchFolder(Map<String, String> cellMap,
      UrlHelper.SharePointPath sharePointPath,
      String host,
      OffsetDateTime lastModified) {
    String siteId = cellMap.getOrDefault(FIELD_SITE_ID, "");
    String webId = cellMap.getOrDefault(FIELD_WEB_ID, "");
    String folderId = normalizeId(cellMap.getOrDefault(FIELD_UNIQUE_ID, ""));
    String docId = cellMap.getOrDefault(FIELD_DOC_ID, "0");
    double normalizedScore = calculateNormalizedScore(
        Double.parseDouble(cellMap.getOrDefault(FIELD_RANK, "0")));

    // The name comes from the Title cell, not from the path, unlike search files, which take their
    // name from the parsed path.
    return SearchFolder.builder()
        .id(String.format("%s,%s,%s,%s", host, siteId, webId, folderId))
        .name(cellMap.getOrDefault(FIELD_TITLE, ""))
        .type(TYPE_FOLDER)
        .host(host)
        .sitePath(sharePointPath.sitePath())
        .filePath(sharePointPath.filePath())
        .lastModified(lastModified)
        .docId(docId)
        .relevanceScore(normalizedScore)
        .build();
  }

  private SearchCollection createSearchCollection(Map<String, String> cellMap,
      UrlHelper.SharePointPath sharePointPath,
      String host,
      OffsetDateTime lastModified) {
    String siteId = cellMap.getOrDefault(FIELD_SITE_ID, "");
    String webId = cellMap.getOrDefault(FIELD_WEB_ID, "");
    String listId = cellMap.getOrDefault(FIELD_LIST_ID, "");
    String name = cellMap.getOrDefault(FIELD_TITLE, "");
    String docId = cellMap.getOrDefault(FIELD_DOC_ID, "0");
    double normalizedScore = calculateNormalizedScore(Double.parseDouble(cellMap.getOrDefault(FIELD_RANK, "0")));

    return SearchCollection.builder()
        .id(String.format("%s,%s,%s,%s", host, siteId, webId, listId))
        .name(name)
        .type(TYPE_COLLECTION)
        .host(host)
        .sitePath(sharePointPath.sitePath())
        .filePath("/" + name)
        .lastModified(lastModified)
        .docId(docId)
        .relevanceScore(normalizedScore)
        .build();
  }

  private String normalizeId(String uniqueId) {
    if (uniqueId == null || uniqueId.isBlank()) {
      return "";
    }
    // Removes braces only when both are present: "{1234}" gives "1234", while "{1234" is kept as
    // it is.
    return uniqueId.startsWith("{") && uniqueId.endsWith("}") ? uniqueId.substring(1, uniqueId.length() - 1) : uniqueId;
  }

  private double calculateNormalizedScore(double rawScore) {
    // Shifting by 1 maps a rank of 0 to a score of 0. The score divides by log10(10^12) = 12, so a
    // rank of 999 gives log10(1000)/12 = 0.25. Ranks of 10^12 or more give scores above 1, since
    // nothing caps them.
    double logScore = Math.log10(rawScore + 1);
    double maxPossibleScore = Math.log10(1_000_000_000_000d);

    return logScore / maxPossibleScore;
  }

  public String extractErrorMessageFromResponse(String json) {
    if (json == null || json.isEmpty()) {
      return null;
    }

    try {
      JSONObject jsonObject = new JSONObject(json);

      // Formats are tried in a fixed order: OAuth error_description, then "error" as a string,
      // then error.message as a string, then error.message.value. The first match wins.
      if (jsonObject.has("error_description")) {
        return jsonObject.getString("error_description");
      }

      // SharePoint error format
      if (jsonObject.has("error") && jsonObject.get("error") instanceof String) {
        return jsonObject.getString("error");
      }

      if (jsonObject.has("error") && jsonObject.get("error") instanceof JSONObject) {
        JSONObject errorObj = jsonObject.getJSONObject("error");
        if (errorObj.has("message")) {
          Object message = errorObj.get("message");
          if (message instanceof String) {
            return (String) message;
          } else if (message instanceof JSONObject messageObj) {
            if (messageObj.has("value")) {
              return messageObj.getString("value");
            }
          }
        }
      }

      // Valid JSON in none of the known shapes, or text that is not JSON at all, gives this fixed
      // text; null or empty input gives null instead.
      return "Unrecognized error format";
    } catch (Exception e) {
      LOGGER.error("Error parsing error message from JSON: {}", e.getMessage(), e);
      return "Unrecognized error format";
    }
  }


  /**
   * Links one queued file to its search document id; documentId is the key into
   * documentsNeedingHash.
   */
  private record DocumentInfo(String filePath, String documentId, String name) {

  }

  private Set<String> buildAllowedTypesSet(List<String> itemTypes) {
    // Copies the list so adding "collections" leaves the request's filter list as it was;
    // duplicates in the input collapse.
    Set<String> allowedTypes = new HashSet<>(itemTypes);
    if (allowedTypes.contains("folders")) {
      allowedTypes.add("collections");
    }
    return allowedTypes;
  }

  /**
   * stringValue holds the plural names that the request's item-type filters use, so that filter
   * values match on these strings.
   */
  enum ItemType {
    FILE("files"),
    SITE("sites"),
    FOLDER("folders"),
    COLLECTION("collections"),
    UNKNOWN("unknown");

    public final String stringValue;

    ItemType(String stringValue) {
      this.stringValue = stringValue;
    }
  }

}
