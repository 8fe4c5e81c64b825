package com.calvitra.docrepostarter;

import com.calvitra.docrepostarter.exceptions.ApiRequestException;
import com.calvitra.docrepostarter.requests.AccessTokenRequest;
import com.calvitra.docrepostarter.requests.AuthorizationUrlRequest;
import com.calvitra.docrepostarter.requests.CollectionsRequest;
import com.calvitra.docrepostarter.requests.DocumentRequest;
import com.calvitra.docrepostarter.requests.FilesRequest;
import com.calvitra.docrepostarter.requests.FoldersRequest;
import com.calvitra.docrepostarter.requests.SearchRequest;
import com.calvitra.docrepostarter.requests.SitesRequest;
import com.calvitra.docrepostarter.responses.AccessTokenResponse;
import com.calvitra.docrepostarter.responses.CollectionsResponse;
import com.calvitra.docrepostarter.responses.DocumentResponse;
import com.calvitra.docrepostarter.responses.FilesResponse;
import com.calvitra.docrepostarter.responses.FoldersResponse;
import com.calvitra.docrepostarter.responses.HashResponse;
import com.calvitra.docrepostarter.responses.SearchResponse;
import com.calvitra.docrepostarter.responses.Site;
import com.calvitra.docrepostarter.responses.SitesResponse;

import java.util.List;

/**
 * Common interface between all connectors.
 */
public interface  DocumentConnector {

	/**
	 * Generates an authorization URL.
	 *
	 * @param authorizationUrlRequest the request parameters for generating the authorization URL
	 * @return the generated authorization URL
	 */
	String getAuthorizationUrl(AuthorizationUrlRequest authorizationUrlRequest);

	/**
	 * Retrieves an access token.
	 *
	 * @param accessTokenRequest the request parameters for retrieving the access token
	 * @return the generated access token
	 * @throws ApiRequestException if there is an error during access token retrieval
	 */
	AccessTokenResponse getAccessToken(AccessTokenRequest accessTokenRequest) throws ApiRequestException;

	/**
	 * Retrieves paginated site information.
	 *
	 * @param sitesRequest the request parameters for retrieving paginated site information
	 * @return the paginated site information
	 * @throws ApiRequestException if there is an error during paginated site retrieval
	 */
	SitesResponse getPaginatedSites(SitesRequest sitesRequest) throws ApiRequestException;

	/**
	 * Retrieves site information by site ID.
	 *
	 * @param sitesRequest the request parameters for retrieving site information
	 * @param siteId the ID of the site
	 * @return the site information
	 * @throws ApiRequestException if there is an error during site retrieval
	 */
    SitesResponse getSiteById(SitesRequest sitesRequest, String siteId) throws ApiRequestException;

	/**
	 * Retrieves collections information.
	 *
	 * @param collectionsRequest the request parameters for retrieving collections information
	 * @return the collections information
	 * @throws ApiRequestException if there is an error during collections retrieval
	 */
	CollectionsResponse getCollections(CollectionsRequest collectionsRequest) throws ApiRequestException;

	/**
	 * Retrieves a document.
	 *
	 * @param documentRequest the request parameters for retrieving a document
	 * @return the document response
	 * @throws ApiRequestException if there is an error during document retrieval
	 */
	DocumentResponse getDocument(DocumentRequest documentRequest) throws ApiRequestException;

	/**
	 * Retrieves the hash of a file.
	 *
	 * @param documentRequest the request parameters for retrieving the hash
	 * @return the response containing the hash
	 * @throws ApiRequestException if there is an error during hash retrieval
	 */
	HashResponse getHash(DocumentRequest documentRequest) throws ApiRequestException;

	/**
	 * Retrieves files information.
	 *
	 * @param filesRequest the request parameters for retrieving files information
	 * @return the files response
	 * @throws ApiRequestException if there is an error during files retrieval
	 */
	FilesResponse getFiles(FilesRequest filesRequest) throws ApiRequestException;

	/**
	 * Retrieves folders information.
	 *
	 * @param foldersRequest the request parameters for retrieving folders information
	 * @return the folders response
	 * @throws ApiRequestException if there is an error during folders retrieval
	 */
	FoldersResponse getFolders(FoldersRequest foldersRequest) throws ApiRequestException;

	/**
	 * Searches for sites, collections, folders or files based on the search request.
	 *
	 * @param sitesToSearch the sites to search
	 * @param searchRequest the search request parameters
	 * @return the search response
	 * @throws ApiRequestException if there is an error during search
	 */
	SearchResponse search(List<Site> sitesToSearch, SearchRequest searchRequest) throws ApiRequestException;
}
