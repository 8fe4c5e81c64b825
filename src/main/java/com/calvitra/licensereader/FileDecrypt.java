/*
 * Decrypts a whole input file in memory with a fixed symmetric key and writes the plaintext to an
 * output file, switching to GCM parameters when an IV file is supplied.
 */
package com.calvitra.licensereader;

import java.io.File;
import java.nio.file.Files;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class FileDecrypt {
    private final Key decryptKey;
    private final Cipher cipher;

    public FileDecrypt(SecretKeySpec decryptKey, String algorithm) throws NoSuchPaddingException, NoSuchAlgorithmException {
        this.decryptKey = decryptKey;
        cipher = Cipher.getInstance(algorithm);
    }

    public void decryptFile(File input, File output, File ivFile) throws Exception {

        if (ivFile != null) {
            byte[] iv = Files.readAllBytes(ivFile.toPath());
            // The IV is the entire IV file's bytes; 128 is the authentication tag length in bits,
            // so tampered ciphertext makes doFinal throw instead of returning data.
            GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.DECRYPT_MODE, decryptKey, gcmSpec);
        } else {
            cipher.init(Cipher.DECRYPT_MODE, decryptKey);
        }

        Files.write(output.toPath(), cipher.doFinal(Files.readAllBytes(input.toPath())));
    }
}
