package com.calvitra.licensereader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * L1 and L2 with packages made here, signed with a key pair of the test's own.
 */
class VTLicenseReaderTest {

    private static final String PROMPTS = "{\"prompts\":[\"Summarise the document\"]}";

    @TempDir
    static Path folder;
    static KeyPair keyPair;
    static File publicKeyFile;

    @BeforeAll
    static void makeKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        publicKeyFile = Files.write(folder.resolve("public.der"), keyPair.getPublic().getEncoded()).toFile();
    }

    /** A prompts package: the AES-encrypted JSON, its key encrypted with the private key, and a signature. */
    private static File promptsPackage(String name, byte[] signedData) throws Exception {
        SecretKey aesKey = KeyGenerator.getInstance("AES").generateKey();
        Cipher aes = Cipher.getInstance("AES");
        aes.init(Cipher.ENCRYPT_MODE, aesKey);
        Cipher rsa = Cipher.getInstance("RSA");
        rsa.init(Cipher.ENCRYPT_MODE, keyPair.getPrivate());
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keyPair.getPrivate());
        signer.update(signedData);
        return zip(name, Map.of(
                "prompts.json", aes.doFinal(PROMPTS.getBytes(StandardCharsets.UTF_8)),
                "secret.vt", rsa.doFinal(aesKey.getEncoded()),
                "vt.sign", signer.sign()));
    }

    private static File zip(String name, Map<String, byte[]> entries) throws IOException {
        Path zip = folder.resolve(name);
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue());
                out.closeEntry();
            }
        }
        return zip.toFile();
    }

    @Test
    void promptsPackageIsDecryptedAndVerified() throws Exception {
        File signed = promptsPackage("prompts.zip", PROMPTS.getBytes(StandardCharsets.UTF_8));

        Optional<File> json = new VTLicenseReader(false).getJsonFile(signed, publicKeyFile);

        assertTrue(json.isPresent());
        assertEquals(PROMPTS, Files.readString(json.get().toPath()));
    }

    @Test
    void promptsPackageWhoseSignatureDoesNotMatchGivesNothing() throws Exception {
        File tampered = promptsPackage("tampered.zip", "other data".getBytes(StandardCharsets.UTF_8));

        assertTrue(new VTLicenseReader(false).getJsonFile(tampered, publicKeyFile).isEmpty());
    }

    @Test
    void licenceIsRefusedForAKeyThatIsNotThePublishers() throws Exception {
        File licence = zip("licence.zip", Map.of("license.vt", new byte[16], "secret.vt", new byte[16], "vt.sign", new byte[16]));

        for (boolean fips : new boolean[] {false, true}) {
            RuntimeException refused = assertThrows(RuntimeException.class,
                    () -> new VTLicenseReader(fips).getLicenseFile(licence, publicKeyFile));
            assertEquals("Public key is not from Acme Licensing", refused.getMessage());
        }
    }
}
