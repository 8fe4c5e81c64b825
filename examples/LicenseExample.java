import com.calvitra.licensereader.VTLicenseReader;

import java.io.File;
import java.nio.file.Files;
import java.util.Optional;
import java.util.zip.ZipFile;

/**
 * Reads a licence package with the licence reader: java ... examples/LicenseExample.java PACKAGE PUBLIC_KEY [fips]
 * A package holding prompts.json is decrypted and verified; any other is read as a licence.
 */
public class LicenseExample {
    public static void main(String[] args) throws Exception {
        File licencePackage = new File(args[0]);
        File publicKey = new File(args[1]);
        VTLicenseReader reader = new VTLicenseReader(args.length > 2 && "fips".equals(args[2]));
        boolean prompts;
        // The zip is opened only to look for prompts.json, and it is closed before the reader
        // opens the package itself.
        try (ZipFile zip = new ZipFile(licencePackage)) {
            prompts = zip.getEntry("prompts.json") != null;
        }
        // Both reader calls take the same package and key. The example treats an empty result as a
        // signature that failed to verify.
        Optional<File> read = prompts ? reader.getJsonFile(licencePackage, publicKey) : reader.getLicenseFile(licencePackage, publicKey);
        System.out.println(read.isPresent() ? Files.readString(read.get().toPath()) : "The package's signature does not verify");
    }
}
