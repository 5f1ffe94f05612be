/*
 * Immutable input for creating or updating an OAuth client, mirroring the columns of the client
 * details table except the secret, which the service generates itself. Bean Validation rejects a
 * blank clientId, scope or authorizedGrantTypes only when the caller triggers validation; all
 * other fields may be null.
 */
package uz.alva.oneidoauth.dto.oauth2;

import javax.validation.constraints.NotBlank;

public class OauthClientDetailsRequest {
    @NotBlank
    private final String clientId;
    private final String clientName;
    /**
     * Stored verbatim; neither this class nor the entity parses or checks the format.
     */
    private final String resourceIds;
    @NotBlank
    private final String scope;
    @NotBlank
    private final String authorizedGrantTypes;
    private final String webServerRedirectUri;
    /**
     * Lifetimes are copied to the entity as given, including null.
     */
    private final Integer accessTokenValidity;
    private final Integer refreshTokenValidity;
    private final String autoApprove;

    /**
     * Fields are set only here, so the object cannot change once built. The entity's update copies
     * every field except clientId from it.
     */
    public OauthClientDetailsRequest(
        String clientId,
        String clientName,
        String resourceIds,
        String scope,
        String authorizedGrantTypes,
        String webServerRedirectUri,
        Integer accessTokenValidity,
        Integer refreshTokenValidity,
        String autoApprove
    ) {
        this.clientId = clientId;
        this.clientName = clientName;
        this.resourceIds = resourceIds;
        this.scope = scope;
        this.authorizedGrantTypes = authorizedGrantTypes;
        this.webServerRedirectUri = webServerRedirectUri;
        this.accessTokenValidity = accessTokenValidity;
        this.refreshTokenValidity = refreshTokenValidity;
        this.autoApprove = autoApprove;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientName() {
        return clientName;
    }

    public String getResourceIds() {
        return resourceIds;
    }

    public String getScope() {
        return scope;
    }

    public String getAuthorizedGrantTypes() {
        return authorizedGrantTypes;
    }

    public String getWebServerRedirectUri() {
        return webServerRedirectUri;
    }

    public Integer getAccessTokenValidity() {
        return accessTokenValidity;
    }

    public Integer getRefreshTokenValidity() {
        return refreshTokenValidity;
    }

    public String getAutoApprove() {
        return autoApprove;
    }
}
