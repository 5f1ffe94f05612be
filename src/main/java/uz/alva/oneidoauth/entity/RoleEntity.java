/*
 * Read-only JPA mapping of the roles table that also serves as a Spring Security authority, with
 * the role name as the authority string. Each role belongs to one client id, and defaultRole marks
 * roles that the role query hands to every user of that client.
 */
package uz.alva.oneidoauth.entity;

import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.springframework.security.core.GrantedAuthority;

@Entity
@Table(name = "roles")
public class RoleEntity implements GrantedAuthority {
    private static final long serialVersionUID = 1L;
    @Id
    private UUID id;
    private String name;
    private String clientId;
    private Boolean defaultRole;

    @Override
    public String getAuthority() {
        return name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Boolean getDefaultRole() {
        return defaultRole;
    }
}
