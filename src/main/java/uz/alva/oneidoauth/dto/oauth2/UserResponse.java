/*
 * JSON wrapper for one user. The entity's visible fields are flattened to the top level of the
 * body.
 */
package uz.alva.oneidoauth.dto.oauth2;

import com.fasterxml.jackson.annotation.JsonUnwrapped;

import uz.alva.oneidoauth.entity.UserEntity;

public class UserResponse {
    @JsonUnwrapped
    private final UserEntity user;

    public UserResponse(UserEntity user) {
        this.user = user;
    }

    public UserEntity getUser() {
        return user;
    }
}
