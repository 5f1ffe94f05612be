/*
 * Stores timed_uuid rows. deleteByCreatedDate removes, in one bulk JPQL statement inside a
 * transaction, every row created strictly before the given date, so a row stamped exactly at the
 * cutoff survives.
 */
package uz.alva.oneidoauth.repository;

import java.util.Date;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import uz.alva.oneidoauth.entity.TimedUUIDEntity;

@Repository
public interface TimedUUIDRepository extends JpaRepository<TimedUUIDEntity, String> {
  @Transactional
  @Modifying
  @Query("delete from TimedUUIDEntity t where t.createdDate < :createdDate")
  void deleteByCreatedDate(Date createdDate);
}
