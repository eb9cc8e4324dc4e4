/*
 * An area of an outlet, such as a terrace, with an active flag.
 */
package com.ro.lib.outlet.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Entity
@Table(name = "area", schema = "outletdb")
@Data
public class AreaEntity {

    /**
     * There is no venue field: the venue_id column is filled from OutletEntity.areas.
     */
    @Id
    @Column(name = "area_id")
    @GeneratedValue(generator = "IdGenerator")
    private long id;

    @Column(name = "name")
    private String name;

    @Column(name = "active")
    private boolean active;
}
