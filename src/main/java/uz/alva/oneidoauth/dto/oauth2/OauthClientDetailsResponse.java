/*
 * Pairs a stored client with an optional plain secret for JSON output. @JsonUnwrapped flattens the
 * entity's fields into the top level. The service passes a non-null clientSecret only when it has
 * just generated one.
 */
package uz.alva.oneidoauth.dto.oauth2;

import com.fasterxml.jackson.annotation.JsonUnwrapped;

import uz.alva.oneidoauth.entity.OauthClientDetailsEntity;

public class OauthClientDetailsResponse {
    @JsonUnwrapped
    private final OauthClientDetailsEntity client;
    private final String clientSecret;

    public OauthClientDetailsResponse(OauthClientDetailsEntity client, String clientSecret) {
        this.client = client;
        this.clientSecret = clientSecret;
    }

    public OauthClientDetailsEntity getClient() {
        return client;
    }

    public String getClientSecret() {
        return clientSecret;
    }
}
