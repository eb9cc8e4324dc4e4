/*
 * A contact card that points at one default phone and one default email, both saved and deleted
 * with it.
 */
package com.ro.lib.common.entity.contact;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Data;

@Entity
@Table(name = "contact", schema = "commondb")
@Data
public class ContactEntity {

    @Id
    @Column(name = "contact_id")
    @GeneratedValue(generator = "IdGenerator")
    private long id;

    /**
     * default_phone_id is a column of the contact table; cascade ALL inserts a new phone in the
     * same save, and null leaves the column empty.
     */
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "default_phone_id")
    private PhoneEntity defaultPhone;

    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "default_email_id")
    private EmailEntity defaultEmail;
}
