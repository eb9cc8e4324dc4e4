package com.ro.lib.data;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

import lombok.Data;

import org.joda.time.LocalDateTime;

@MappedSuperclass
@Data
public abstract class BaseEntity {

    @Column(name = "create_timestamp")
    protected LocalDateTime createTimestamp;

    @Column(name = "update_timestamp")
    protected LocalDateTime updateTimestamp;
}
