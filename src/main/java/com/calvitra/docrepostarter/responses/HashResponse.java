/*
 * Pairs one file's content hash with any tokens the call renewed, which the superclass holds.
 */
package com.calvitra.docrepostarter.responses;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class HashResponse extends AccessTokenResponse {
    private String hash;

    public HashResponse(String hash, String accessToken, String refreshToken, String expiresIn) {
        super(accessToken, refreshToken, expiresIn);
        this.hash = hash;
    }
}
