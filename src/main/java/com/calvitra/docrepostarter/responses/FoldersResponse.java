/*
 * Carries the folders found under a library path together with any renewed tokens, which are
 * passed up to AccessTokenResponse.
 */
package com.calvitra.docrepostarter.responses;

import lombok.Getter;
import lombok.Setter;

import java.util.List;

@Getter
@Setter
public class FoldersResponse extends AccessTokenResponse {
    private List<Folder> folders;

    public FoldersResponse(List<Folder> folders, String accessToken, String refreshToken, String expiresIn) {
        super(accessToken, refreshToken, expiresIn);
        this.folders = folders;
    }
}
