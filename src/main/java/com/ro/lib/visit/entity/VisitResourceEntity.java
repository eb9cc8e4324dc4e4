/*
 * Links a resource to a visit by their ids, and Envers auditing records each change to that link.
 */
package com.ro.lib.visit.entity;

import com.fasterxml.jackson.annotation.JsonBackReference;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.envers.Audited;

/** A table or seat (resource) assigned to a visit. */
@Entity
@Table(name = "visit_resource", schema = "visitdb")
@Audited
@Data
@EqualsAndHashCode(of = {"resourceId", "visitId"})
@ToString(of = {"id", "resourceId", "visitId"})
public class VisitResourceEntity {

    // Generated by the IdGenerator generator and left out of equality.
    @Id
    @Column(name = "visit_resource_id")
    @GeneratedValue(generator = "IdGenerator")
    private long id;

    // Equality and hashing use only resourceId and visitId. Two rows that assign the same resource
    // to the same visit are therefore equal whatever their ids, and a set keeps just one of them.
    @Column(name = "resource_id")
    private long resourceId;

    @Column(name = "visit_id")
    private long visitId;

    // Read-only view of visit_id; set visitId to change the link.
    @JsonBackReference
    @ManyToOne
    @JoinColumn(name = "visit_id", insertable = false, updatable = false)
    private VisitEntity visit;
}
