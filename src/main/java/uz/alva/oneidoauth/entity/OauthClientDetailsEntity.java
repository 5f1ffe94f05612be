/*
 * JPA mapping of the oauth_client_details table, whose rows the JDBC client details service also
 * reads when clients authenticate. Jackson serializes it by field, and the clientSecret hash is
 * marked @JsonIgnore so responses never include it. Building from a request sets the primary key
 * once. update overwrites every other column except the secret, which only setClientSecret
 * changes.
 */
package uz.alva.oneidoauth.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import uz.alva.oneidoauth.dto.oauth2.OauthClientDetailsRequest;

@Entity
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@Table(name = "oauth_client_details")
public class OauthClientDetailsEntity {
    @Id
    private String clientId;
    private String clientName;
    @JsonIgnore
    private String clientSecret;
    private String resourceIds;
    private String scope;
    private String authorizedGrantTypes;
    private String webServerRedirectUri;
    private Integer accessTokenValidity;
    private Integer refreshTokenValidity;
    @Column(name = "autoapprove")
    private String autoApprove;

    /**
     * Needed by JPA to instantiate rows loaded from the database.
     */
    protected OauthClientDetailsEntity() {
    }

    public OauthClientDetailsEntity(OauthClientDetailsRequest request) {
        this.clientId = request.getClientId();
        update(request);
    }

    /**
     * Nulls in the request overwrite stored values, so an update must resend every optional field
     * it wants to keep.
     */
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
}
