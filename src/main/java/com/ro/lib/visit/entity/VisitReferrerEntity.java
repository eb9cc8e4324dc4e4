package com.ro.lib.visit.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/** Who sent the guest to book, such as a partner site. */
@Entity
@Table(name = "visit_referrer", schema = "visitdb")
@Data
public class VisitReferrerEntity {

    /**
     * The id is assigned, not generated. Requests use 0 to mean no referrer.
     */
    @Id
    @Column(name = "referrer_id")
    private long id;

    @Column(name = "name")
    private String name;
}
