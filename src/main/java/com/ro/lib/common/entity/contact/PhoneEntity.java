/*
 * A phone number held as a number rather than as text.
 */
package com.ro.lib.common.entity.contact;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Entity
@Table(name = "phone", schema = "commondb")
@Data
public class PhoneEntity {

    @Id
    @Column(name = "phone_id")
    @GeneratedValue(generator = "IdGenerator")
    private long id;

    /**
     * Stored as a Long, so 40712345678 keeps its digits but a leading 0 or + cannot be held; null
     * means no number.
     */
    @Column(name = "number")
    private Long number;
}
