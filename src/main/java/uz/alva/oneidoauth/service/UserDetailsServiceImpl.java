/*
 * Spring Security user lookup that picks password or EImzo login by the eimzo parameter of the
 * current HTTP request. A password login loads the user by username. An EImzo login reads the POST
 * body, verifies it through EimzoService and does not use the given username to find the user. In
 * both cases, if the security context already holds an Authentication, its name goes to
 * getUserRolesByClient and the roles found become the returned details' authorities.
 */
package uz.alva.oneidoauth.service;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import uz.alva.oneidoauth.entity.EIMZO_TYPE;
import uz.alva.oneidoauth.entity.RoleEntity;
import uz.alva.oneidoauth.entity.UserEntity;
import uz.alva.oneidoauth.exceptions.ExceptionWithHttpStatusCode;
import uz.alva.oneidoauth.repository.UserRepository;
import uz.alva.oneidoauth.service.client.EImzoMainResponse;

@Service("userDetailsService")
public class UserDetailsServiceImpl implements UserDetailsService {
  private static final Logger logger = LogManager.getLogger("ServiceLogger");

  private final UserRepository userRepository;
  private final EimzoService eimzoService;
  private final UserRoleService userRoleService;
  /**
   * Field-injected request reference that reads the parameters and body of the request currently
   * being served, so loadUserByUsername depends on running inside an HTTP request.
   */
  @Autowired
  private HttpServletRequest httpServletRequest;

  public UserDetailsServiceImpl(UserRepository userRepository, EimzoService eimzoService, UserRoleService userRoleService) {
    this.userRepository = userRepository;
    this.eimzoService = eimzoService;

    this.userRoleService = userRoleService;
  }

  @Override
  @Transactional
  public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
    logger.debug(" username : " + username);

    // An empty username is rejected even on the EImzo path, where it is not otherwise used.
    if (username == null || username.isEmpty()) {
      logger.debug("Username cannot be empty ");
      throw new UsernameNotFoundException("Имя пользователя не может быть пустым ");
    }
    String withEImzo = httpServletRequest.getParameter("eimzo");



    UserDetailsImpl userDetails = null;
    // Any eimzo value takes the EImzo branch, but only the exact string true gets past it; any
    // other value ends in incorrect.params.
    if (withEImzo != null) {
      userDetails = eimzo(withEImzo);
    } else {
      Optional<UserEntity> userEntityOptional = userRepository.findByUsername(username);
      // An unknown username throws ExceptionWithHttpStatusCode with the message shown, not
      // UsernameNotFoundException.
      if (userEntityOptional.isEmpty()) {
        throw new ExceptionWithHttpStatusCode("Имя пользователя или пароль неверен");
      }
      UserEntity userEntity = userEntityOptional.get();
      userDetails = new UserDetailsImpl(userEntity, Boolean.FALSE);
    }
    // This is whatever Authentication is already in the context, not the user being loaded. With
    // none, or with null roles returned, the authorities stay the empty default.
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

    if (authentication != null) {
      Collection<RoleEntity> roles = userRoleService.getUserRolesByClient(userDetails.getUserEntity().getId(), authentication.getName());
      if(roles != null) {
        userDetails.setGrantedAuthorities(new ArrayList<>(roles));
      }
    }
    return userDetails;
  }

  /**
   * Only a POST body is read, its lines joined with the platform separator. For any other method
   * eimzoText stays null and the call fails with incorrect.params.
   */
  private UserDetailsImpl eimzo(String withEImzo) {

    String eimzoText = null;

    if ("POST".equalsIgnoreCase(httpServletRequest.getMethod())) {
      try {
        eimzoText = httpServletRequest.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
      } catch (IOException e) {
        throw new ExceptionWithHttpStatusCode("incorrect.params");
      }
    }
    if (Objects.equals(withEImzo, "true") && eimzoText != null) {
      AbstractMap.SimpleEntry<UserEntity, EImzoMainResponse> entry = eimzoService.verifyLogin(eimzoText);
      UserEntity userEntity = entry.getKey();
      EImzoMainResponse eImzoResponse = entry.getValue();
      UserDetailsImpl userDetails = new UserDetailsImpl(userEntity, Boolean.TRUE);
      // A fixed hash replaces the entity password for this login, so any later check through
      // getPassword compares against this value rather than the stored one.
      userDetails.setPassword("$2a$10$bA9Y6aKl69hhgvG.tcJGUOSJJKoRYvKrFFWR392xG5O.iMPiEKvBm");

      // A juridicInn in the response marks the details JURIDIC and copies the INN; otherwise the
      // PHYSICAL default stays.
      if (eImzoResponse.getJuridicInn() != null) {
        userDetails.setEimzoType(EIMZO_TYPE.JURIDIC);
        userDetails.setJuridicInn(eImzoResponse.getJuridicInn());
      }
      return userDetails;
    } else {
        throw new ExceptionWithHttpStatusCode("incorrect.params");
    }
  }

}
