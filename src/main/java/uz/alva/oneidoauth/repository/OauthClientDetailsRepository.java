/*
 * Spring Data repository for clients keyed by client id. The derived finder pages through clients
 * whose id or name contains the given text, ignoring case.
 */
package uz.alva.oneidoauth.repository;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import uz.alva.oneidoauth.entity.OauthClientDetailsEntity;

@Repository
public interface OauthClientDetailsRepository extends JpaRepository<OauthClientDetailsEntity, String> {
  Page<OauthClientDetailsEntity> findAllByClientIdContainingIgnoreCaseOrClientNameContainingIgnoreCase(
      String clientId, String clientName, Pageable pageable);
}
