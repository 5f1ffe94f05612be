/*
 * Creates, edits, blocks and lists user accounts through the user repository, hashing passwords
 * with the injected encoder and linking roles through the role repository. Usernames must be
 * unique: create always checks, while update checks only when the name changes. Unknown ids raise
 * a 404 user.not.found, and a taken username raises a 400 user.exists.
 */
package uz.alva.oneidoauth.service;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.criteria.Predicate;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.HttpStatus;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import uz.alva.oneidoauth.dto.oauth2.UserRequest;
import uz.alva.oneidoauth.dto.oauth2.UserResponse;
import uz.alva.oneidoauth.entity.UserEntity;
import uz.alva.oneidoauth.exceptions.ExceptionWithHttpStatusCode;
import uz.alva.oneidoauth.repository.RoleRepository;
import uz.alva.oneidoauth.repository.UserRepository;

@Service
public class UserService {
    private final UserRepository userRepository;
    private final RoleRepository roleRepository;
    private final PasswordEncoder encoder;

    public UserService(UserRepository userRepository, RoleRepository roleRepository, PasswordEncoder encoder) {
        this.userRepository = userRepository;
        this.roleRepository = roleRepository;
        this.encoder = encoder;
    }

    @Transactional
    public UserResponse create(UserRequest userRequest) {
        checkUsername(userRequest.getUsername());
        // saveAndFlush forces the insert now, so the generated id exists before roles are attached
        // with it. The attach inserts join this transaction, so a failure there also rolls back
        // the new user.
        UserEntity userEntity = userRepository.saveAndFlush(withPassword(new UserEntity(userRequest), userRequest));
        if (userRequest.getRoles() != null) {
            // For each client id, only names that match an existing role of that client are
            // attached; unknown names are dropped without an error.
            userRequest.getRoles().forEach((clientId, names) -> roleRepository.findAllByClientIdAndNameIn(clientId, names)
                .forEach(role -> roleRepository.attach(userEntity.getId(), role.getId())));
        }
        return new UserResponse(userEntity);
    }

    @Transactional
    public UserResponse update(UUID userId, UserRequest userRequest) {
        UserEntity userEntity = find(userId);
        // Comparing with the stored name avoids rejecting a user who resubmits their own unchanged
        // username.
        if (!userEntity.getUsername().equals(userRequest.getUsername())) {
            checkUsername(userRequest.getUsername());
        }
        userEntity.update(userRequest);
        // The password is replaced only when the request carries one; a null keeps the existing
        // hash.
        return new UserResponse(userRepository.save(withPassword(userEntity, userRequest)));
    }

    @Transactional
    public UserResponse block(UUID userId) {
        return setAccountNonLocked(userId, false);
    }

    @Transactional
    public UserResponse unBlock(UUID userId) {
        return setAccountNonLocked(userId, true);
    }

    public UserResponse getById(UUID userId) {
        return new UserResponse(find(userId));
    }

    public Page<UserResponse> all(Pageable pageable, Boolean accountNonLocked, String searchText) {
        // Builds the filter from optional parts. A null lock flag skips the status filter, and a
        // null or blank search text skips the text filter. With both absent, and() over no
        // predicates matches every user.
        Specification<UserEntity> specification = (root, query, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (accountNonLocked != null) {
                predicates.add(builder.equal(root.get("accountNonLocked"), accountNonLocked));
            }
            if (searchText != null && !searchText.isBlank()) {
                // Name fields are lowercased on both sides so matching ignores case, while pnfl is
                // compared as stored. For example, the search text Ali becomes %ali% and matches
                // the username alimov.
                String like = "%" + searchText.toLowerCase() + "%";
                predicates.add(builder.or(
                    builder.like(builder.lower(root.get("username")), like),
                    builder.like(builder.lower(root.get("name")), like),
                    builder.like(builder.lower(root.get("surname")), like),
                    builder.like(root.get("pnfl"), like)
                ));
            }
            return builder.and(predicates.toArray(new Predicate[0]));
        };
        return userRepository.findAll(specification, pageable).map(UserResponse::new);
    }

    private UserResponse setAccountNonLocked(UUID userId, boolean accountNonLocked) {
        UserEntity userEntity = find(userId);
        userEntity.setAccountNonLocked(accountNonLocked);
        return new UserResponse(userRepository.save(userEntity));
    }

    private UserEntity withPassword(UserEntity userEntity, UserRequest userRequest) {
        if (userRequest.getPassword() != null) {
            userEntity.setPassword(encoder.encode(userRequest.getPassword()));
        }
        return userEntity;
    }

    private void checkUsername(String username) {
        if (userRepository.findByUsername(username).isPresent()) {
            throw new ExceptionWithHttpStatusCode("user.exists");
        }
    }

    private UserEntity find(UUID userId) {
        return userRepository.findById(userId)
            .orElseThrow(() -> new ExceptionWithHttpStatusCode("user.not.found", HttpStatus.NOT_FOUND));
    }
}
