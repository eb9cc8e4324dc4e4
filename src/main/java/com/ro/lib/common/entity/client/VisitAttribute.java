package com.ro.lib.common.entity.client;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/** A comment code that a client defines for its visits, such as a birthday or a high chair. */
@Entity
@Table(name = "visit_attribute", schema = "commondb")
@Data
public class VisitAttribute {

    /**
     * IdGenerator keeps a non-zero id that is already set and otherwise draws a new one.
     */
    @Id
    @Column(name = "visit_attribute_id")
    @GeneratedValue(generator = "IdGenerator")
    private long id;

    @Column(name = "comment_code")
    private String commentCode;
}
