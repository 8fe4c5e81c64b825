/*
 * Carries the files listed under a folder along with any renewed tokens, which the constructor
 * hands to AccessTokenResponse.
 */
package com.calvitra.docrepostarter.responses;

import lombok.Getter;
import lombok.Setter;

import java.util.List;

@Getter
@Setter
public class FilesResponse extends AccessTokenResponse {
    private List<File> files;

    public FilesResponse(List<File> files, String accessToken, String refreshToken, String expiresIn) {
        super(accessToken, refreshToken, expiresIn);
        this.files = files;
    }
}
