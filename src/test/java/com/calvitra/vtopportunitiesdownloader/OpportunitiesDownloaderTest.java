package com.calvitra.vtopportunitiesdownloader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvitra.vtopportunitiesdownloader.OpportunitiesDownloader.OpportunityAttachment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * D1 and D2 against the SAM.gov stand-in of stubs/samgov, with Debian's chromium and chromedriver.
 */
class OpportunitiesDownloaderTest {

    private static final Path DATA = Path.of("stubs", "samgov", "data");
    private static final String NOTICE_ID = "a1b2c3d4e5f60718293a4b5c6d7e8f90";
    private static String baseUrl;

    @BeforeAll
    static void startStandIn() throws Exception {
        Process stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/samgov/SamGovStub.java", "--port", "0", "--data", DATA.toString())
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8)).readLine();
        baseUrl = line.substring(line.indexOf("http://"));
        // Read when OpportunitiesDownloader is first loaded, which is after this.
        System.setProperty("sam.gov.url", baseUrl);
        // The chromedriver on the PATH, so that Selenium neither looks for nor downloads another.
        Stream.of(System.getenv("PATH").split(File.pathSeparator)).map(folder -> Path.of(folder, "chromedriver"))
                .filter(Files::isExecutable).findFirst()
                .ifPresent(driver -> System.setProperty("webdriver.chrome.driver", driver.toString()));
    }

    @Test
    void csvIsDownloadedIntoTheFolder(@TempDir Path folder) throws Exception {
        try (OpportunitiesDownloader downloader = new OpportunitiesDownloader(folder.toString())) {
            downloader.downloadCSVFile();
        }

        assertArrayEquals(Files.readAllBytes(DATA.resolve("datagov/ContractOpportunitiesFullCSV.csv")),
                Files.readAllBytes(folder.resolve(OpportunitiesDownloader.SAM_GOV_OPPORTUNITIES_CSV_FILENAME)));
    }

    @Test
    void aFolderThatDoesNotExistIsRefused(@TempDir Path folder) {
        OpportunityDownloadException refused = assertThrows(OpportunityDownloadException.class,
                () -> new OpportunitiesDownloader(folder.resolve("missing").toString()));
        assertTrue(refused.getMessage().contains("does not exist"));
    }

    @Test
    void attachmentsAreTheNoticesFilesAccessibleWherePublic() throws Exception {
        List<OpportunityAttachment> attachments = OpportunitiesDownloader.getAttachments(NOTICE_ID);

        assertEquals(List.of("Statement of Work.pdf", "Wage Determination.docx", "Site Security Plan.pdf"),
                attachments.stream().map(OpportunityAttachment::getName).toList());
        assertEquals(List.of(true, true, false), attachments.stream().map(OpportunityAttachment::getAccessible).toList());
        assertTrue(attachments.get(0).getUrl().startsWith(baseUrl + "/api/prod/opps/v3/opportunities/resources/files/"));
        assertTrue(OpportunitiesDownloader.getAttachments("0000000000000000000000000000dead").isEmpty());
    }
}
