/*
 * Reads and edits which roles a user holds for each OAuth client. getUserAttachedRoles pages over
 * clients, not roles. For each client on the page it loads all of that client's roles and sorts
 * them into default roles, non-default roles attached to the user, and non-default roles not yet
 * attached. attach and detach first confirm that both the user and the role exist, then change the
 * link table.
 */
package uz.alva.oneidoauth.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import uz.alva.oneidoauth.dto.oauth2.MessageResponse;
import uz.alva.oneidoauth.dto.oauth2.UserRolesResponse;
import uz.alva.oneidoauth.entity.RoleEntity;
import uz.alva.oneidoauth.exceptions.ExceptionWithHttpStatusCode;
import uz.alva.oneidoauth.repository.OauthClientDetailsRepository;
import uz.alva.oneidoauth.repository.RoleRepository;
import uz.alva.oneidoauth.repository.UserRepository;

@Service
public class UserRoleService {
    private final RoleRepository roleRepository;
    private final UserRepository userRepository;
    private final OauthClientDetailsRepository oauthClientDetailsRepository;

    public UserRoleService(RoleRepository roleRepository, UserRepository userRepository, OauthClientDetailsRepository oauthClientDetailsRepository) {
        this.roleRepository = roleRepository;
        this.userRepository = userRepository;
        this.oauthClientDetailsRepository = oauthClientDetailsRepository;
    }

    public Collection<RoleEntity> getUserRolesByClient(UUID userId, String clientId) {
        return roleRepository.findUserRolesByClient(userId, clientId);
    }

    public Page<UserRolesResponse> getUserAttachedRoles(UUID userId, Pageable pageable) {
        // Attached role ids are loaded once for all clients, so each page entry needs only a set
        // lookup.
        Set<UUID> attached = roleRepository.findAttachedRoles(userId).stream().map(RoleEntity::getId).collect(Collectors.toSet());
        return oauthClientDetailsRepository.findAll(pageable).map(client -> {
            // partitioningBy always produces both the true and false keys, so the later get calls
            // never return null. A role whose defaultRole is null fails unboxing in the classifier
            // with a NullPointerException.
            Map<Boolean, List<RoleEntity>> byDefault = roleRepository.findAllByClientId(client.getClientId()).stream()
                .collect(Collectors.partitioningBy(RoleEntity::getDefaultRole));
            // Example: client roles A (default), B (attached) and C (not attached) give defaults
            // [A], attached [B] and available [C]. A default role is reported as default even if
            // it is also linked.
            Map<Boolean, List<RoleEntity>> byAttached = byDefault.get(false).stream()
                .collect(Collectors.partitioningBy(role -> attached.contains(role.getId())));
            return UserRolesResponse.of(userId, client.getClientId(), client.getClientName(),
                byDefault.get(true), byAttached.get(true), byAttached.get(false));
        });
    }

    public MessageResponse attach(UUID userId, UUID roleId) {
        check(userId, roleId);
        roleRepository.attach(userId, roleId);
        return new MessageResponse("success");
    }

    public MessageResponse detach(UUID userId, UUID roleId) {
        check(userId, roleId);
        roleRepository.detach(userId, roleId);
        return new MessageResponse("success");
    }

    private void check(UUID userId, UUID roleId) {
        if (!userRepository.existsById(userId) || !roleRepository.existsById(roleId)) {
            throw new ExceptionWithHttpStatusCode("not.found", HttpStatus.NOT_FOUND);
        }
    }
}
