package uz.alva.oneidoauth.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import uz.alva.oneidoauth.dto.oauth2.OauthClientDetailsRequest;

@Entity
@Table(name = "oauth_client_details")
public class OauthClientDetailsEntity {
    @Id
    private String clientId;
    private String clientName;
    private String clientSecret;
    private String resourceIds;
    private String scope;
    private String authorizedGrantTypes;
    private String webServerRedirectUri;
    private Integer accessTokenValidity;
    private Integer refreshTokenValidity;
    @Column(name = "autoapprove")
    private String autoApprove;

    protected OauthClientDetailsEntity() {
    }

    public OauthClientDetailsEntity(OauthClientDetailsRequest request) {
        this.clientId = request.getClientId();
        update(request);
    }

    public void update(OauthClientDetailsRequest request) {
        this.clientName = request.getClientName();
        this.resourceIds = request.getResourceIds();
        this.scope = request.getScope();
        this.authorizedGrantTypes = request.getAuthorizedGrantTypes();
        this.webServerRedirectUri = request.getWebServerRedirectUri();
        this.accessTokenValidity = request.getAccessTokenValidity();
        this.refreshTokenValidity = request.getRefreshTokenValidity();
        this.autoApprove = request.getAutoApprove();
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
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
