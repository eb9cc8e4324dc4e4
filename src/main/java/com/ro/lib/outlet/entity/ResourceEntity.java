/*
 * Stores resources in outletdb.resource, linked to their area by a plain id.
 */
package com.ro.lib.outlet.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/** A table or seat of an area. */
@Entity
@Table(name = "resource", schema = "outletdb")
@Data
public class ResourceEntity {

    @Id
    @Column(name = "resource_id")
    @GeneratedValue(generator = "IdGenerator")
    private long id;

    /**
     * A plain id with no relation or cascade, so deleting an area does not delete its resources.
     */
    @Column(name = "area_id")
    private long areaId;

    @Column(name = "name")
    private String name;
}
