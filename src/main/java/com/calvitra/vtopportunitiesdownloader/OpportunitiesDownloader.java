/*
 * Fetches the contract opportunities CSV by driving a headless Chrome browser through a
 * data-services page, and looks up a notice's attachments through a JSON HTTP call. The public
 * constructor checks the target directory, creates a private staging directory and points Chrome's
 * downloads at it. downloadCSVFile then loads the page, clicks the CSV link, accepts the terms,
 * polls the staging directory for a .csv, and copies it under a fixed name into the target
 * directory before deleting the staged copy. close quits the browser and deletes the staging
 * directory, so instances belong in try-with-resources. getAttachments is static and needs no
 * browser.
 */
package com.calvitra.vtopportunitiesdownloader;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.SystemUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;
import org.springframework.util.FileSystemUtils;

/***
 * Downloads all Available opportunities from SAM in a CSV file to a specified directory.
 * <p>
 * Download to a temporary directory and then moved to the download directory to prevent other processes from reading an
 * in-progress opportunity
 */
public class OpportunitiesDownloader implements AutoCloseable {
    /**
     * Seconds slept between checks of the staging directory in downloadCsv.
     */
    public static final int POLLING_INTERVAL_SECONDS = 1;
    /**
     * Used as the number of polling iterations, each sleeping POLLING_INTERVAL_SECONDS, so the
     * wait is 300 seconds only while the interval stays 1.
     */
    public static final int CSV_DOWNLOAD_TIMEOUT_AFTER_SECONDS = 300;
    /**
     * Fixed name the CSV gets in the download directory, so each successful run replaces the
     * previous file.
     */
    public static final String SAM_GOV_OPPORTUNITIES_CSV_FILENAME = "sam_gov_opportunities.csv";

    /**
     * SAM.gov's address, from the system property sam.gov.url; the addresses below are built on it.
     */
    static final String SAM_GOV_BASE_URL = System.getProperty("sam.gov.url", "https://sam.gov");
    /**
     * Page listing the opportunities data files; downloadCsv takes the second file link on it as
     * the CSV.
     */
    static final String SAM_GOV_URL = SAM_GOV_BASE_URL + "/data-services/Contract%20Opportunities/datagov?privacy=Public";
    /**
     * getAttachments replaces %NOTICE_ID% with the notice ID to list that notice's resources.
     */
    static final String SAM_ATTACHMENTS_URL_TEMPLATE = SAM_GOV_BASE_URL + "/api/prod/opps/v3/opportunities/%NOTICE_ID%/resources?api_key=null&excludeDeleted=false&withScanResult=false";
    /**
     * getLinks replaces %RESOURCE_ID% once for each file attachment; the query string ends with an
     * empty token value.
     */
    static final String SAM_ATTACHMENT_DOWNLOAD_URL_TEMPLATE = SAM_GOV_BASE_URL + "/api/prod/opps/v3/opportunities/resources/files/%RESOURCE_ID%/download?api_key=null&token=";

    /**
     * Final destination, checked to exist and be a directory at construction.
     */
    final String downloadDirectory;
    /**
     * Created once per instance; Chrome downloads into it and also uses it as its profile
     * directory, and close deletes it.
     */
    final String tempDownloadDirectory;
    /**
     * Started by setupDriver in the public constructor, or handed in through the package-private
     * one.
     */
    WebDriver driver;

    /**
     * Rejects null, blank, missing or non-directory paths before creating anything; the staging
     * directory must exist before setupDriver, which writes its path into Chrome's preferences.
     */
    public OpportunitiesDownloader(String downloadDirectory) throws OpportunityDownloadException {
        if (null != downloadDirectory && !downloadDirectory.isBlank()) {
            File file = new File(downloadDirectory);
            if (file.exists() && file.isDirectory()) {
                this.downloadDirectory = downloadDirectory;
                try {
                    tempDownloadDirectory = createSecureTempDir();
                } catch (IOException e) {
                    throw new OpportunityDownloadException("Failed to create temporary (staging) download directory");
                }

                setupDriver();
            } else
                throw new OpportunityDownloadException("Download directory %s does not exist or is not a directory".formatted(downloadDirectory));
        } else
            throw new OpportunityDownloadException("Download directory cannot null or empty");
    }

    /**
     * Runs the same checks as the public constructor but keeps the given driver instead of
     * starting Chrome; this constructor does not point that driver at the staging directory.
     */
    OpportunitiesDownloader(String downloadDirectory, final WebDriver driver) throws OpportunityDownloadException {
        if (null != downloadDirectory && !downloadDirectory.isBlank()) {
            File file = new File(downloadDirectory);
            if (file.exists() && file.isDirectory()) {
                this.downloadDirectory = downloadDirectory;
                try {
                    tempDownloadDirectory = createSecureTempDir();
                } catch (IOException e) {
                    throw new OpportunityDownloadException("An error occurred while creating the temporary directory", e);
                }
                this.driver = driver;
            } else
                throw new OpportunityDownloadException("Download directory %s does not exist or is not a directory".formatted(downloadDirectory));
        } else
            throw new OpportunityDownloadException("Download directory cannot null or empty");
    }

    /**
     * Download the SAM opportunities file. Downloads the 'csv' version
     */
    public final void downloadCSVFile() throws OpportunityDownloadException {
        // Any failure in loading, clicking, waiting or copying is wrapped in one
        // OpportunityDownloadException.
        try {
            WebDriverWait wait = getDownloadPage(SAM_GOV_URL);
            downloadCsv(wait);
            // downloadCsv throws when no .csv appeared, so on normal return this check passes and
            // guards the copy.
            if(isFileDownloaded()) {
                List<Path> csvFiles = getDownloadedCsvFilePaths();
                // Only expecting one CSV file to be downloaded
                Files.copy(
                        csvFiles.get(0),
                        Path.of(downloadDirectory + File.separator + SAM_GOV_OPPORTUNITIES_CSV_FILENAME),
                        StandardCopyOption.REPLACE_EXISTING
                );
                // Removes the staged file so that a later call on the same instance does not find
                // a stale .csv and stop polling at once.
                Files.deleteIfExists(csvFiles.get(0));
            }
        } catch (Exception e) {
            throw new OpportunityDownloadException("Error during download process", e);
        }
    }

    /**
     * Lists the regular files directly inside the staging directory whose names end in .csv;
     * try-with-resources closes the directory stream.
     */
    private List<Path> getDownloadedCsvFilePaths() throws IOException {
        try (Stream<Path> pathStream = Files.list(Path.of(tempDownloadDirectory))) {
            return pathStream
                    .filter(Files::isRegularFile)
                    .filter(OpportunitiesDownloader::isCsvFile).toList();
        }
    }

    protected void downloadCsv(WebDriverWait wait) throws OpportunityDownloadException, InterruptedException {
        // When the list is empty, the method fails with a clear message before indexing.
        List<WebElement> elements = driver.findElements(By.className("data-service-file-link"));
        if (elements.isEmpty()) {
            throw new OpportunityDownloadException("No CSV link found on page");
        }

        // Element [1] is the csv file
        WebElement csvLink = elements.get(1);
        csvLink.click();

        // Clicking the link brings up a terms-of-use element; this waits for it up to the 10
        // seconds set in getDownloadPage.
        wait.until(ExpectedConditions.presenceOfElementLocated(By.tagName("terms-of-use")));
        WebElement terms = driver.findElements(By.tagName("terms-of-use")).get(0);
        List<WebElement> termsDivs = terms.findElements(By.tagName("div"));
        // The last div inside the terms element is the scroll target.
        WebElement lastDiv = termsDivs.get(termsDivs.size() - 1);

        // Scroll to last Div on terms-of-use to activate the "Accept" Button
        new Actions(driver)
                .moveToElement(lastDiv)
                .perform();
        // Clicking Accept is what starts the download into the staging directory.
        driver.findElement(By.xpath("//Button[contains(text(), 'Accept')]")).click();

        // Polls at most CSV_DOWNLOAD_TIMEOUT_AFTER_SECONDS times and stops as soon as any .csv
        // name appears.
        for (int i = 0; i < CSV_DOWNLOAD_TIMEOUT_AFTER_SECONDS; i++) {
            if (isFileDownloaded()) {
                break;
            }
            Thread.sleep(POLLING_INTERVAL_SECONDS * 1000);
        }

        // Checks once more after the loop, so the method throws only if nothing has arrived by the
        // last iteration.
        if (!isFileDownloaded()) {
            throw new OpportunityDownloadException("CSV file not downloaded after %d seconds".formatted(CSV_DOWNLOAD_TIMEOUT_AFTER_SECONDS));
        }
    }

    /**
     * Loads the url, waits up to 10 seconds for a body element, then sleeps a further 2 seconds;
     * downloadCsv reuses the returned wait with its 10 second limit.
     */
    protected WebDriverWait getDownloadPage(final String url) throws InterruptedException {
        driver.get(url);
        WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(10));
        wait.until(ExpectedConditions.presenceOfElementLocated(By.tagName("body")));
        Thread.sleep(2000); // Additional wait for JS execution
        return wait;
    }

    private void setupDriver() {
        System.setProperty("webdriver.chrome.verboseLogging", "true");

        Map<String, Object> prefs = new HashMap<>();
        // Chrome saves downloads into the staging directory without a prompt, which is the
        // directory isFileDownloaded watches.
        prefs.put("download.default_directory", tempDownloadDirectory);
        prefs.put("download.prompt_for_download", false);
        prefs.put("download.directory_upgrade", true);
        prefs.put("safebrowsing.enabled", true);

        ChromeOptions options = new ChromeOptions();
        // Runs headless with a fixed 1920x1080 window; the profile also lives in the staging
        // directory, so close removes both.
        options.addArguments(
                "--headless",
                "--allow-external-pages",
                "--no-sandbox",
                "--disable-dev-shm-usage",
                "--disable-gpu",
                "--disable-popup-blocking",
                "--window-size=1920,1080",
                "--user-data-dir=" + tempDownloadDirectory
        );
        options.setExperimentalOption("prefs", prefs);
        driver = new ChromeDriver(options);
    }

    /**
     * The name is lowercased before the suffix test, so DATA.CSV matches.
     */
    private static boolean isCsvFile(Path p) {
        return p.toString()
                .toLowerCase()
                .endsWith(".csv");
    }

    /**
     * Returns true when the staging directory holds any entry whose name ends in .csv, and false
     * when the directory is missing; unlike getDownloadedCsvFilePaths, it does not require a
     * regular file.
     */
    private boolean isFileDownloaded() throws OpportunityDownloadException {
        try {
            Path downloadPath = Paths.get(tempDownloadDirectory);
            if (!Files.exists(downloadPath)) {
                return false;
            }

            // Only looking for CSV files - assuming a downloaded files will have a .csv
            try (Stream<Path> pathStream = Files.list(downloadPath)) {
                return pathStream
                        .anyMatch(path -> path.toString()
                                .toLowerCase()
                                .endsWith(".csv"));
            }
        } catch (IOException e) {
            // A listing error becomes OpportunityDownloadException without the IOException
            // attached.
            throw new OpportunityDownloadException("Error checking downloaded files");
        }
    }

    /**
     * On Windows the directory gets default permissions; on other systems it is created owner-only
     * (rwx------) in one step.
     */
    private String createSecureTempDir() throws IOException {
        // If Windows
        if (SystemUtils.IS_OS_WINDOWS) {
            return Files.createTempDirectory("sam_gov_csv").toAbsolutePath().toString();
        } else {
            Set<PosixFilePermission> permissions = PosixFilePermissions.fromString("rwx------");
            FileAttribute<Set<PosixFilePermission>> fileAttribute = PosixFilePermissions.asFileAttribute(permissions);
            return Files.createTempDirectory("sam_gov_csv", fileAttribute).toAbsolutePath().toString();
        }
    }

    @Override
    public void close() {
        // Handles the case where no driver was ever assigned; quit() ends the browser session and
        // the driver process. The staging directory, which holds the browser profile, goes last.
        if (driver != null) {
            driver.quit();
        }
        try {
            FileSystemUtils.deleteRecursively(Path.of(tempDownloadDirectory));
        } catch (IOException e) {
            // Left behind: any downloaded CSV has already been moved out of it.
        }
    }

    /**
     * Get Attachment URLs for opportunity.
     *
     * @param noticeId  - The notice ID used to lookup attachments
     * @return - A list of {@link OpportunityAttachment}
     * @throws IOException - An error occurred while parsing the response from 'sam.gov'
     */
    public static List<OpportunityAttachment> getAttachments(String noticeId) throws IOException, InterruptedException {
        // The notice ID is inserted into the path as given, without URL encoding.
        String url = OpportunitiesDownloader.SAM_ATTACHMENTS_URL_TEMPLATE.replace("%NOTICE_ID%", noticeId);

        // Doing a lookup to the notice ids -> (url and title)
        HttpClient client = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.ALWAYS)
                .build();

        // Asks for HAL JSON, whose nested resources sit under _embedded, the only field
        // SamAttachmentResponse maps.
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Accept", "application/hal+json")
                .GET()
                .build();

        // The body is parsed whatever the status code; unknown fields are ignored by the mapped
        // classes.
        HttpResponse<String> response = client.send(req, HttpResponse.BodyHandlers.ofString());
        ObjectMapper mapper = new ObjectMapper();
        return getLinks(noticeId, mapper.readValue(response.body(), SamAttachmentResponse.class));
    }

    /**
     * Walks each opportunityAttachmentList entry's attachments, skipping null lists and keeping
     * only type file; for example, two entries that each hold one file and one link give two
     * results, in list order.
     */
    private static List<OpportunityAttachment> getLinks(String noticeId, SamAttachmentResponse root) {
        List<OpportunityAttachment> downloadUrls = new ArrayList<>();
        if (root._embedded != null && root._embedded.opportunityAttachmentList != null) {
            for (OpportunityAttachmentList attachmentList : root._embedded.opportunityAttachmentList) {
                if (attachmentList.attachments == null) continue;
                for (SamAttachment attachment : attachmentList.attachments) {
                    if (attachment.type != null && attachment.type.equals("file")) {
                        // accessible is true only when accessLevel equals public exactly.
                        downloadUrls.add(OpportunityAttachment.builder()
                                .url(OpportunitiesDownloader.SAM_ATTACHMENT_DOWNLOAD_URL_TEMPLATE
                                        .replace("%NOTICE_ID%", noticeId)
                                        .replace("%RESOURCE_ID%", attachment.resourceId))
                                .name(attachment.name)
                                .accessible(attachment.accessLevel.equals("public"))
                                .build());
                    }
                }
            }
        }
        // The list is empty when the response has no _embedded data or no file attachments.
        return downloadUrls;
    }

    /**
     * Root of the resources response; every other top-level field is dropped.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SamAttachmentResponse {
        public Embedded _embedded;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    static class Embedded {
        public List<OpportunityAttachmentList> opportunityAttachmentList;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    static class OpportunityAttachmentList {
        public List<SamAttachment> attachments;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    static class SamAttachment {
        public String resourceId;
        public String name;
        public String type;
        public String accessLevel;
        /**
         * Parsed, but getLinks does not read it.
         */
        public long size;
    }

    /**
     * Lombok generates getters, setters, equals, hashCode, toString, both constructors and the
     * builder that getLinks uses.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    public static class OpportunityAttachment implements Serializable {
        private static final long serialVersionUID = -6774784002727701292L;

        String url;
        String name;
        Boolean accessible;
    }
}
