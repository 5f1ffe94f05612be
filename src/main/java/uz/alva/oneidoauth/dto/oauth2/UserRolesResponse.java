/*
 * Response shape describing one user's roles for one client, split into default, added and
 * not-added lists. Outside code builds it through the static factory of, which converts RoleEntity
 * collections into RoleDto lists, while the private constructor only stores values. Public setters
 * let callers change any field afterwards.
 */
package uz.alva.oneidoauth.dto.oauth2;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import uz.alva.oneidoauth.entity.RoleEntity;

public class UserRolesResponse {
    private UUID userId;
    private String clientId;
    private String clientName;
    /**
     * Each list is null when its input collection was null and empty when the input was empty, so
     * readers must handle both.
     */
    private List<RoleDto> defaultRoles;
    private List<RoleDto> addedRoles;
    private List<RoleDto> notAddedRoles;

    private UserRolesResponse(
        UUID userId,
        String clientId,
        String clientName,
        List<RoleDto> defaultRoles,
        List<RoleDto> addedRoles,
        List<RoleDto> notAddedRoles
    ) {
        this.userId = userId;
        this.clientId = clientId;
        this.clientName = clientName;
        this.defaultRoles = defaultRoles;
        this.addedRoles = addedRoles;
        this.notAddedRoles = notAddedRoles;
    }

    /**
     * Maps each non-null collection through RoleDto::of into a new List, and the attachedRoles
     * argument becomes addedRoles. For example, two attached roles and a null notAddedRoles give
     * addedRoles of size two and notAddedRoles null.
     */
    public static UserRolesResponse of(
        UUID userId,
        String clientId,
        String clientName,
        Collection<RoleEntity> defaultRoles,
        Collection<RoleEntity> attachedRoles,
        Collection<RoleEntity> notAddedRoles
    ) {
        return new UserRolesResponse(
            userId,
            clientId,
            clientName,
            defaultRoles != null ? defaultRoles.stream().map(RoleDto::of).collect(Collectors.toList()) : null,
            attachedRoles != null ? attachedRoles.stream().map(RoleDto::of).collect(Collectors.toList()) : null,
            notAddedRoles != null ? notAddedRoles.stream().map(RoleDto::of).collect(Collectors.toList()) : null
        );
    }

    public UUID getUserId() {
        return userId;
    }

    public void setUserId(UUID userId) {
        this.userId = userId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public List<RoleDto> getDefaultRoles() {
        return defaultRoles;
    }

    public void setDefaultRoles(List<RoleDto> defaultRoles) {
        this.defaultRoles = defaultRoles;
    }

    public List<RoleDto> getAddedRoles() {
        return addedRoles;
    }

    public void setAddedRoles(List<RoleDto> addedRoles) {
        this.addedRoles = addedRoles;
    }

    public List<RoleDto> getNotAddedRoles() {
        return notAddedRoles;
    }

    public void setNotAddedRoles(List<RoleDto> notAddedRoles) {
        this.notAddedRoles = notAddedRoles;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }
}
