/*
 * Unpacks a zipped license bundle into a scratch directory, checks its signature and decrypts its
 * payload: the RSA public key unwraps the AES key stored in secret.vt, which then decrypts the
 * payload file. File-based overloads parse the key and delegate to the PublicKey ones. Results are
 * plaintext temp files owned by the caller; errors surface as RuntimeException, while an
 * unverified signature yields an empty Optional.
 */
package com.calvitra.licensereader;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Optional;
import java.util.zip.ZipFile;

import javax.crypto.spec.SecretKeySpec;

public class VTLicenseReader {
    private static final String SECRET_VT = "/secret.vt";
    /**
     * Set once per reader; it selects AES/GCM with an IV file in getLicenseFile and picks which
     * built-in key signature is expected.
     */
    private boolean fipsEnable;

    public VTLicenseReader(boolean fipsEnable) {
        this.fipsEnable = fipsEnable;
    }

    public Optional<File> getLicenseFile(File license, File publicKey)  {
        return getLicenseFile(license, getPublicKey(publicKey));
    }

    public Optional<File> getJsonFile(File license, File publicKey)  {
        return getJsonFile(license, getPublicKey(publicKey));
    }

    /**
     * Expects X.509-encoded RSA key bytes; any read or parse failure is rethrown unchecked, so the
     * public wrappers throw for a bad key file.
     */
    private PublicKey getPublicKey(File publicKey) {

        try {
            byte[] keyBytes = Files.readAllBytes(publicKey.toPath());

            X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            return kf.generatePublic(spec);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public Optional<File> getLicenseFile(File license, PublicKey publicKey) {
        // Runs before any file access, so a non-matching key fails fast with an exception rather
        // than an empty result.
        if (!isPublicKeyFromCalviTra(publicKey)) {
            throw new RuntimeException("Public key is not from Acme Licensing");
        }

        // Anything that cannot be opened as a zip, including a missing file, gives an empty
        // result, not an error.
        if (!isZip(license.toPath())) {
            return Optional.empty();
        }

        // Create a temporary directory and unzip the file.
        Path destinationFolder = null;

        // The folder variable stays null if createTempDirectory throws, which is how the finally
        // block knows there is nothing to delete.
        try {
            destinationFolder = Files.createTempDirectory("unpack-tmp");

            String fileAlgorithm = "AES";
            File ivFile = null;
            if (fipsEnable) {
                fileAlgorithm = "AES/GCM/NoPadding";
                // The IV path is set only in FIPS mode; a null IV file makes FileDecrypt use plain
                // AES initialisation.
                ivFile = new File(destinationFolder + "/license.iv");
            }
            String keyAlgorithm = "RSA";
            String encryptedKey = destinationFolder + SECRET_VT;

            new Unzip().unzip(license, destinationFolder.toFile().getAbsolutePath());
            File encryptedFile = new File(destinationFolder + "/license.vt");
            byte[] signature = Files.readAllBytes(Paths.get(destinationFolder + "/vt.sign"));
            // The signature covers the still-encrypted license.vt and is checked before any key
            // unwrapping.
            boolean isSignatureVerified = new LicenseSign().verifyLicenseSignature(signature, encryptedFile.getAbsolutePath(), publicKey);
            if (isSignatureVerified) {

                SecretKeySpec secretKey = new SecretKeySpec(new DecryptSecretKey(keyAlgorithm).decryptFile(new File(encryptedKey), publicKey), "AES");
                FileDecrypt fileDecrypt = new FileDecrypt(secretKey, fileAlgorithm);

                // Created in the default temp directory, not the scratch folder, so it survives
                // the cleanup in finally and the caller owns it.
                File decryptedFile = Files.createTempFile("license", ".xml").toFile();
                fileDecrypt.decryptFile(encryptedFile, decryptedFile, ivFile);
                return Optional.of(decryptedFile);
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            if (destinationFolder != null) {
                // Runs on every exit once the folder exists; deletion errors are ignored inside
                // removeRecursive.
                removeRecursive(destinationFolder);
            }
        }

        return Optional.empty();
    }

    private boolean isZip(Path path) {
        try {
            ZipFile zip = new ZipFile(path.toFile());
            zip.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void removeRecursive(Path root) {
        if (root == null) return;
        try {
            if (!Files.exists(root)) return;

            // Files are deleted as they are visited and each directory only after its contents, so
            // every directory is empty when removed; walk errors are swallowed.
            Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.deleteIfExists(file);
                    return FileVisitResult.CONTINUE;
                }
                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    Files.deleteIfExists(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (Exception ignored) {}
    }


    /**
     * Unlike getLicenseFile, this path skips the key check and zip test, always uses plain AES
     * without an IV, and verifies the signature over the decrypted JSON rather than the
     * ciphertext.
     */
    public Optional<File> getJsonFile(File license, PublicKey publicKey) {

        try {
            String destinationFolder = Files.createTempDirectory("unpack-tmp").toFile().getAbsolutePath();
            String fileAlgorithm = "AES";
            String keyAlgorithm = "RSA";
            String encryptedKey = destinationFolder + SECRET_VT;

            new Unzip().unzip(license, destinationFolder);
            File encryptedFile = new File(destinationFolder + "/prompts.json");
            SecretKeySpec secretKey = new SecretKeySpec(new DecryptSecretKey(keyAlgorithm).decryptFile(new File(encryptedKey), publicKey), fileAlgorithm);
            FileDecrypt fileDecrypt = new FileDecrypt(secretKey, fileAlgorithm);

            File decryptedFile = Files.createTempFile("prompts", ".json").toFile();
            fileDecrypt.decryptFile(encryptedFile, decryptedFile, null);

            byte[] signature = Files.readAllBytes(Paths.get(destinationFolder + "/vt.sign"));
            boolean isSignatureVerified = new LicenseSign().verifyLicenseSignature(signature, decryptedFile.getAbsolutePath(), publicKey);

            if (isSignatureVerified) {
                return Optional.of(decryptedFile);
            }

        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return Optional.empty();
    }


    /**
     * Verifies the built-in signature over the key's own encoded bytes using that same key, so the
     * check passes when the stored signature verifies against the key's own encoding; verifier
     * errors are rethrown unchecked.
     */
    private boolean isPublicKeyFromCalviTra(PublicKey publicKey) {

        try {
            return new LicenseSign().verifyLicenseSignature(VTPublicKeySignature.getPublicKeySignature(fipsEnable), publicKey.getEncoded(), publicKey);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

    }
}
