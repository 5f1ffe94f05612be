/*
 * Spring Data repository for UserEntity keyed by UUID. Its finders are derived from their method
 * names, and findAll takes a Specification so callers can combine filters with paging.
 */
package uz.alva.oneidoauth.repository;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import uz.alva.oneidoauth.entity.UserEntity;

@Repository
public interface UserRepository extends JpaRepository<UserEntity, UUID> {
  Optional<UserEntity> findByUsername(String username);

  Optional<UserEntity> findFirstByPnflAndJuridicInn(String pnfl, String juridicInn);

  /**
   * Matches only users whose juridicInn is null, which keeps a bare-pnfl account apart from
   * accounts with the same pnfl and a juridicInn.
   */
  Optional<UserEntity> findFirstByPnflAndJuridicInnIsNull(String pnfl);

  Optional<UserEntity> findByPnfl(String pnfl);

  Page<UserEntity> findAll(Specification<UserEntity> specification, Pageable pageable);
}
