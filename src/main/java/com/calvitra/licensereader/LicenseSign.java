package com.calvitra.licensereader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

public class LicenseSign {

    /**
     * An RSA signature over the SHA-256 digest. initVerify throws unless the key is an RSA public
     * key.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    /**
     * True only where the signature over the file's bytes verifies with the key.
     */
    public boolean verifyLicenseSignature(byte[] signature, String filePath, PublicKey publicKey)
            throws IOException, GeneralSecurityException {
        // Reads the whole file into memory before verifying it.
        return verifyLicenseSignature(signature, Files.readAllBytes(Path.of(filePath)), publicKey);
    }

    /**
     * True only where the signature over the data verifies with the key; a signature that isn't
     * one for this key, whatever its length, does not verify.
     */
    public boolean verifyLicenseSignature(byte[] signature, byte[] data, PublicKey publicKey)
            throws GeneralSecurityException {
        Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
        verifier.initVerify(publicKey);
        verifier.update(data);
        try {
            // verify throws SignatureException for a malformed signature, such as one of the wrong
            // length. Here that counts as a failed check, not an error.
            return verifier.verify(signature);
        } catch (SignatureException e) {
            return false;
        }
    }
}
