/*
 * JPA mapping of the users table, serialized field by field with the password hash hidden by
 * @JsonIgnore. JPA generates the id on first save, so it is null until the entity has been
 * persisted. Requests feed the entity through the constructor or update, and neither touches the
 * password; the service sets the hash separately through setPassword.
 */
package uz.alva.oneidoauth.entity;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import uz.alva.oneidoauth.dto.oauth2.UserRequest;

@Entity
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@Table(name = "users")
public class UserEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    @Id
    @GeneratedValue
    private UUID id;
    private String name;
    private String surname;
    private String username;
    @JsonIgnore
    private String password;
    private String phone;
    private String pnfl;
    private String inn;
    private Boolean accountNonLocked;
    private String juridicInn;

    protected UserEntity() {
    }

    public UserEntity(UserRequest request) {
        update(request);
    }

    /**
     * Each copied field is overwritten even when the request value is null, so an update that
     * omits a field clears it.
     */
    public void update(UserRequest request) {
        this.name = request.getName();
        this.surname = request.getSurname();
        this.username = request.getUsername();
        this.phone = request.getPhone();
        this.pnfl = request.getPnfl();
        this.inn = request.getInn();
        this.accountNonLocked = request.getAccountNonLocked();
        this.juridicInn = request.getJuridicInn();
    }

    public UUID getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getInn() {
        return inn;
    }

    public Boolean getAccountNonLocked() {
        return accountNonLocked;
    }

    public void setAccountNonLocked(Boolean accountNonLocked) {
        this.accountNonLocked = accountNonLocked;
    }
}
