/*
 * Downloads the opportunities CSV into the folder named by the first argument and reports its
 * size. It then prints each attachment of the notice named by the second argument, marking the
 * restricted ones.
 */
import com.calvitra.vtopportunitiesdownloader.OpportunitiesDownloader;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Downloads SAM.gov's opportunities CSV into a folder and lists a notice's attachments:
 * java -Dsam.gov.url=... ... examples/OpportunitiesExample.java FOLDER NOTICE_ID
 */
public class OpportunitiesExample {
    public static void main(String[] args) throws Exception {
        // The downloader is closed when this try block ends, which is before the file is measured
        // below.
        try (OpportunitiesDownloader downloader = new OpportunitiesDownloader(args[0])) {
            downloader.downloadCSVFile();
        }
        Path csv = Path.of(args[0], OpportunitiesDownloader.SAM_GOV_OPPORTUNITIES_CSV_FILENAME);
        System.out.println("Downloaded " + csv + ": " + Files.size(csv) + " bytes");
        for (OpportunitiesDownloader.OpportunityAttachment attachment : OpportunitiesDownloader.getAttachments(args[1])) {
            System.out.println("Attachment " + attachment.getName() + (attachment.getAccessible() ? " " : " (restricted) ") + attachment.getUrl());
        }
    }
}
