package com.ro.lib.data;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

import lombok.Data;

import org.joda.time.LocalDateTime;

@MappedSuperclass
@Data
public abstract class BaseEntity {

    @Column(name = "create_timestamp")
    protected LocalDateTime createTimestamp;

    @Column(name = "update_timestamp")
    protected LocalDateTime updateTimestamp;

    /** Runs on every insert and update: keeps an existing create time and refreshes the update time. */
    @PrePersist
    @PreUpdate
    public void prePersist() {
        // A create time that is already set is kept, so later updates never move it.
        if (createTimestamp == null) {
            createTimestamp = new LocalDateTime(System.currentTimeMillis());
        }
        // Local time in the JVM default zone, like the create time.
        updateTimestamp = new LocalDateTime(System.currentTimeMillis());
    }
}
