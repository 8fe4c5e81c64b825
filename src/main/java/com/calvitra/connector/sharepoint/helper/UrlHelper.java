package com.calvitra.connector.sharepoint.helper;

import com.calvitra.connector.sharepoint.exception.SharePointPathException;

import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UrlHelper {

    private static final Logger log = LoggerFactory.getLogger(UrlHelper.class);
    private static final String SITES_MARKER = "/sites/";
    private static final String PORTALS_MARKER = "/portals/";
    private static final String SITE = "site";
    private static final String FOLDER = "folder";
    private static final String COLLECTION = "collection";
    private static final String EMPTY = "";
    
    /**
     * Extracts host from a site URL by removing the protocol (http:// or https://)
     * @param siteUrl the site URL
     * @return the host part of the URL without protocol
     */
    public static String extractHostFromSiteUrl(String siteUrl) {
        // Returns an empty string instead of throwing on null. Callers cannot tell this apart from
        // an empty URL.
        if (siteUrl == null) {
            log.warn("Null URL provided to extractHostFromSiteUrl");
            return "";
        }
        
        // Only a leading http or https scheme is removed, so any path, port or query string stays
        // in the result.
        return siteUrl.replaceFirst("^https?://", "");
    }
    
    /**
     * Extracts the site path and file path/name from a SharePoint URL.
     * 
     * @param sharepointPath the full SharePoint URL or path
     * @param type the type of SharePoint path (site, folder, collection, or file)
     * @return SharePointPath containing sitePath, filePath and name components
     * @throws SharePointPathException if the URL cannot be parsed properly
     */
    public static SharePointPath extractSharePointPathComponents(String sharepointPath, String type) {
        // A null path is rejected, but a null type is tolerated and then treated like an unknown
        // type, which is parsed as a file.
        if (sharepointPath == null) {
            log.warn("Null SharePoint path provided to extractSharePointPathComponents");
            throw new SharePointPathException("SharePoint path cannot be null");
        }
        
        if (type == null) {
            log.warn("Null type provided to extractSharePointPathComponents for path: {}", sharepointPath);
            type = EMPTY;
        }
        
        try {
            // Only absolute URLs parse here. A bare path such as "/sites/x" throws
            // MalformedURLException and is rethrown as SharePointPathException.
            URL url = new URL(sharepointPath);
            // Only the path part, still encoded, is used, so the host and query string never affect
            // the result.
            String path = url.getPath();
            
            MarkerInfo markerInfo = findMarkerInPath(path, sharepointPath);
            if (markerInfo == null) {
                throw new SharePointPathException("The provided path does not contain a '/sites/' or '/portals/' segment: " + sharepointPath);
            }
            
            int sitePathEndIndex = calculateSitePathEndIndex(path, markerInfo);
            String sitePath = path.substring(0, sitePathEndIndex);
            
            return createSharePointPathByType(type, path, sitePath, sitePathEndIndex);
            
        } catch (MalformedURLException e) {
            log.error("Invalid URL provided to extractSharePointPathComponents: {}", sharepointPath, e);
            throw new SharePointPathException("Invalid SharePoint URL: " + sharepointPath, e);
        }
    }
    
    /**
     * Finds the sites or portals marker in the path
     * 
     * @param path the URL path
     * @param originalUrl the original URL string for logging
     * @return MarkerInfo containing the marker and its index, or null if not found
     */
    private static MarkerInfo findMarkerInPath(String path, String originalUrl) {
        int sitesMarkerIndex = path.indexOf(SITES_MARKER);
        int portalsMarkerIndex = path.indexOf(PORTALS_MARKER);
        
        // When both markers appear, the one that occurs first wins. For "/sites/a/portals/b",
        // "/sites/" is chosen.
        if (sitesMarkerIndex != -1 && (portalsMarkerIndex == -1 || sitesMarkerIndex < portalsMarkerIndex)) {
            return new MarkerInfo(SITES_MARKER, sitesMarkerIndex);
        } else if (portalsMarkerIndex != -1) {
            return new MarkerInfo(PORTALS_MARKER, portalsMarkerIndex);
        } else {
            log.warn("The provided path does not contain a '/sites/' or '/portals/' segment: {}", originalUrl);
            return null;
        }
    }
    
    /**
     * Calculates the end index of the site path
     * 
     * @param path the URL path
     * @param markerInfo the marker information
     * @return the end index of the site path
     */
    private static int calculateSitePathEndIndex(String path, MarkerInfo markerInfo) {
        // The site path runs up to the first slash after the site name. For
        // "/sites/team/Docs/a.txt", the marker is at 0, the search starts at 7, and the result is
        // 11, so the site path is "/sites/team".
        int sitePathEndIndex = path.indexOf('/', markerInfo.index() + markerInfo.marker().length());
        if (sitePathEndIndex == -1) {
            // When there is nothing after the site name, the entire path is the site path.
            sitePathEndIndex = path.length();
        }
        return sitePathEndIndex;
    }
    
    /**
     * Creates a SharePointPath object based on the SharePoint URL type
     * 
     * @param type the type of SharePoint path
     * @param path the full URL path
     * @param sitePath the extracted site path
     * @param sitePathEndIndex the end index of the site path
     * @return the created SharePointPath
     */
    private static SharePointPath createSharePointPathByType(String type, String path, String sitePath, int sitePathEndIndex) {
        if (SITE.equalsIgnoreCase(type)) {
            // Site type ignores everything after the site segment.
            return new SharePointPath(sitePath, EMPTY, EMPTY);
        } else if (FOLDER.equalsIgnoreCase(type) || COLLECTION.equalsIgnoreCase(type)) {
            return createFolderOrCollectionPath(path, sitePath, sitePathEndIndex);
        } else {
            return createFilePath(path, sitePath, sitePathEndIndex);
        }
    }
    
    /**
     * Creates a SharePointPath object for folder or collection type
     * 
     * @param path the full URL path
     * @param sitePath the extracted site path
     * @param sitePathEndIndex the end index of the site path
     * @return the created SharePointPath
     */
    private static SharePointPath createFolderOrCollectionPath(String path, String sitePath, int sitePathEndIndex) {
        String filePath = EMPTY;
        
        if (sitePathEndIndex < path.length()) {
            // filePath keeps its leading slash. For example, "/Docs/Sub" comes from
            // "/sites/team/Docs/Sub".
            filePath = path.substring(sitePathEndIndex);
        }
        
        return new SharePointPath(sitePath, filePath, EMPTY);
    }
    
    /**
     * Creates a SharePointPath object for file type
     * 
     * @param path the full URL path
     * @param sitePath the extracted site path
     * @param sitePathEndIndex the end index of the site path
     * @return the created SharePointPath
     */
    private static SharePointPath createFilePath(String path, String sitePath, int sitePathEndIndex) {
        String filePath = EMPTY;
        String name = EMPTY;
        
        if (sitePathEndIndex < path.length()) {
            // The last slash separates the name from its folder. For "/sites/team/Docs/a.txt", the
            // name is "a.txt" and filePath is "/Docs".
            int lastSlashIndex = path.lastIndexOf('/');
            if (lastSlashIndex > sitePathEndIndex) {
                name = path.substring(lastSlashIndex + 1);
                filePath = path.substring(sitePathEndIndex, lastSlashIndex);
            } else if (lastSlashIndex == sitePathEndIndex) {
                // A trailing slash gives an empty name.
                name = path.substring(lastSlashIndex + 1);
            }
        }
        
        return new SharePointPath(sitePath, filePath, name);
    }

    private record MarkerInfo(String marker, int index) {
    }

    public record SharePointPath(String sitePath, String filePath, String name) {}
}
