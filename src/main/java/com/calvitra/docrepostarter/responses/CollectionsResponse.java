/*
 * Carries a site's document libraries together with any tokens the call renewed; the three token
 * values go to AccessTokenResponse unchanged.
 */
package com.calvitra.docrepostarter.responses;

import lombok.Getter;
import lombok.Setter;

import java.util.List;

@Getter
@Setter
public class CollectionsResponse extends AccessTokenResponse {
    private List<Collection> collections;

    public CollectionsResponse(List<Collection> collections, String accessToken, String refreshToken, String expiresIn) {
        super(accessToken, refreshToken, expiresIn);
        this.collections = collections;
    }
}
