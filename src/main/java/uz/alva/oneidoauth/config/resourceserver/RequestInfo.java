/*
 * Plain mutable holder for data about the caller of a request: the raw token, its claims map, user
 * identity fields, the OAuth client id and granted authority names. Every field starts null and
 * changes only through its setter. Nothing here parses the token, so whatever fills the holder
 * decides which fields are populated. withEImzo is a Boolean object, so readers must handle null
 * as well as true and false.
 */
package uz.alva.oneidoauth.config.resourceserver;

import java.util.List;
import java.util.Map;

public class RequestInfo {
    private String token;
    /**
     * The value type is a wildcard, so readers must cast each claim to the type they expect.
     */
    private Map<String, ?> claims;
    private String username;
    private String userPhone;
    private String userId;
    private String inn;
    private String pnfl;
    private Boolean withEImzo;
    private String clientId;
    private List<String> authorities;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Map<String, ?> getClaims() {
        return claims;
    }

    public void setClaims(Map<String, ?> claims) {
        this.claims = claims;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getInn() {
        return inn;
    }

    public void setInn(String inn) {
        this.inn = inn;
    }

    public String getPnfl() {
        return pnfl;
    }

    public void setPnfl(String pnfl) {
        this.pnfl = pnfl;
    }

    public Boolean getWithEImzo() {
        return withEImzo;
    }

    public void setWithEImzo(Boolean withEImzo) {
        this.withEImzo = withEImzo;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public List<String> getAuthorities() {
        return authorities;
    }

    public void setAuthorities(List<String> authorities) {
        this.authorities = authorities;
    }
}
