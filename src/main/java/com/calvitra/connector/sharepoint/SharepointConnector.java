/*
 * Connects a document-repository service to SharePoint and Microsoft login over HTTP, mapping each
 * request DTO to a REST or OAuth URL and the JSON reply to a response DTO. Every data method
 * follows the same path: it builds a RefreshTokenRequest from the caller's credentials, formats a
 * URL, and calls RequestHelper.executeGetRequestWithRetry. It then parses the body through
 * JsonHelper and copies the token fields from the ResponseWithToken into its result. Search calls
 * the helper in a loop to fill one page and works out its own next-page marker. The login base URL
 * is a static value shared by all instances, injected through a setter.
 */
package com.calvitra.connector.sharepoint;

import com.calvitra.connector.sharepoint.entity.EntityResponse;
import com.calvitra.connector.sharepoint.entity.FileErrorDescriptionEnum;
import com.calvitra.connector.sharepoint.entity.ResponseWithToken;
import com.calvitra.connector.sharepoint.helper.JsonHelper;
import com.calvitra.connector.sharepoint.helper.RequestHelper;
import com.calvitra.connector.sharepoint.helper.SearchQueryBuilder;
import com.calvitra.connector.sharepoint.util.JsonUtil;
import com.calvitra.docrepostarter.DocumentConnector;
import com.calvitra.docrepostarter.dto.SearchItem;
import com.calvitra.docrepostarter.exceptions.ApiRequestException;
import com.calvitra.docrepostarter.requests.AccessTokenRequest;
import com.calvitra.docrepostarter.requests.AuthorizationUrlRequest;
import com.calvitra.docrepostarter.requests.BaseRequest;
import com.calvitra.docrepostarter.requests.CollectionsRequest;
import com.calvitra.docrepostarter.requests.DocumentRequest;
import com.calvitra.docrepostarter.requests.FilesRequest;
import com.calvitra.docrepostarter.requests.FoldersRequest;
import com.calvitra.docrepostarter.requests.RefreshTokenRequest;
import com.calvitra.docrepostarter.requests.SearchRequest;
import com.calvitra.docrepostarter.requests.SitesRequest;
import com.calvitra.docrepostarter.responses.AccessTokenResponse;
import com.calvitra.docrepostarter.responses.CollectionsResponse;
import com.calvitra.docrepostarter.responses.DocumentResponse;
import com.calvitra.docrepostarter.responses.File;
import com.calvitra.docrepostarter.responses.FilesResponse;
import com.calvitra.docrepostarter.responses.FoldersResponse;
import com.calvitra.docrepostarter.responses.HashResponse;
import com.calvitra.docrepostarter.responses.SearchResponse;
import com.calvitra.docrepostarter.responses.Site;
import com.calvitra.docrepostarter.responses.SitesResponse;

import jakarta.validation.Valid;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.olingo.odata2.api.batch.BatchException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public class SharepointConnector implements DocumentConnector {

	private static final Logger LOGGER = LoggerFactory.getLogger(SharepointConnector.class);
	/**
	 * Static but filled by the instance setter setSharepointLoginMicrosoftUrl, so every instance
	 * sees the last injected value; until that setter runs, the fallback in
	 * getSharepointLoginMicrosoftUrl is null.
	 */
	private static String SHAREPOINT_LOGIN_MICROSOFT_URL;
	/**
	 * Filled with the login base URL and then the tenant id, giving the OAuth v2.0 token endpoint
	 * used by getAccessToken.
	 */
	public static final String LOGIN_MICROSOFT_BASE_TOKEN_URL = "%s/%s/oauth2/v2.0/token";
	/**
	 * The doubled percent signs survive String.format as single ones, so the query keeps its URL
	 * encoding; only %d is replaced, by the page size, e.g. 50 gives a $top of 50.
	 */
	private static final String SHAREPOINT_GET_PAGINATED_SITES_URL = "/_api/v2.0/sites?search=%%2A&%%24select=id%%2CwebUrl%%2ClastModifiedDateTime%%2Ctitle&%%24orderby=lastModifiedDateTime%%20desc&%%24top=%d";
	/**
	 * Same query as the plain sites URL, with the caller's skip token appended as the final %s to
	 * ask for the next page.
	 */
	private static final String SHAREPOINT_GET_PAGINATED_SITES_URL_WITH_SKIPTOKEN = "/_api/v2.0/sites?search=%%2A&%%24select=id%%2CwebUrl%%2ClastModifiedDateTime%%2Ctitle&%%24orderby=lastModifiedDateTime%%20desc&%%24top=%d&%%24skiptoken=%s";
	private static final String SHAREPOINT_GET_SITE_BY_ID_URL = "/_api/v2.0/sites/%s";
	public static final String SHAREPOINT_GET_COLLECTIONS_URL = "https://%s%s/_api/web/lists";
	/**
	 * The third placeholder sits inside single quotes, so callers pass a server-relative path
	 * already run through RequestHelper.encodeUriForSharepoint.
	 */
	public static final String SHAREPOINT_GET_FILES_URL = "https://%s%s/_api/web/GetFolderByServerRelativeUrl('%s')/Files";
	public static final String SHAREPOINT_GET_FILE_PROPERTIES_URL = "https://%s%s/_api/Web/GetFileByServerRelativePath(decodedurl='%s')/Properties";
	public static final String SHAREPOINT_GET_DOCUMENT_URL = "https://%s%s/_api/web/GetFileByServerRelativePath(DecodedUrl='%s')/$value";
	public static final String SHAREPOINT_GET_FOLDERS_URL = "https://%s%s/_api/web/GetFolderByServerRelativeUrl('%s')/Folders";
	/**
	 * The scope is followed by an encoded space and offline_access, so the authorization request
	 * always adds that scope to whatever the caller supplies.
	 */
	private static final String LOGIN_MICROSOFT_BASE_URL = "%s/%s/oauth2/v2.0/authorize?client_id=%s&response_type=%s&redirect_uri=%s&scope=%s%%20offline_access&response_mode=%s";
	private static final String GRANT_TYPE_AUTHORIZATION = "authorization_code";
	/**
	 * Page size for the sites listing when SitesRequest carries no limit.
	 */
	private static final int DEFAULT_SITE_PAGE_LIMIT = 50;
	/**
	 * Maximum number of files placed in one batch POST when getFiles fetches file hashes.
	 */
	public static final int DEFAULT_BATCH_PAGE_LIMIT = 100;
	private static final String APPLICATION_JSON = "application/json";

	private final JsonHelper jsonHelper;
	private final RequestHelper requestHelper;

	/**
	 * Both helpers are supplied by the caller; the connector holds no other per-instance state.
	 */
	public SharepointConnector(JsonHelper jsonHelper, RequestHelper requestHelper) {
		this.jsonHelper = jsonHelper;
		this.requestHelper = requestHelper;
	}

	/**
	 * Builds the browser redirect URL only; no request is sent. The values fill the template in
	 * order: login base, tenant, client id, response type, redirect URL, scope and response mode.
	 */
	@Override
	public String getAuthorizationUrl(@Valid AuthorizationUrlRequest request) {
		return String.format(LOGIN_MICROSOFT_BASE_URL, getSharepointLoginMicrosoftUrl(request), request.getTenantId(),
				request.getClientId(), request.getResponseType(), request.getRedirectUrl(), request.getScope(),
				request.getResponseMode());
	}

	@Override
	public AccessTokenResponse getAccessToken(@Valid AccessTokenRequest accessTokenRequest)
			throws ApiRequestException {
		// The login base is the request's own SharePoint URL when set, otherwise the injected
		// default.
		String tokenUrl = String.format(LOGIN_MICROSOFT_BASE_TOKEN_URL, getSharepointLoginMicrosoftUrl(accessTokenRequest), accessTokenRequest.getTenantId());
		// Packs the authorization code, redirect URL and client credentials into form parameters
		// with grant type authorization_code.
		List<NameValuePair> parameters = requestHelper.addParameters(accessTokenRequest.getClientId(),
				GRANT_TYPE_AUTHORIZATION, accessTokenRequest.getScope(), accessTokenRequest.getCode(),
				accessTokenRequest.getRedirectUrl(), accessTokenRequest.getClientSecret());

		HttpResponse response;
		// A transport failure becomes an ApiRequestException carrying only a message, without the
		// original IOException.
		try {
			response = requestHelper.executePostRequest(tokenUrl, parameters);
		} catch (IOException e) {
			throw new ApiRequestException("Failed to execute request to get Sharepoint Auth Token");
		}

		// Any status other than 200 stops here, with the status code and reason phrase copied into
		// the thrown exception so callers can inspect them.
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			if (LOGGER.isErrorEnabled()) {
				LOGGER.error("Failed to get Sharepoint Auth Token - HTTP error: code {} reason {}",
						response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
			}
			throw new ApiRequestException("Failed to get Sharepoint Auth Token - HTTP error",
					response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
		}

		// Only a 200 body reaches this point; it is read as a string and mapped into the token
		// response.
		try {
			EntityResponse entityResponse = requestHelper.getEntityFromResponse(response);
			return jsonHelper.mapJsonToConnectorAuth(entityResponse.getStringContent());
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ApiRequestException("Failed to get authentication token from response");
		}
	}

	/**
	 * Lists sites one page at a time; the next page is asked for by passing the skip token taken
	 * from the pagination of the previous response.
	 */
	public SitesResponse getPaginatedSites(SitesRequest sitesRequest) throws ApiRequestException {
		// The fourth argument is left null in every RefreshTokenRequest this class builds; only
		// the refresh token and client credentials are taken from the caller.
		RefreshTokenRequest refreshTokenRequest = new RefreshTokenRequest(
				sitesRequest.getSharepointUrl(),
				sitesRequest.getTenantId(),
				sitesRequest.getClientId(),
				null,
				sitesRequest.getRefreshToken(),
				sitesRequest.getClientSecret()
		);
		try {
			String sitesUrl = generateSitesRequestUrl(sitesRequest);

			// This call and getSiteById are the only ones that pass a JSON content type to the
			// helper.
			ResponseWithToken responseWithRefresh = requestHelper.executeGetRequestWithRetry(
					sitesUrl, sitesRequest.getAccessToken(), refreshTokenRequest, APPLICATION_JSON);
			String result = responseWithRefresh.getEntityResponse().getStringContent();
			// The same body is parsed twice, once for the site list and once for the pagination
			// data the caller needs for its next request.
			return new SitesResponse(
					jsonHelper.mapJsonToSites(result),
					jsonHelper.mapJsonToPagination(result),
					responseWithRefresh.getAccessToken(),
					responseWithRefresh.getRefreshToken(),
					responseWithRefresh.getExpiresIn());
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ApiRequestException("Could not get sites from Sharepoint");
		}
	}

	public SitesResponse getSiteById(SitesRequest sitesRequest, String siteId) throws ApiRequestException {
		RefreshTokenRequest refreshTokenRequest = new RefreshTokenRequest(
				sitesRequest.getSharepointUrl(),
				sitesRequest.getTenantId(),
				sitesRequest.getClientId(),
				null,
				sitesRequest.getRefreshToken(),
				sitesRequest.getClientSecret()
		);
		try {
			// The site id goes into the path as given, without encoding, and is appended to the
			// request's site URL.
			String url = sitesRequest.getSiteUrl() + String.format(SHAREPOINT_GET_SITE_BY_ID_URL, siteId);

			ResponseWithToken responseWithRefresh = requestHelper.executeGetRequestWithRetry(
					url, sitesRequest.getAccessToken(), refreshTokenRequest, APPLICATION_JSON
			);
			String result = responseWithRefresh.getEntityResponse().getStringContent();
			// A single site is wrapped in a one-element list, and pagination is null because there
			// is no further page.
			return new SitesResponse(
					Collections.singletonList(jsonHelper.mapJsonToSite(result)),
					null,
					responseWithRefresh.getAccessToken(),
					responseWithRefresh.getRefreshToken(),
					responseWithRefresh.getExpiresIn());
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ApiRequestException("Could not get site from Sharepoint with ID: " + siteId);
		}
	}

	/**
	 * Reads the lists of one site; the site path is handed to the mapper along with the JSON, as
	 * the parsed collections are tied to that path.
	 */
	@Override
	public CollectionsResponse getCollections(CollectionsRequest collectionsRequest) throws ApiRequestException {
		RefreshTokenRequest refreshTokenRequest = new RefreshTokenRequest(
				collectionsRequest.getSharepointUrl(),
				collectionsRequest.getTenantId(),
				collectionsRequest.getClientId(),
				null,
				collectionsRequest.getRefreshToken(),
				collectionsRequest.getClientSecret()
		);
		try {
			String collectionsUrl = String.format(SHAREPOINT_GET_COLLECTIONS_URL,
					collectionsRequest.getSite().getHost(),
					collectionsRequest.getSite().getPath());

			ResponseWithToken responseWithRefresh = requestHelper.executeGetRequestWithRetry(
					collectionsUrl,
					collectionsRequest.getAccessToken(),
					refreshTokenRequest
			);
			String result = responseWithRefresh.getEntityResponse().getStringContent();
			return new CollectionsResponse(
					jsonHelper.mapJsonToCollections(result, collectionsRequest.getSite().getPath()),
					responseWithRefresh.getAccessToken(),
					responseWithRefresh.getRefreshToken(),
					responseWithRefresh.getExpiresIn());
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ApiRequestException(
					"Could not get collections for site - " + collectionsRequest.getSite().getName());
		}
	}

	/**
	 * Downloads a file's raw bytes. Failures are rethrown with a user-facing error message
	 * attached, so callers can tell a missing file from a permission problem.
	 */
	@Override
	public DocumentResponse getDocument(DocumentRequest documentRequest) throws ApiRequestException {
		RefreshTokenRequest refreshTokenRequest = new RefreshTokenRequest(
				documentRequest.getSharepointUrl(),
				documentRequest.getTenantId(),
				documentRequest.getClientId(),
				null,
				documentRequest.getRefreshToken(),
				documentRequest.getClientSecret()
		);
		try {
			// The encoded file path is the site path joined to the request's file path, e.g. site
			// path /sites/a and file path /Docs/x.pdf give /sites/a/Docs/x.pdf.
			String getDocumentUrl = String
					.format(SHAREPOINT_GET_DOCUMENT_URL, documentRequest.getSite().getHost(),
							documentRequest.getSite().getPath(),
							RequestHelper.encodeUriForSharepoint(
									documentRequest.getSite().getPath() + documentRequest.getFilePath()));

			ResponseWithToken responseWithRefresh = requestHelper.executeGetRequestWithRetry(
					getDocumentUrl,
					documentRequest.getAccessToken(),
					refreshTokenRequest
			);

			byte[] documentBytes = responseWithRefresh.getEntityResponse().getByteContent();
			return new DocumentResponse(
					documentBytes,
					responseWithRefresh.getAccessToken(),
					responseWithRefresh.getRefreshToken(),
					responseWithRefresh.getExpiresIn()
			);
		} catch (IOException e) {
			// I/O failures always get the generic file error, since there is no HTTP status to go
			// on.
			ApiRequestException apiRequestException = new ApiRequestException(
					"Could not get document from " + documentRequest.getSite().getName() + " - " + documentRequest.getFilePath());
			apiRequestException.setErrorMessage(FileErrorDescriptionEnum.FILE_GENERIC_ERROR.getMessage());
			LOGGER.error("Error getting document from Sharepoint IOException: {}, exception message: {}, site: {}, path: {} ",
					e, e.getMessage(), documentRequest.getSite().getName(), documentRequest.getFilePath());
			throw apiRequestException;
		} catch(ApiRequestException e) {
			LOGGER.error("Error getting document from Sharepoint ApiRequestException: {}, response code: {}, site: {}, path: {} ",
					e.getMessage(), e.getResponseCode(), documentRequest.getSite().getName(), documentRequest.getFilePath());
			// Errors raised by the helper keep their response code, which decides the message
			// attached before rethrowing.
			throw setErrorMessageFromResponseCode(e);
		}
	}

	/**
	 * Changes the given exception in place and returns that same object: 403 gives the
	 * no-permission message, 404 the not-found message, and any other code the generic one.
	 */
	private ApiRequestException setErrorMessageFromResponseCode(ApiRequestException e) {
		if (e.getResponseCode() == HttpStatus.SC_FORBIDDEN) {
			e.setErrorMessage(FileErrorDescriptionEnum.FILE_NO_PERMISSION.getMessage());
			return e;
		} else if (e.getResponseCode() == HttpStatus.SC_NOT_FOUND) {
			e.setErrorMessage(FileErrorDescriptionEnum.FILE_NOT_FOUND.getMessage());
			return e;
		}
		e.setErrorMessage(FileErrorDescriptionEnum.FILE_GENERIC_ERROR.getMessage());
		return e;
	}

	/**
	 * Fetches the file's property bag rather than its content, then pulls the hash value out of
	 * that JSON.
	 */
	@Override
	public HashResponse getHash(DocumentRequest documentRequest) throws ApiRequestException {
		RefreshTokenRequest refreshTokenRequest = new RefreshTokenRequest(
				documentRequest.getSharepointUrl(),
				documentRequest.getTenantId(),
				documentRequest.getClientId(),
				null,
				documentRequest.getRefreshToken(),
				documentRequest.getClientSecret()
		);

		try {
			String propertiesUrl = String.format(SHAREPOINT_GET_FILE_PROPERTIES_URL,
					documentRequest.getSite().getHost(),
					documentRequest.getSite().getPath(), 
					RequestHelper.encodeUriForSharepoint(
							documentRequest.getSite().getPath() + documentRequest.getFilePath()));

			ResponseWithToken responseWithRefresh = requestHelper.executeGetRequestWithRetry(
					propertiesUrl, documentRequest.getAccessToken(), refreshTokenRequest);
			String propertiesResult = responseWithRefresh.getEntityResponse().getStringContent();

			// Only IOException is caught below; whatever the JSON parsing or the hash extraction
			// throws is left to the caller.
			String documentHash = JsonUtil.extractHashFromProperties(new JSONObject(propertiesResult));

			return new HashResponse(
					documentHash,
					responseWithRefresh.getAccessToken(),
					responseWithRefresh.getRefreshToken(),
					responseWithRefresh.getExpiresIn());
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ApiRequestException(
					"Could not get hash for document from " + documentRequest.getSite().getName() + " - "
							+ documentRequest.getFilePath());
		}
	}

	/**
	 * Lists the files in a folder, then sends one batch POST per group of files to fetch their
	 * hashes, handing each group of File objects to the helper. The same list is then returned.
	 */
	@Override
	public FilesResponse getFiles(FilesRequest filesRequest) throws ApiRequestException {
		RefreshTokenRequest refreshTokenRequest = new RefreshTokenRequest(
				filesRequest.getSharepointUrl(),
				filesRequest.getTenantId(),
				filesRequest.getClientId(),
				null,
				filesRequest.getRefreshToken(),
				filesRequest.getClientSecret()
		);
		try {
			String filesUrl = String.format(SHAREPOINT_GET_FILES_URL,
					filesRequest.getSite().getHost(),
					filesRequest.getSite().getPath(),
					RequestHelper.encodeUriForSharepoint(filesRequest.getSite().getPath() + filesRequest.getPath()));

			ResponseWithToken responseWithRefresh = requestHelper.executeGetRequestWithRetry(
					filesUrl, filesRequest.getAccessToken(), refreshTokenRequest);
			String result = responseWithRefresh.getEntityResponse().getStringContent();
			FilesResponse filesResponse = new FilesResponse(
					jsonHelper.mapJsonToFiles(result, filesRequest),
					responseWithRefresh.getAccessToken(),
					responseWithRefresh.getRefreshToken(),
					responseWithRefresh.getExpiresIn());

			// With no files, no batch request is built at all.
			if (!filesResponse.getFiles().isEmpty()) {
				// Prefers a token renewed during the listing call, because the one the caller sent
				// may be the expired one it replaced.
				final String accessToken = filesResponse.getAccessToken() == null ?
						filesRequest.getAccessToken()
						: filesResponse.getAccessToken();
				// Each batch request gets the access token but no RefreshTokenRequest, so the
				// batch calls themselves do not renew tokens.
				for (List<File> fileBatches : JsonHelper.splitToBatches(filesResponse.getFiles(), DEFAULT_BATCH_PAGE_LIMIT)) {
					HttpPost request = requestHelper.buildBatchRequestForFileHashes(filesRequest, fileBatches,
							accessToken
					);
					requestHelper.processFileHashes(request, fileBatches);
				}
			}

			return filesResponse;
		} catch (IOException | BatchException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ApiRequestException(
					String.format("Could not get files from Sharepoint folder %s", filesRequest.getPath()), e);
		}
	}

	/**
	 * Same flow as getFiles without the hash step; the mapper gets the unprefixed request path,
	 * not the site-prefixed one used in the URL.
	 */
	@Override
	public FoldersResponse getFolders(FoldersRequest foldersRequest) throws ApiRequestException {
		RefreshTokenRequest refreshTokenRequest = new RefreshTokenRequest(
				foldersRequest.getSharepointUrl(),
				foldersRequest.getTenantId(),
				foldersRequest.getClientId(),
				null,
				foldersRequest.getRefreshToken(),
				foldersRequest.getClientSecret()
		);
		try {
			String foldersURL = String.format(SHAREPOINT_GET_FOLDERS_URL,
					foldersRequest.getSite().getHost(),
					foldersRequest.getSite().getPath(),
					RequestHelper.encodeUriForSharepoint(
							foldersRequest.getSite().getPath() + foldersRequest.getPath()));

			ResponseWithToken responseWithRefresh = requestHelper.executeGetRequestWithRetry(
					foldersURL, foldersRequest.getAccessToken(), refreshTokenRequest);
			String result = responseWithRefresh.getEntityResponse().getStringContent();
			return new FoldersResponse(
					jsonHelper.mapJsonToFolders(result, foldersRequest.getPath()),
					responseWithRefresh.getAccessToken(),
					responseWithRefresh.getRefreshToken(),
					responseWithRefresh.getExpiresIn());
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ApiRequestException("Could not get folders from Sharepoint Site");
		}
	}

	/**
	 * Fills one page of search results by calling SharePoint repeatedly, each call starting after
	 * the last doc id seen. Results are deduplicated by id, and the tokens from the latest call
	 * are returned. Only IOException is translated here; an ApiRequestException from the helper
	 * passes through unchanged.
	 */
	public SearchResponse search(List<Site> pinnedSites, SearchRequest searchRequest) throws ApiRequestException {
		List<SearchItem> results = new ArrayList<>();
		int requestedPageLimit = searchRequest.getPaging().getLimit();
		String startDocId = searchRequest.getPaging().getOffset();
		int totalAvailable = 0;
		RefreshTokenRequest refreshTokenRequest = new RefreshTokenRequest(
				searchRequest.getSharepointUrl(),
				searchRequest.getTenantId(),
				searchRequest.getClientId(),
				null,
				searchRequest.getRefreshToken(),
				searchRequest.getClientSecret()
		);
		
		// These track the newest tokens across batches, so a token renewed in one call is used by
		// the next and returned to the caller.
		String lastAccessToken = searchRequest.getAccessToken();
		String lastRefreshToken = searchRequest.getRefreshToken();
		String lastExpiresIn = null;
		
		String nextStartDocId = startDocId;

		try {
			// Example with a limit of 10: a first batch of 8 items reporting 25 rows leaves 8
			// results, so the loop runs again from the eighth item's doc id.
			while (results.size() < requestedPageLimit) {
				SearchBatchResult batchResult = 
						executeSearchBatch(pinnedSites, searchRequest, nextStartDocId, lastAccessToken, refreshTokenRequest);
				
				List<SearchItem> currentBatchResults = batchResult.searchItems;
				
				// A batch that returns no new token keeps the previous one, while expiresIn is
				// always taken from the latest batch, even when null.
				lastAccessToken = batchResult.accessToken != null ? batchResult.accessToken : lastAccessToken;
				lastRefreshToken = batchResult.refreshToken != null ? batchResult.refreshToken : lastRefreshToken;
				lastExpiresIn = batchResult.expiresIn;
				
				// The total reported by the first batch is kept for the rest of the loop; a later
				// batch replaces it only while it is still 0.
				if (totalAvailable == 0) {
					totalAvailable = batchResult.totalAvailable;
				}
				
				
				// An empty or null batch means SharePoint has nothing more, and it ends the loop
				// even if the page is not full.
				if (currentBatchResults == null || currentBatchResults.isEmpty()) {
					break;
				}

				// Add only new items to avoid duplicates
				results.addAll(
						currentBatchResults.stream()
								.filter(item -> results.stream().noneMatch(existing -> existing.getId().equals(item.getId())))
								.toList()
				);

				// Check if we have enough results or no more data
				if (results.size() >= requestedPageLimit || totalAvailable <= requestedPageLimit) {
					// Also stops when the total reported by the first batch fits in one page, e.g.
					// 7 rows with a limit of 10, since there is nothing more to fetch.
					break;
				}

				// The last item of the raw batch, not of the filtered results, sets where the next
				// call starts.
				nextStartDocId = currentBatchResults.get(currentBatchResults.size() - 1).getDocId();
				
				// Rebuilt so that a renewal in the next call uses the newest refresh token rather
				// than the one sent by the caller.
				refreshTokenRequest = new RefreshTokenRequest(
						searchRequest.getSharepointUrl(),
						searchRequest.getTenantId(),
						searchRequest.getClientId(),
						null,
						lastRefreshToken,
						searchRequest.getClientSecret()
				);
				
			}

			// Continuing the example, a second batch of 6 items with 2 duplicate ids brings the
			// list to 12. Pagination then points at the tenth item, and the results below are cut
			// to 10.
			SearchResponse.Pagination pagination = calculatePagination(searchRequest, results, requestedPageLimit, nextStartDocId);

			return SearchResponse.builder()
					.results(results.size() > requestedPageLimit ? results.subList(0, requestedPageLimit) : results)
					.appliedFilters(getAppliedFilters(searchRequest))
					.pagination(pagination)
					.accessToken(lastAccessToken)
					.refreshToken(lastRefreshToken)
					.expiresIn(lastExpiresIn)
					.build();

		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			throw new ApiRequestException("Could not search folders, documents, collections and / or sites from Sharepoint");
		}
	}
	
	/**
	 * Runs one search call: builds the query from filters, paging, site URL and start doc id, then
	 * parses the items, the total row count and the tokens into a SearchBatchResult.
	 */
	private SearchBatchResult executeSearchBatch(List<Site> pinnedSites, SearchRequest searchRequest, 
			String currentStartDocId, String accessToken, RefreshTokenRequest refreshTokenRequest) throws IOException, ApiRequestException {
		
		final String searchURL = SearchQueryBuilder.buildCustomSearchQuery(searchRequest.getFilters(), searchRequest.getPaging(),
				searchRequest.getSiteUrl(), currentStartDocId);

		ResponseWithToken responseWithRefresh = requestHelper.executeGetRequestWithRetry(
				searchURL, accessToken, refreshTokenRequest);
		String result = responseWithRefresh.getEntityResponse().getStringContent();

		List<SearchItem> searchItems = jsonHelper.extractSearchItems(result, searchRequest, pinnedSites);
		
		return new SearchBatchResult(
				searchItems, 
				jsonHelper.extractTotalRows(result), 
				responseWithRefresh.getAccessToken(),
				responseWithRefresh.getRefreshToken(),
				responseWithRefresh.getExpiresIn()
		);
	}

	/**
	 * Chooses the marker for the next page. Fewer results than the limit gives -1 with hasMore
	 * false. Otherwise the marker is the doc id of the item at position limit, with hasMore true.
	 */
	private SearchResponse.Pagination calculatePagination(SearchRequest searchRequest, 
			List<SearchItem> results, int requestedPageLimit, String nextStartDocId) {

		if (results.isEmpty() || results.size() < requestedPageLimit) {
			return getPagination(searchRequest, "-1", false);
		}

		// A full page exactly at the limit still reports hasMore true, even if SharePoint has no
		// further rows.
		if (results.size() == requestedPageLimit) {
			return getPagination(searchRequest, results.get(requestedPageLimit - 1).getDocId(), true);
		}

		// If we have more results than requested, trim to requested limit
		List<SearchItem> trimmedResults = results.subList(0, requestedPageLimit);
		// Overwrites the parameter; with 12 results and a limit of 10 the marker becomes the tenth
		// item's doc id, matching the list that search returns after trimming.
		nextStartDocId = trimmedResults.get(trimmedResults.size() - 1).getDocId();
		return getPagination(searchRequest, nextStartDocId, true);
	}

	/**
	 * Spring injects the property through this setter, writing the shared static field used by
	 * getSharepointLoginMicrosoftUrl.
	 */
	@Value("${sharepoint.login.microsoft.url}")
	public void setSharepointLoginMicrosoftUrl(String sharepointLoginMicrosoftUrl) {
		SHAREPOINT_LOGIN_MICROSOFT_URL = sharepointLoginMicrosoftUrl;
	}

	/**
	 * A non-null SharePoint URL on the request overrides the injected login base; otherwise the
	 * static default is used.
	 */
	public static String getSharepointLoginMicrosoftUrl(BaseRequest request) {
		return Objects.requireNonNullElse(request.getSharepointUrl(), SHAREPOINT_LOGIN_MICROSOFT_URL);
	}

	/**
	 * Picks the skip-token template only when the token is non-null and non-empty, so an empty
	 * string requests the first page.
	 */
	private String generateSitesRequestUrl(SitesRequest sitesRequest) {
		int limit = sitesRequest.getLimit() != null ? sitesRequest.getLimit() : DEFAULT_SITE_PAGE_LIMIT;
		final String url;

		if (sitesRequest.getSkipToken() != null && !sitesRequest.getSkipToken().isEmpty()) {
			url = sitesRequest.getSiteUrl() + String.format(SHAREPOINT_GET_PAGINATED_SITES_URL_WITH_SKIPTOKEN, limit, sitesRequest.getSkipToken());
		} else {
			url = sitesRequest.getSiteUrl() + String.format(SHAREPOINT_GET_PAGINATED_SITES_URL, limit);
		}

		return url;
	}


	/**
	 * The limit reported back is the caller's requested limit, not the number of results returned.
	 */
	private SearchResponse.Pagination getPagination(SearchRequest searchRequest, String nextStartDocId, boolean hasMore) {
		return SearchResponse.Pagination.builder()
				.nextStartRow(nextStartDocId)
				.hasMore(hasMore)
				.limit(searchRequest.getPaging().getLimit())
				.build();
	}

	/**
	 * Echoes the request's filters back to the caller; the dates are turned into strings, with
	 * null left as null.
	 */
	private SearchResponse.AppliedFilters getAppliedFilters(SearchRequest searchRequest) {
		SearchRequest.SearchFilters filters = searchRequest.getFilters();
		return SearchResponse.AppliedFilters.builder()
				.search(filters.getSearch())
				.itemTypes(filters.getItemTypes())
				.dateFrom(Objects.toString(filters.getDateFrom(), null))
				.dateTo(Objects.toString(filters.getDateTo(), null))
				.authorName(filters.getAuthor())
				.hasActiveFilters(Stream.of(filters.getSearch(), filters.getItemTypes(), filters.getDateFrom(),
						filters.getDateTo(), filters.getAuthor(), filters.getTags()).anyMatch(Objects::nonNull))
				.build();
	}

	/**
	 * Carries one search call's output back to the loop in search: the parsed items, the total row
	 * count from the first parse and whatever tokens the helper returned.
	 */
	private record SearchBatchResult(List<SearchItem> searchItems, int totalAvailable, String accessToken, String refreshToken, String expiresIn) {
	}
}
