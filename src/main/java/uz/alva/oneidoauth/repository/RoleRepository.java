/*
 * Role lookups plus edits to the user_roles link table, using native SQL where joins are needed.
 * attach uses on conflict do nothing, so an insert that hits a conflict is skipped rather than
 * failing. detach on a missing pair deletes nothing.
 */
package uz.alva.oneidoauth.repository;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import uz.alva.oneidoauth.entity.RoleEntity;

@Repository
public interface RoleRepository extends JpaRepository<RoleEntity, UUID> {
  List<RoleEntity> findAllByClientId(String clientId);

  List<RoleEntity> findAllByClientIdAndNameIn(String clientId, Collection<String> names);

  /**
   * Returns a client's default roles plus the roles explicitly linked to the user, so a user with
   * no links still gets every default role.
   */
  @Query(value = "select r.* from roles r where r.client_id = :clientId and (r.default_role"
      + " or r.id in (select ur.role_id from user_roles ur where ur.user_id = :userId))", nativeQuery = true)
  List<RoleEntity> findUserRolesByClient(UUID userId, String clientId);

  @Query(value = "select r.* from roles r join user_roles ur on ur.role_id = r.id where ur.user_id = :userId", nativeQuery = true)
  List<RoleEntity> findAttachedRoles(UUID userId);

  @Transactional
  @Modifying
  @Query(value = "insert into user_roles (user_id, role_id) values (:userId, :roleId) on conflict do nothing", nativeQuery = true)
  void attach(UUID userId, UUID roleId);

  @Transactional
  @Modifying
  @Query(value = "delete from user_roles where user_id = :userId and role_id = :roleId", nativeQuery = true)
  void detach(UUID userId, UUID roleId);
}
