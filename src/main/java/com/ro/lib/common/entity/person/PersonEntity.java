/*
 * A person with a name and one contact; saving the person also saves the contact and, through it,
 * the phone and email.
 */
package com.ro.lib.common.entity.person;

import com.ro.lib.common.entity.contact.ContactEntity;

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
@Table(name = "person", schema = "commondb")
@Data
public class PersonEntity {

    /**
     * IdGenerator draws the id at persist time, so getId() is already set when save returns.
     */
    @Id
    @Column(name = "person_id")
    @GeneratedValue(generator = "IdGenerator")
    private long id;

    @Column(name = "name")
    private String name;

    /**
     * contact_id is a column of person; with cascade ALL, one save inserts the person, contact and
     * phone, as the example does.
     */
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "contact_id")
    private ContactEntity contact;
}
