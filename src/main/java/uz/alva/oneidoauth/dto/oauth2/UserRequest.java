/*
 * Immutable input for creating or updating a user account. Validation demands a non-blank username
 * and a non-null accountNonLocked; every other field may be null.
 */
package uz.alva.oneidoauth.dto.oauth2;

import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

public class UserRequest {
    private final String name;
    private final String surname;
    @NotBlank
    private final String username;
    /**
     * Plain text. The user service hashes it, and when it is null the stored hash stays as it is.
     */
    private final String password;
    private final String phone;
    private final String pnfl;
    private final String inn;
    /**
     * Maps a client id to role names for that client. The user service reads it only on creation
     * and attaches each matching role, skipping names that match no role without reporting an
     * error.
     */
    private final Map<String, List<String>> roles;
    @NotNull
    private final Boolean accountNonLocked;
    private final String juridicInn;

    public UserRequest(
        String name,
        String surname,
        String username,
        String password,
        String phone,
        String pnfl,
        String inn,
        Map<String, List<String>> roles,
        Boolean accountNonLocked,
        String juridicInn
    ) {
        this.name = name;
        this.surname = surname;
        this.username = username;
        this.password = password;
        this.phone = phone;
        this.pnfl = pnfl;
        this.inn = inn;
        this.roles = roles;
        this.accountNonLocked = accountNonLocked;
        this.juridicInn = juridicInn;
    }

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getPhone() {
        return phone;
    }

    public String getPnfl() {
        return pnfl;
    }

    public String getInn() {
        return inn;
    }

    public Map<String, List<String>> getRoles() {
        return roles;
    }

    public Boolean getAccountNonLocked() {
        return accountNonLocked;
    }

    public String getJuridicInn() {
        return juridicInn;
    }
}
