/*
 * Decrypts a whole key file with a caller-supplied public key to recover raw secret key bytes,
 * reusing one Cipher built for the given transformation.
 */
package com.calvitra.licensereader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.PublicKey;

import javax.crypto.Cipher;

public class DecryptSecretKey {

    private final Cipher cipher;

    public DecryptSecretKey(String cipherAlgorithm) throws IOException, GeneralSecurityException {
        cipher = Cipher.getInstance(cipherAlgorithm);
    }


    public byte[] decryptFile(File secretKeyFile, PublicKey publicKey) throws IOException, GeneralSecurityException {
        // Initialising on every call resets the shared cipher, so one instance can decrypt several
        // files in turn.
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        return cipher.doFinal(getFileInBytes(secretKeyFile));
    }


    private byte[] getFileInBytes(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }
}
