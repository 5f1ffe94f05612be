/*
 * Read-only view of a role that exposes only its id and name. The of factory copies both values
 * out of a RoleEntity.
 */
package uz.alva.oneidoauth.dto.oauth2;

import java.util.UUID;

import uz.alva.oneidoauth.entity.RoleEntity;

public class RoleDto {
    private final UUID id;
    private final String name;

    private RoleDto(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public static RoleDto of(RoleEntity roleEntity) {
        return new RoleDto(roleEntity.getId(), roleEntity.getName());
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
