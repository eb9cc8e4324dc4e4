/*
 * An email address whose id is drawn by IdGenerator.
 */
package com.ro.lib.common.entity.contact;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Entity
@Table(name = "email", schema = "commondb")
@Data
public class EmailEntity {

    /**
     * A zero id on save gets a new id from IdUtils.newID(); any other value is kept.
     */
    @Id
    @Column(name = "email_id")
    @GeneratedValue(generator = "IdGenerator")
    private long id;

    @Column(name = "email_address")
    private String emailAddress;
}
