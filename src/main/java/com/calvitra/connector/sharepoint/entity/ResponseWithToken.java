/*
 * Pairs a response body with the token fields inherited from AccessTokenResponse; RequestHelper
 * leaves those fields null unless a token refresh supplied new values.
 */
package com.calvitra.connector.sharepoint.entity;

import com.calvitra.docrepostarter.responses.AccessTokenResponse;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Equality and hash code use only entityResponse; the inherited token fields are ignored.
 */
@EqualsAndHashCode(callSuper = false)
@Getter
@Setter
public class ResponseWithToken extends AccessTokenResponse {

    private EntityResponse entityResponse;

    public ResponseWithToken(String accessToken, String refreshToken, String expiresIn, EntityResponse entityResponse) {
        super(accessToken, refreshToken, expiresIn);
        this.entityResponse = entityResponse;
    }

}
