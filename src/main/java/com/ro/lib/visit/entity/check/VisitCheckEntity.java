/*
 * Stores one bill amount per row and links it to its visit through visit_id.
 */
package com.ro.lib.visit.entity.check;

import com.ro.lib.visit.entity.VisitEntity;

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

/** A bill printed for a visit. */
@Entity
@Table(name = "visit_check", schema = "visitdb")
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "amount"})
public class VisitCheckEntity {

    // Equality uses only id, so two unsaved checks, both still at id 0, compare equal.
    @Id
    @Column(name = "visit_check_id")
    @GeneratedValue(generator = "IdGenerator")
    private long id;

    // A Float, so a check may have no amount stored.
    @Column(name = "amount")
    private Float amount;

    @ManyToOne
    @JoinColumn(name = "visit_id")
    private VisitEntity visit;
}
