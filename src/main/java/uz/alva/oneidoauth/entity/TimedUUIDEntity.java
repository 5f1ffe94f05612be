/*
 * JPA row in timed_uuid keyed by a string id. It is stamped with its creation time when
 * constructed, so the repository can purge entries older than a cutoff.
 */
package uz.alva.oneidoauth.entity;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "timed_uuid")
public class TimedUUIDEntity {
    @Id
    private String id;
    private Date createdDate = new Date();

    protected TimedUUIDEntity() {
    }

    public TimedUUIDEntity(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
