/*
 * Spring Security UserDetails wrapper around a UserEntity that also records whether the login came
 * through EImzo, its EIMZO_TYPE and its juridicInn. Username and lock state are read from the
 * entity on each call. Authorities and an optional password override are held locally and filled
 * in by UserDetailsServiceImpl after construction. The expiry and enabled checks always return
 * true.
 */
package uz.alva.oneidoauth.service;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

import uz.alva.oneidoauth.entity.EIMZO_TYPE;
import uz.alva.oneidoauth.entity.UserEntity;

public class UserDetailsImpl implements UserDetails {
  private static final Logger logger = LogManager.getLogger("ServiceLogger");
  private static final long serialVersionUID = 1231543543L;
  private final UserEntity userEntity;
  /**
   * Starts empty, so a user whose roles were never set has no authorities.
   */
  private Collection<GrantedAuthority> grantedAuthorities = new ArrayList<>();
  private Boolean withEImzo;
  /**
   * Stays PHYSICAL unless UserDetailsServiceImpl sees a juridicInn in the EImzo response.
   */
  private EIMZO_TYPE eimzoType = EIMZO_TYPE.PHYSICAL;
  private String juridicInn;
  /**
   * When non-null, getPassword returns this instead of the entity's password;
   * UserDetailsServiceImpl sets it for EImzo logins.
   */
  private String password;

  public UserDetailsImpl(UserEntity userEntity, Boolean withEImzo) {
    this.userEntity = userEntity;
    this.withEImzo = withEImzo;
  }
  public void getMyMethod() {

  }

  @Override
  public Collection<GrantedAuthority> getAuthorities() {
    return grantedAuthorities;
  }

  public void setGrantedAuthorities(Collection<GrantedAuthority> grantedAuthorities) {
    this.grantedAuthorities = grantedAuthorities;
  }

  @Override
  public String getPassword() {
    return password != null ? password : userEntity.getPassword();
  }

  public void setPassword(String password) {
    this.password = password;
  }

  @Override
  public String getUsername() {
    return userEntity.getUsername();
  }

  @Override
  public boolean isAccountNonExpired() {
    return true;
  }

  @Override
  public boolean isAccountNonLocked() {
    return userEntity.getAccountNonLocked();
  }

  @Override
  public boolean isCredentialsNonExpired() {
    return true;
  }

  @Override
  public boolean isEnabled() {
    return true;
  }

  public UserEntity getUserEntity() {
    return userEntity;
  }

  public Boolean getWithEImzo() {
    return withEImzo;
  }

  public void setWithEImzo(Boolean withEImzo) {
    this.withEImzo = withEImzo;
  }

  public EIMZO_TYPE getEimzoType() {
    return eimzoType;
  }

  public void setEimzoType(EIMZO_TYPE eimzoType) {
    this.eimzoType = eimzoType;
  }

  public String getJuridicInn() {
    return juridicInn;
  }

  public void setJuridicInn(String juridicInn) {
    this.juridicInn = juridicInn;
  }
}
