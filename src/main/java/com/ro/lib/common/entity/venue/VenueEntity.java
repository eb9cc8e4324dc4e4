/*
 * Columns shared by venue entities, plus the engine type that places record.
 */
package com.ro.lib.common.entity.venue;

import com.ro.lib.common.domain.venue.VenueType;

import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import lombok.Data;

/**
 * A mapped superclass has no table of its own: each subclass, such as OutletEntity, repeats
 * venue_id, name and type in its own table.
 */
@MappedSuperclass
@Data
public abstract class VenueEntity {

    /** Who books the venue: this library itself, or the venue's outside RESPAK system. */
    public enum EngineType {
        INTERNAL, RESPAK
    }

    @Id
    @Column(name = "venue_id")
    @GeneratedValue(generator = "IdGenerator")
    private long id;

    @Column(name = "name")
    private String name;

    /**
     * Stored as the constant's name, so renaming a VenueType constant leaves old rows unreadable.
     */
    @Column(name = "type")
    @Enumerated(EnumType.STRING)
    private VenueType type;
}
