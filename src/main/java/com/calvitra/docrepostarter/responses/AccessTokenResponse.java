/*
 * Holds the access token, refresh token and lifetime that the token endpoint returns. Jackson
 * builds it through the annotated constructor, which maps the snake_case JSON names onto the
 * fields. The per-call responses extend it so that they can hand back renewed tokens.
 */
package com.calvitra.docrepostarter.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * Tokens from the sign-in service; Jackson reads the token endpoint's JSON into it.
 */
@Getter
@Setter
@SuperBuilder
public class AccessTokenResponse {
    private String accessToken;
    private String refreshToken;
    private String expiresIn;

    @JsonCreator
    public AccessTokenResponse(@JsonProperty("access_token") String accessToken,
                               @JsonProperty("refresh_token") String refreshToken,
                               @JsonProperty("expires_in") String expiresIn) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresIn = expiresIn;
    }
}
