/*
 * Stores a guest row tied to one client and one person, with create and update timestamps from
 * BaseEntity that also take part in equals and hashCode.
 */
package com.ro.lib.guest.entity;

import com.ro.lib.common.entity.person.PersonEntity;
import com.ro.lib.data.BaseEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.joda.time.LocalDate;

/** A person as the guest of one client, created on the person's first booking there. */
@Entity
@Table(name = "guest", schema = "guestdb")
@Data
@EqualsAndHashCode(callSuper = true)
public class GuestEntity extends BaseEntity {

    @Id
    @Column(name = "guest_id")
    @GeneratedValue(generator = "IdGenerator")
    private long id;

    /**
     * A plain id, not a relation, so no client is loaded with the guest.
     */
    @Column(name = "client_id")
    private long clientId;

    /**
     * A read-only view of person_id: Hibernate writes the column through personId, so set personId
     * to change the link; person shows it once loaded.
     */
    @ManyToOne
    @JoinColumn(name = "person_id", insertable = false, updatable = false)
    private PersonEntity person;

    @Column(name = "person_id")
    private Long personId;

    @Column(name = "guest_since")
    private LocalDate guestSince;
}
